/*
 * Plays an alarm sound from a started service, repeated a number of times given in the start
 * intent, while a partial wake lock is held from creation until destruction. Each start command
 * records its startId and then either starts or stops the alarm: a repeat count of 0 or a missing
 * extra stops it, -1 loops forever, and any other value counts completions through the shared
 * listener. Starting the alarm raises the music stream to maximum volume and forces speakerphone
 * in communication mode. The previous mode and speakerphone state are saved first, so stopAlarm
 * can restore them before it stops the service with the latest startId.
 */
package com.telteno.antitheft;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.IOException;

import app.core.ProtectionFeature;

public class SoundAlarmService extends Service {
	private int repeatCount = 0;
	private MediaPlayer mediaPlayer = null;
	private int startId = 0;
	private PowerManager.WakeLock wakeLock;
	private int savedAudioMode;
	private boolean wasSpeakerphoneOn;
	private final AlarmCompletionListener completionListener;
	
	
	public SoundAlarmService() {
	    SoundAlarmService service = this;
        // The listener is built in the constructor so the field can be final; its completion
        // counter lives across start commands and is zeroed by resetRepeats whenever a counted
        // alarm begins.
        completionListener = new AlarmCompletionListener() {
            private int completions = 0;

            @Override
            public final void onCompletion(MediaPlayer player) {
                ++completions;
                // Example: with repeatCount 3, playback restarts after completions 1 and 2 and the
                // alarm stops on the third.
                if(completions != repeatCount) {
                    mediaPlayer.start();
                    return;
                }

                service.stopAlarm();
            }

            @Override
            public final void resetRepeats() {
                completions = 0;
            }            
        };
	   }
	
	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager powerManager = (PowerManager) MobileSecurityApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			wakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "SoundAlarmService");
			// Because the lock is not reference counted, the single release in onDestroy frees it.
			wakeLock.setReferenceCounted(false);
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);	
		
		this.handleCommand(intent, startId);
		
		
		// the last intent is redelivered if the service is restarted
		return START_REDELIVER_INTENT;
	}

	private synchronized void handleCommand(Intent intent, int startId) {
		// Kept for finishService: stopSelf(startId) stops the service only if no newer start
		// command has arrived since this one.
		this.startId  = startId;
		// A null intent stops the service without touching the player or the audio settings.
		if (intent == null) {
			finishService();
		} else {
			this.repeatCount = intent.getIntExtra(
					"com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", 0);
			if (repeatCount != 0) {
				startAlarm();
			} else {
				stopAlarm();
			}
		}
	}
	
	
	private synchronized void startAlarm() {
		preparePlayer();
		try {
			try {

				AssetFileDescriptor afd;
				// Builds with the Finder feature play finder.mp3 and others play alarm.mp3. If
				// opening the asset or setting the source throws, the default alarm ringtone URI
				// is used instead, falling back to the default ringtone when no alarm URI exists.
				boolean isFinderAvailable = getResources().getBoolean(
						ProtectionFeature.FINDER.primaryResId)
						|| getResources().getBoolean(
								ProtectionFeature.FINDER.secondaryResId);
				if (isFinderAvailable) {
					afd = getAssets().openFd("finder.mp3");
				} else {
					afd = getAssets().openFd("alarm.mp3");
				}
				mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());

			} catch (Exception ex) {
				Uri alarmSound = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALARM);
				if (alarmSound == null) {
					alarmSound = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				}
				mediaPlayer.setDataSource(this, alarmSound);
			}
			AudioManager audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			// Flags 0 means no volume UI is shown and no sound plays for the change.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
					0);
			// speakerphone mode
			savedAudioMode = audioManager.getMode(); // get the current mode
														// so we can restore it
														// later
			wasSpeakerphoneOn = audioManager.isSpeakerphoneOn(); // remember
																	// current
																	// speakerphone
																	// state
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(true);

			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			if (repeatCount == -1) {
				mediaPlayer.setLooping(true);
			} else {
				mediaPlayer.setLooping(false);
				// Restart counting the repetitions for this alarm
				completionListener.resetRepeats();
				mediaPlayer.setOnCompletionListener(completionListener);
			}
			// prepare is synchronous, so start follows directly; any of the listed failures during
			// setup goes to stopAlarm, which also ends the service.
			mediaPlayer.prepare();
			mediaPlayer.start();

		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException ex) {

			stopAlarm();
		}
	}

	private synchronized void releasePlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	private synchronized void preparePlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}

		// A player that is still playing from an earlier start is stopped and reset, so a new data
		// source can be set on it.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
	}

	private synchronized void finishService() {
		stopSelf(startId);
	}

	private synchronized void stopAlarm() {

		releasePlayer();
		
		try {
			AudioManager audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			// Restores the values saved by startAlarm; if no alarm was ever started, these are the
			// field defaults 0 and false.
			audioManager.setMode(savedAudioMode);
			audioManager.setSpeakerphoneOn(wasSpeakerphoneOn);
		} catch (NullPointerException ex) {}
		
		finishService();
	}
	
	/**
	 * Adds a way to zero the completion count, so each started alarm counts its repetitions from
	 * one.
	 */
	interface AlarmCompletionListener extends MediaPlayer.OnCompletionListener{
	    void resetRepeats();
	}
}
