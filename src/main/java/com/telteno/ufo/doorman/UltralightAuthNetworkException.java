/*
 * Checked exception that carries only a message, for network failures.
 */
package com.telteno.ufo.doorman;

public class UltralightAuthNetworkException extends Exception {
	public UltralightAuthNetworkException(String message) {
		super(message);
	}
}
