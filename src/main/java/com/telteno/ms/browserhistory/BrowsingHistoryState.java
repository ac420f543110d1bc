/*
 * Marker interface declaring no constants or methods.
 */
package com.telteno.ms.browserhistory;

public interface BrowsingHistoryState
{
}
