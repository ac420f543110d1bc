/*
 * Reads the five UTM parameters from the install referrer string kept in the tracking settings,
 * tells whether its source is one of the two generated values, and reads a promo id from launcher
 * preferences. Instances separately carry a billing response code with a message built from that
 * code's description.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telteno.ms.tracking.TrackingHelper;

import java.util.HashMap;
import java.util.Map;

public final class ReferrerUtils {

	// Install referrer params:
	public static final String UTM_SOURCE_PARAM   = "utm_source";
	public static final String UTM_MEDIUM_PARAM   = "utm_medium";
	public static final String UTM_TERM_PARAM     = "utm_term";
	public static final String UTM_CONTENT_PARAM  = "utm_content";
	public static final String UTM_CAMPAIGN_PARAM = "utm_campaign";


	public static final String CLIENT_GENERATED_SOURCE = "client_generated";
	public static final String LAUNCHER_GENERATED_SOURCE = "launcher_generated";

	public static String getReferrerParam(String param) {
		String refStr = ((TrackingHelper) TrackingHelper.getInstance()).settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER);
		String result = null;
		if (!(TextUtils.isEmpty(refStr))) {
			Map<String,String> referrerMap = new HashMap<String,String>();
			if (refStr != null && refStr.length() > 0) {
				// The string is split on & and then on =, keeping only pairs with exactly one =
				// whose key is a UTM name; values are not URL-decoded. For
				// "utm_source=x&foo=y&utm_term=a=b" only utm_source maps to x, so asking for foo
				// or utm_term gives null.
				for(String pair : refStr.split("&")) {
					String[] tokens = pair.split("=");
					if (tokens.length == 2) {
						String k = tokens[0];
						if (UTM_SOURCE_PARAM.equals(k)
								|| UTM_MEDIUM_PARAM.equals(k)
								|| UTM_TERM_PARAM.equals(k)
								|| UTM_CONTENT_PARAM.equals(k)
								|| UTM_CAMPAIGN_PARAM.equals(k))

							referrerMap.put(k, tokens[1]);
					}
				}
			}
			result = referrerMap.get(param);
		}
		return result;
	}

	public static boolean isGeneratedReferrer() {
		String source = getReferrerParam(UTM_SOURCE_PARAM);
		return (CLIENT_GENERATED_SOURCE.equals(source) || LAUNCHER_GENERATED_SOURCE.equals(source));
	}

	public static String getPromoId(Context context) {
		// Returns an empty string when the launcher preferences hold no promo id.
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "FSLauncherPrefs", Activity.MODE_PRIVATE);
		return prefs.getString("FSLauncherPromoIdKey", "");
	}

    
    public int responseCode;
    public String message;
    
    public ReferrerUtils() {
    }
    
    public ReferrerUtils(int responseCode, String message) {
        this.responseCode = responseCode;
        // A blank message is replaced by the code's description; otherwise the description is
        // appended, as in "msg (response: desc)".
        if (message == null || message.trim().length() == 0)
            this.message = BillingClient.getResponseDesc(responseCode);
        else
            this.message = message + " (response: " + BillingClient.getResponseDesc(responseCode) + ")";
    }
    
    @Override
    public final String toString() {
        return "IabResult: " + message;
    }
}
