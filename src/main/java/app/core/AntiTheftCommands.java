/*
 * Declares the alarm and lock requests that AlarmController carries out.
 */
package app.core;

/**
 * Alarm and lock requests of the remote anti-theft commands.
 */
public interface AntiTheftCommands {
	public void sendAlarm(String replyAddress, String adminId, String lockKey, String argument);

	/**
	 * Stops a sounding alarm; a reset alarm is stopped as a reset.
	 */
	public void setSdCardReceiverEnabled(boolean reset);

	public void setLocked(boolean locked);
}
