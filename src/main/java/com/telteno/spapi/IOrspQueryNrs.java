package com.telteno.spapi;

/**
 * Callback interface for NRS queries.
 *
 */
public interface IOrspQueryNrs {
    /**
     * Delivers the result of a name resolution query together with any data strings that came with
     * it.
     */
    public void QueryNrsResponseReceived(OrspNrsTuple result, String [] data);
}
