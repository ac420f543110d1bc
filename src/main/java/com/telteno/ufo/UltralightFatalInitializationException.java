package com.telteno.ufo;

/**
 * Exception that gets thrown when scanner initialization fails.
 */
public class UltralightFatalInitializationException extends RuntimeException
{
    /**
     * Constructor with the error message
     *
     * @param message   Error message
     * @param cause     Exception cause
     */
    public UltralightFatalInitializationException(String message, Throwable cause)
    {
        // The cause is kept so the underlying initialization failure stays in the stack trace.
        super(message, cause);
    }
}
