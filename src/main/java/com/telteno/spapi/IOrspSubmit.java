package com.telteno.spapi;

/**
 * Callback interface for submit responses.
 *
 */
public interface IOrspSubmit
{
    /**
     * Delivers the integer result code of a submit request.
     */
    public void SubmitResponseReceived(int result);
}
