package com.telteno.ufo;

/**
 * Exception that gets thrown when scanner setting could not be set successfully.
 */
public class SettingException extends RuntimeException
{
    /**
     * Constructor with the error message
     *
     * @param message   Error message.
     */
    public SettingException(String message)
    {
        // This is unchecked, so callers that set scanner settings are not forced to catch it.
        super(message);
    }
}
