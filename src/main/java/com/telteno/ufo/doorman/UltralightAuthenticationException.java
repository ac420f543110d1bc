/*
 * Checked exception that carries only a message, for authentication failures.
 */
package com.telteno.ufo.doorman;

public class UltralightAuthenticationException extends Exception {
	public UltralightAuthenticationException(String message) {
		super(message);
	}
}
