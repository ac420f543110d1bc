/*
 * A BillingRequest that loads the product catalogue from the "product" endpoint and posts purchase
 * receipts to the "purchase" endpoint. parseProductList returns the product ids in the order the
 * JSON keys iterate, and also fills productDetails with three subscription fields per product.
 * verifyPurchase builds a JSON body from the signed purchase data and reports success only when
 * the request returns without throwing.
 */
package app.core;

import com.telteno.billing.v3.IabException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the product list and posts purchase data for licensing.
 */
final class VerifyPurchaseRequest extends BillingRequest {
	VerifyPurchaseRequest(String host, String authToken, String sessionToken, String uuid) {
		super(host, authToken, sessionToken, uuid);
	}

	@Override
	protected final List<String> parseProductList() throws IabException {
		JSONObject result = request("product", null, uuid);

		// productDetails is replaced on each call, so no entries from an earlier catalogue remain.
		productDetails = new HashMap<String, Map<String, String>>();

		try {
			final JSONObject products = result.getJSONObject("product_list");

			// An empty product_list yields an empty list without iterating.
			final Iterator<?> iter = products.length() > 0 ? products.keys() : null;

			final List<String> productList = new LinkedList<String>();

			while (iter != null && iter.hasNext()) {
				final String product = (String)iter.next();

				productList.add(product);

				JSONObject productObj = products.getJSONObject(product);

				Map<String, String> productDetailsMap = new HashMap<String, String>();
				// optString returns an empty string for a missing field, so every product's map
				// holds all three keys.
				productDetailsMap.put("subscription_length", productObj.optString("subscription_length"));
				productDetailsMap.put("subscription_quota", productObj.optString("subscription_quota"));
				productDetailsMap.put("subscription_type", productObj.optString("subscription_type"));
				productDetails.put(product, productDetailsMap);

			}
			return productList;
		} catch (JSONException e) {
			// Malformed JSON is reported as IabException code -2002.
			throw new IabException(-2002, e.toString());
		}
	}

	@Override
	protected final boolean verifyPurchase(String signedData, String signature, String licenseKey) {
		try {
			final JSONObject postBody = new JSONObject();
			final JSONObject purchaseData = new JSONObject(signedData);

			JSONObject purchaseInfo;

			purchaseInfo = new JSONObject();
			purchaseInfo.put("receipt", signedData);
			purchaseInfo.put("signature", signature);

			// Post body
			postBody.put("purchase_data", purchaseInfo);
			postBody.put("product_id", purchaseData.getString("productId"));

			// Send either auth token or license key as identification
			if (authToken != null) {
				JSONObject ident = new JSONObject();
				ident.put("authentication_token", authToken);
				postBody.put("identification", ident);
			} else {
				JSONObject ident = new JSONObject();
				final String license = (licenseKey == null)
						? Purchase.licenseKeyFor(purchaseData.getString("developerPayload"))
						: licenseKey;
				ident.put("license_key", license);
				if (uuid != null) {
					ident.put("uuid", uuid);
				}
				postBody.put("identification", ident);
			}

			// The response body is ignored; a JSONException or IabException returns false instead
			// of propagating.
			request("purchase", postBody, null);

			return true;
		} catch (JSONException e) {
			return false;
		} catch (IabException e) {
			return false;
		}
	}
}
