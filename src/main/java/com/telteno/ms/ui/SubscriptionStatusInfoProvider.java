/*
 * Works out once, in the constructor, an icon resource id and a status message for the current
 * subscription. Both are taken from LicenseManager's status info and stored in package-visible
 * fields that callers read afterwards. The checks run in a fixed order: expired, zero days left,
 * one day left, valid, expiring soon, then a day-count message. Only the expired and day-count
 * messages change with the requesting SubscriptionStatusClient.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.Resources;

import com.telteno.ms.R;
import com.telteno.ms.settings.ServiceState;

import java.text.DateFormat;
import java.util.Date;

import app.core.AppEnvironment;
import app.core.LicenseManager;
import app.core.LicenceInfo;

public final class SubscriptionStatusInfoProvider {
    private final Resources resources;
    private final LicenseManager subscriptionManager;
    private final SubscriptionStatusClient client;

    public static enum SubscriptionStatusClient {
        HOME_VIEW, SUBSCRIPTION_VIEW, UPGRADE_VIEW
    }

    /**
     * Both fields are assigned only at the end of the constructor and are never recomputed, so a
     * new instance is needed after the licence changes.
     */
    int iconResId;
    String message;

    public SubscriptionStatusInfoProvider(Context context, SubscriptionStatusClient client) {
        resources = context.getResources();
        subscriptionManager = LicenseManager.getInstance();
        this.client = client;

        LicenceInfo statusInfo = subscriptionManager.buildStatusInfo();

        long daysRemaining = statusInfo.getDaysRemaining();
        // A negative day count marks the subscription as expired even when the state says
        // otherwise.
        boolean isExpired = (daysRemaining < 0 ||
                statusInfo.state == LicenceInfo.State.Expired ||
                statusInfo.state == LicenceInfo.State.Undefined ||
                statusInfo.state == LicenceInfo.State.Free);
        boolean expiresSoon = statusInfo.state == LicenceInfo.State.ExpiresVerySoon
                || statusInfo.state == LicenceInfo.State.ExpiresSoon;
        // For example, 364 days remaining gives 364 + 1 = 365, which counts as valid. The
        // Subscribed effective state is valid whatever the day count.
        boolean isValid = (daysRemaining + 1 >= 365 || subscriptionManager.getEffectiveState() == ServiceState.Subscribed);

        int newIconResId;
        String newMessage;
        // The order of branches matters. A Subscribed licence with 0 days left shows the "expire
        // today" text, because the day checks come before isValid.
        if (isExpired) {
            newIconResId = R.drawable.icon_not_protected;
            AppEnvironment.getInstance();
            // A custom endpoint overrides both the Free text and the client-specific texts.
            if (AppEnvironment.hasCustomEndpoint()) {
                newMessage = resources.getString(R.string.custom_service_disabled, "Device Security Software");
            } else if (statusInfo.state == LicenceInfo.State.Free) {
                newMessage = "Subscription expired, many features are disabled.";
            } else {
                // Every client case sets the same icon, and only the text differs. An unknown
                // client leaves the message null.
                switch (client) {
                    case HOME_VIEW:
                        newIconResId = 2131165472;
                        newMessage = "Your subscription has expired.";
                        break;
                    case SUBSCRIPTION_VIEW:
                        newIconResId = 2131165472;
                        newMessage = "Subscription expired";
                        break;
                    case UPGRADE_VIEW:
                        newIconResId = 2131165472;
                        newMessage = "Your subscription has expired.";
                        break;
                    default:
                        newIconResId = 2131165472;
                        newMessage = null;
                }
            }
        } else if (daysRemaining == 0) {
            newIconResId = R.drawable.icon_not_protected;
            newMessage = "Your subscription is going to expire today.";
        } else if (daysRemaining == 1) {
            newIconResId = R.drawable.icon_not_protected;
            newMessage = "Your subscription is going to expire tomorrow.";
        } else if (isValid) {
            newIconResId = R.drawable.icon_protected;
            newMessage = "Subscription: Valid";
        } else if (expiresSoon) {
            newIconResId = R.drawable.icon_not_protected;
            newMessage = "Subscription will soon expire";
        } else {
            newIconResId = R.drawable.icon_protected;
            // The Resigned state uses the day count from the first status info. The other branch
            // calls buildStatusInfo again for its days, and HOME_VIEW also uses it for the expiry
            // date.
            if(subscriptionManager.getEffectiveState() == ServiceState.Resigned) {
                newMessage = resources.getString(R.string.subscription_expiring_in_x_days, daysRemaining);
            } else {
                long days = subscriptionManager.buildStatusInfo().getDaysRemaining();

                switch (client) {
                case HOME_VIEW:
                    Date date = subscriptionManager.buildStatusInfo().expiryDate;
                    newMessage = resources.getString(R.string.subscription_expiring_on, DateFormat
                            .getDateInstance().format(date), days);
                    break;
                case SUBSCRIPTION_VIEW:
                    newMessage = resources.getString(R.string.valid_until_x_days, days);
                    break;
                case UPGRADE_VIEW:
                    newMessage = resources.getString(R.string.subscription_expiring_soon, days);
                    break;
                default:
                    newMessage = null;
                }
            }
        }
        iconResId = newIconResId;
        message = newMessage;
    }
}
