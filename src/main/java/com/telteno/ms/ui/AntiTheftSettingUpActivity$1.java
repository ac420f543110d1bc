package com.telteno.ms.ui;

/**
 * Runs a step of the setting-up activity, but only while it is still in the SECURITY_CODE state.
 */
class AntiTheftSettingUpActivity$1 implements Runnable {

	private AntiTheftSettingUpActivity activity;

	AntiTheftSettingUpActivity$1(AntiTheftSettingUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.state == AntiTheftSettingUpActivity.State.SECURITY_CODE) {
			activity.state.process(activity);
		}
	}
}
