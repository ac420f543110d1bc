/*
 * Parses the JSON text once, at construction, into public fields. Only the item type and the raw
 * text are parcelled, and the receiving side parses them again, so the fields always come from the
 * same JSON.
 */
package com.telteno.billing.v3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the billing service describes it ("subs" or "inapp"), kept as its JSON text.
 */
public class SkuDetails implements Parcelable {
    public final String itemType;
    public final String json;
    public final String sku;
    public final String price;
    public final String title;
    public final String description;

    public SkuDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        JSONObject o = new JSONObject(json);
        // optString yields an empty string for a missing key, so absent fields are empty rather
        // than null; only malformed JSON throws.
        this.sku = o.optString("productId");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes exactly the two constructor arguments, in the order createFromParcel reads them
        // back.
        dest.writeString(itemType);
        dest.writeString(json);
    }

    public static final Parcelable.Creator<SkuDetails> CREATOR = new Parcelable.Creator<SkuDetails>() {
        @Override
        public SkuDetails createFromParcel(Parcel source) {
            try {
                return new SkuDetails(source.readString(), source.readString());
            } catch (JSONException e) {
                // A Creator cannot throw checked exceptions, so a JSON error is rethrown
                // unchecked.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public SkuDetails[] newArray(int size) {
            return new SkuDetails[size];
        }
    };
}
