/*
 * Second browser-warning variant, identical in behaviour to the shared base.
 */
package com.telteno.ms.ui;

public class  BrowsingWarningActivityChrome extends BrowsingWarningActivity {}
