/*
 * Turns the outcome of a subscription signature check into a purchase result for PurchaseFlow.
 * Success becomes code 0 and failure becomes code -1003 with a message naming the sku.
 * onPurchaseResult then passes on the token or null.
 */
package app.core;

final class SignatureCheckCallback implements BillingClient.VerificationCallback {
    private PurchaseFlow flow;
    private Purchase purchase;

    SignatureCheckCallback(PurchaseFlow purchaseFlow, Purchase purchase) {
        this.flow = purchaseFlow;
        this.purchase = purchase;
    }

    @Override
    public final void onVerified(boolean verified) {
        if (verified) {
            this.flow.onPurchaseResult(new ReferrerUtils(0, "Success"), this.purchase);
        } else {
            this.flow.onPurchaseResult(new ReferrerUtils(-1003, "Signature verification failed for sku " + this.purchase.sku), this.purchase);
        }
    }
}
