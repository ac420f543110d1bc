/*
 * Stand-in for Google Play services' CommonStatusCodes (play-services-basement needs AndroidX and
 * the Play services app): the status code the app and the SMS retriever stand-in use.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
}
