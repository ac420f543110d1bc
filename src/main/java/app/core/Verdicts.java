/*
 * Groups the Verdict enum, each constant carrying a fixed integer code.
 */
package app.core;

public final class Verdicts {
	
	public enum Verdict {
		UNKNOWN(0),
		GOOD(1),
		UNCERTAIN(2),
		HIJACKED(3);
		
		final int code;
		
		Verdict(int code) {
			this.code = code;
		}
	}
	
}
