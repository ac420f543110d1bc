/*
 * Unchecked exception with no message or fields of its own.
 */
package com.telteno.ufo.lynx;

public class IcapQueryException extends RuntimeException {
}
