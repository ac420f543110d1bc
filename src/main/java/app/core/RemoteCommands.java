/*
 * One method per anti-theft command, each given the sending admin's id; lock and wipe also take
 * the lock key.
 */
package app.core;

/**
 * The remote anti-theft commands that a signed message can carry.
 */
public interface RemoteCommands {
	public void sendWipeCommand(String adminId, String lockKey);

	public void lockDevice(String adminId, String lockKey);

	public void resetDevice(String adminId);

	public void locateDevice(String adminId);

	public void sendAlarm(String adminId, String argument);
}
