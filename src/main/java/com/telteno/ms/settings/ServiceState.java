/*
 * Lists the licence states in a fixed order whose ordinals are the stored numbers: 0 is Undefined,
 * 1 is Valid, and so on up to 6 for Resigned.
 */
package com.telteno.ms.settings;

/**
 * Service state of the licence as the update server sends it.
 * <p />
 * The stored information xml holds the state as a number, which FsmsUpdateInformation reads as
 * the ordinal of these constants; reordering or inserting constants changes what stored licence
 * data means. Undefined comes first, so a device without stored licence data is Undefined.
 */
public enum ServiceState {
	Undefined, Valid, Trial, Expired, Free, Subscribed, Resigned
}
