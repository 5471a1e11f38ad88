/*
 * The first screens the main activity can show, one of which ApplicationStartupDialogTypeProvider
 * picks on each start.
 */
package com.telteno.ms.engine;

/**
 * What MainActivity shows first when it is brought up by the user.
 */
public enum ApplicationStartupDialogType {
    Home,
    Subscribe,
    SafeLoginRequired,
    Statistics,
    RateAndReviewRequest,
    PushNotificationDialog,
    SidegradePromoDialog,
    EulaUpdated
}
