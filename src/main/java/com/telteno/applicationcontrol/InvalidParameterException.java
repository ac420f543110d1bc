/*
 * A checked exception with only a message, so every caller that can hit a bad value must catch or
 * declare it.
 */
package com.telteno.applicationcontrol;

/**
 * Thrown for an application control value out of range: a day, a limit or a time range.
 */
public class InvalidParameterException extends Exception {

    public InvalidParameterException(String message) {
        super(message);
    }
}
