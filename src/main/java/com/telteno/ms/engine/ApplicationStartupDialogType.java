/*
 * Lists the startup dialogs the provider can pick; None means no dialog is shown.
 */
package com.telteno.ms.engine;

public enum ApplicationStartupDialogType {
    None,
    Home,
    Subscribe,
    ParentalControlMalfunction,
    Statistics,
    RateAndReviewRequest,
    SafeLoginRequired,
    PushNotificationDialog,
    SidegradePromoDialog,
    EulaUpdated,
}
