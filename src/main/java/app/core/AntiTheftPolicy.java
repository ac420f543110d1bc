/*
 * Declares the wipe request and the enabled flag that implementations keep during a remote wipe.
 */
package app.core;

/**
 * Device side of a remote wipe: the wipe request itself and the flag that keeps a second wipe
 * from starting while one is running.
 */
public interface AntiTheftPolicy {
	public boolean getEnabled();

	public void setEnabled(boolean enabled);

	public void sendWipeCommand(String replyAddress, String adminId, String lockKey);
}
