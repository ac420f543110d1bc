/*
 * Callback for code that must react when a purchase operation begins.
 */
package com.telteno.ms.ui;

interface IPurchaseOperationStartedListener {
    void onPurchaseOperationStarted();
}
