/*
 * Filters and shows push messages for the app. accepts claims a Bundle only when it has a message
 * type id and parental control is off, and it records tracking event 41 for every typed message,
 * even ones it rejects. process then turns the Bundle into a PushNotificationMessage through
 * buildMessage and shows it as notification -48, but only when both notification settings are
 * enabled.
 */
package com.telteno.ms.push;

import android.content.Context;
import android.os.Bundle;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.tracking.TrackingHelper;

import java.net.URI;
import java.net.URISyntaxException;

import app.core.FeatureReceiver;
import app.core.NotificationHelper;
import app.core.ProtectionFeature;

/**
 * Processes incoming push messages.
 */
public class PushMessageProcessor extends FeatureReceiver {

	@Override
	public final boolean accepts(Bundle rawData) {
		boolean shouldHandle = false;
		// Bundles without this key are rejected without tracking. The third tracking value is true
		// when in-app push display is disabled.
		if (rawData.containsKey("pns_message_type_id")) {
			String messageId = rawData.getString("pns_message_type_id", "");
			TrackingHelper.getInstance().track(41,
					messageId,
					!FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled(),
					rawData.getString("pns_campaign_id", ""));
			Context context = MobileSecurityApplication.getAppContext();
			shouldHandle = !ProtectionFeature.PARENTAL_CONTROL.isEnabled(context);
		}
		return shouldHandle;
	}

	@Override
	public boolean process(Bundle rawData) {
		try {
			// Both switches must be on. If either is off, the message is consumed without being
			// shown.
			boolean showAppNotification = FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled()
					&& FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled();
			if (showAppNotification) {
				PushNotificationMessage message = buildMessage(rawData);
				Context context = MobileSecurityApplication.getAppContext();
				new NotificationHelper(context).showNotification(-48, message, rawData);
			}
		} catch (URISyntaxException e) {
			// Invalid button URL: the message is not shown.
		}
		// This returns true even when nothing was shown or the URL failed to parse.
		return true;
	}

	public static PushNotificationMessage buildMessage(Bundle rawData) throws URISyntaxException {
		String buttonUrl = rawData.getString("pns_message_button_url", "");
		// The URL is parsed before any other field is read, so a malformed button URL throws
		// URISyntaxException and no message object is built.
		URI uri = new URI(buttonUrl);
		String type_Id = rawData.getString("pns_message_type_id", "");
		String title = rawData.getString("pns_message_title", "");
		String body = rawData.getString("pns_message_body", "");
		String buttonTitle = rawData.getString("pns_message_button_title", "");
		String campaignId = rawData.getString("pns_campaign_id", "");
		return new PushNotificationMessage(
				type_Id,
				title,
				body,
				buttonTitle,
				uri,
				campaignId);
	}
}
