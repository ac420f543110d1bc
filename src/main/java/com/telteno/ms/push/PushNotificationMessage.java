/*
 * A push notification's content that can be passed through an Android Parcel. The public
 * constructor turns the raw type id into a Type, falling back when the name is unknown.
 * writeToParcel and the Parcel constructor must keep the same field order, which CREATOR relies on
 * to rebuild the object.
 */
package com.telteno.ms.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.util.Locale;

public class PushNotificationMessage implements Parcelable {
	public Type type;
	public String title;
	public String body;
	public String buttonTitle;
	public URI buttonUrl;
	public String campaignId;

	private PushNotificationMessage(Type type, String title, String body, String buttonTitle, URI buttonUrl, String campaignId) {
		this.type = type;
		this.title = title;
		this.body = body;
		this.buttonTitle = buttonTitle;
		this.buttonUrl = buttonUrl;
		this.campaignId = campaignId;
	}

	public PushNotificationMessage(String type_Id, String title, String body, String buttonTitle, URI buttonUrl, String campaignId) {
		// The id is trimmed and uppercased with Locale.ENGLISH, so a device locale cannot change
		// the letters. For example, " nps " becomes NPS.
		this(parseType(type_Id.trim().toUpperCase(Locale.ENGLISH)), title, body, buttonTitle, buttonUrl, campaignId);
	}

	/**
	 * Build object from parcelable.
	 */
	private PushNotificationMessage(Parcel in) {
		// The type travels as its ordinal, so reordering the Type constants changes how
		// already-written parcels decode.
		this.type = Type.values()[ in.readInt() ];
		this.title = in.readString();
		this.body = in.readString();
		this.buttonTitle = in.readString();
		this.buttonUrl = (URI) in.readSerializable();
		this.campaignId = in.readString();
	}

	private static Type parseType(String name) {
		Type result;
		try {
			result = Type.valueOf(name);
		} catch (IllegalArgumentException e) {
			// Any name that is not a Type constant, such as PROMO, maps to DB_MARKETING.
			result = Type.DB_MARKETING;
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the reads in the Parcel constructor exactly. The URI goes as a
		// Serializable, which both sides handle the same way.
		dest.writeInt(type.ordinal());
		dest.writeString(title);
		dest.writeString(body);
		dest.writeString(buttonTitle);
		dest.writeSerializable(buttonUrl);
		dest.writeString(campaignId);
	}

	public static final Parcelable.Creator<PushNotificationMessage> CREATOR = new Parcelable.Creator<PushNotificationMessage>() {
		@Override
		public PushNotificationMessage createFromParcel(Parcel in) {
			return new PushNotificationMessage(in);
		}

		@Override
		public PushNotificationMessage[] newArray(int size) {
			return new PushNotificationMessage[ size ];
		}
	};

	public enum Type {
		DB_MARKETING,
		NAGGING,
		NPS,
		PRODUCT_TIP
	}
}
