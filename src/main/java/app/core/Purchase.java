/*
 * Parses the signed purchase JSON once in the constructor into final fields, keeping the raw data
 * and signature unchanged; licenseKeyFor pulls a licence key out of a payload string.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item owned through the billing service: the signed purchase data (JSON) with its signature.
 */
public final class Purchase {
    public final String itemType;
    public final String signedData;
    public final String signature;
    public final String orderId;
    public final String packageName;
    public final String sku;
    public final long purchaseTime;
    public final int purchaseState;
    public final String developerPayload;
    public final String token;
    /**
     * Title of the product, from its SKU details when the inventory had them.
     */
    public String title;

    public Purchase(String itemType, String signedData, String signature) throws JSONException {
        this.itemType = itemType;
        this.signedData = signedData;
        this.signature = signature;
        // Throws JSONException when signedData is not a JSON object; after that the opt getters
        // give "" for a missing text field and 0 for a missing number, so no field is left null.
        JSONObject o = new JSONObject(signedData);
        this.orderId = o.optString("orderId");
        this.packageName = o.optString("packageName");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        // Prefers "token", falls back to "purchaseToken", and gives "" when neither is present.
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    /**
     * The licence key of a purchase payload: the "license_key" of a JSON payload, or the payload
     * itself when it is no JSON object.
     */
    public static String licenseKeyFor(String payload) {
        if (payload == null) {
            return null;
        }
        try {
            // E.g. {"license_key":"K1"} gives K1, {"sku":"x"} gives the whole payload, and plain
            // text K1 fails to parse and comes back unchanged from the catch.
            return new JSONObject(payload).optString("license_key", payload);
        } catch (JSONException e) {
            return payload;
        }
    }
}
