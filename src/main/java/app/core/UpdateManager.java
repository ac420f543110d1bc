/*
 * Runs activation, update-check, update-package download and promotion requests on a private
 * handler thread, and reports each outcome to a single registered client Handler. A client calls
 * getInstance, then registerHandler, which starts the worker thread, and posts messages 502, 503,
 * 505 or 506 to workerHandler. handleMessage runs each one and replies with a message of the same
 * what, carrying the result code in arg1. Activation (503) fills the shared updateVersion,
 * updateSize and hasMandatoryUpdate fields, and the download (506) reads them, so a download
 * happens only after a successful 503 has found a newer version. Network exchanges go through the
 * UpdateHelper downloader, and toResultCode maps the HTTP status held on its transport to the
 * negative result codes. If no client handler is registered when a reply is due, the worker thread
 * is stopped instead.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.telteno.common.PackageUtility;
import com.telteno.core.GenericService;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.UiHelper;
import com.telteno.promotionmessage.PromotionService;
import com.telteno.updater.UpdaterService;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Client-side coordinator for update and activation operations.
 */
public final class UpdateManager implements Handler.Callback, PurchaseFlow.PurchaseCallback, ConnectivityMonitor.ConnectivityListener {
	/**
	 * getInstance resets the session only while state equals STATE_IDLE; every other value the
	 * handlers store here is a bare step number.
	 */
	public static final int
		STATE_IDLE = 0; //< Not processing current request.

	// request types
	public static final int
		 REQUEST_UPDATE      = 1
		,REQUEST_PROMOTION	 = 4
		,REQUEST_UPDATE_PACK = 5;

	// general results
	public static final int
		 RESULT_SUCCEEDED =  1; // all good to go

	/**
	 * Negative codes are failures; every reply carries either RESULT_SUCCEEDED or one of these in
	 * arg1.
	 */
	public static final int
		 RESULT_GENERAL_NETWORK_ERROR = -5
		,RESULT_INVALID_RESPONSE  = -6
		,RESULT_IO_EXCEPTION      = -7
		,RESULT_CANNOT_SAVE_INFO  = -8
		,RESULT_PROMO_IO_EXCEPTION  = -10
		,RESULT_CANNOT_SAVE_PROMO = -11
		,RESULT_PACKAGE_IO_EXCEPTION  = -12
		,RESULT_INVALID_PACKAGE       = -14
		,RESULT_CANNOT_CREATE_FILE    = -15
		,RESULT_CANNOT_COMPLETE_FILE  = -16
		,RESULT_INVALID_FILE_SIZE     = -17
		,RESULT_PACKAGE_COPY_IO_EXCEPTION = -18
		,RESULT_FAILED_INVALID_PRODUCT_KEY = -19;

	// server results
	public static final int
		 RESULT_SERVER_INVALID_KEY	    = -20
		,RESULT_SERVER_NO_FREE_SLOTS    = -21
		,RESULT_SERVER_ACCESS_DENIED    = -22
		,RESULT_SERVER_KEY_TYPE_MISMATCH= -23
		,RESULT_SERVER_ERROR_RESPONSE   = -24
		,RESULT_SERVER_UNKNOWN_ERROR    = -25
		,RESULT_SERVER_CERTIFICATE      = -27;

	/**
	 * This file sits in the app's private files directory. getInstance deletes it when a fresh
	 * session starts, and downloadUpdate renames it to the final package name once its size has
	 * been checked.
	 */
	private final static String TMP_FILE_NAME = "download.tmp";

	/**
	 * Singleton instance of the UpdateManager class.
	 */
	private static UpdateManager INSTANCE = new UpdateManager();

	/**
	 * Handler thread. Used to execute client requests in background.
	 */
	private HandlerThread thread;

	/**
	 * Reference to the application context.
	 */
	private final Context context = MobileSecurityApplication.getAppContext();

	/**
	 * In-app purchase flow; null when in-app purchases are not available.
	 */
	private final PurchaseFlow safeClient;

	/**
	 * Internal worker handler.
	 */
	public Handler workerHandler;

	/**
	 * Client handler set using registerHandler.
	 */
	private Handler clientHandler;

	/**
	 * Current operation state.
	 */
	public volatile int state = STATE_IDLE;

	/**
	 * Stored update size.
	 */
	private int updateSize = 0;

	/**
	 * Stored update version string.
	 */
	private String updateVersion = null;

	/**
	 * Whether the version identified as update is a forced one.
	 */
	private boolean hasMandatoryUpdate = false;

	/**
	 * Private constructor to prevent object instantiation.
	 */
	private UpdateManager() {
		// The instance is built when the class first loads, so the application context and cached
		// settings must already be available at that point; without in-app purchase support, the
		// 502 request skips the purchase step.
		if (UiHelper.hasInAppPurchase(context.getResources())) {
			safeClient = new PurchaseFlow(context, "", "", this, ApplicationSettings.loadCache().getString(Key.SAFE_USER_UUID));
		} else {
			safeClient = null;
		}
	}

	/**
	 * Internal helper for downloading updater package to a local storage and fetching downloaded content.
	 */
	private UpdateHelper downloader = null;

	/**
	 * Builds a new NotificationHelper and cancels a fixed set of notification ids; runs when a
	 * session starts and before every activation, so earlier notifications are gone before new
	 * results arrive.
	 */
	private void cancelNotifications() {
		NotificationHelper nh = new NotificationHelper(this.context);
		nh.notificationManager.cancel(-20);
		nh.notificationManager.cancel(-2);
		nh.notificationManager.cancel(-3);
		nh.notificationManager.cancel(-4);
		nh.notificationManager.cancel(-19);
	}

	/**
	 * Provides reference to the singleton instance of the UpdateManager class.
	 * @return Singleton instance.
	 */
	public static final UpdateManager getInstance() {
		// Locking on INSTANCE lets only one concurrent caller perform the reset. While state is
		// STATE_IDLE, the cached update result and the temp file are cleared and state moves to
		// 61; later calls then reuse the session without wiping data that an activation has
		// already stored.
		synchronized(INSTANCE) {
			if(INSTANCE.state == STATE_IDLE) {
				INSTANCE.cancelNotifications();

				// delete previous update temporary file
				INSTANCE.context.getFileStreamPath(TMP_FILE_NAME).delete();

				INSTANCE.updateVersion = null;
				INSTANCE.updateSize = 0;
				INSTANCE.hasMandatoryUpdate = false;

				INSTANCE.state = 61;
			}
			// The downloader is created lazily here, so every request handler relies on
			// getInstance having run before messages are posted.
			if(INSTANCE.downloader == null) {
				INSTANCE.downloader = new UpdateHelper(INSTANCE.context);
			}
		}

		return INSTANCE;
	}

	/**
	 * Registers handler for state callback. Can be called from non-UI thread too.
	 * @param h handler.
	 */
	public synchronized final void registerHandler(Handler h) {
		// The worker thread is started once and is rebuilt only after stopThread has cleared
		// workerHandler; a second registration just replaces clientHandler, so only the latest
		// client receives replies.
		if(workerHandler == null) {
			thread = new HandlerThread("UpdateManagerThread");
			thread.start();
			workerHandler = new Handler(thread.getLooper(), this);
		}
		clientHandler = h;
	}

	/**
	 * Unregisters handler from state callback. Can be called from non-UI thread too.
	 * @param h handler.
	 */
	public synchronized final void unregisterHandler(Handler h) {
		// Only the currently registered handler is removed; passing an older handler leaves the
		// newer registration in place.
		if(h == clientHandler) {
			clientHandler = null;
		}
	}

	// ~ Handler.Callback

	/**
	 * Main input request handler.
	 */
	@Override
	public final boolean handleMessage(Message msg) {
		// Unknown what values return false, which lets the Handler fall back to its own
		// handleMessage.
		boolean success = true;

		switch(msg.what) {
		// With a purchase flow and a non-empty updater version, a purchase is requested and
		// onPurchaseFinished sends the 502 reply later; otherwise the reply is sent at once.
		case 502:
			state = 62;
			String version = FsmsUpdateInformation.getInstance(context).getVersion();
			if (this.safeClient!=null && version.length() != 0) {
				this.safeClient.requestPurchase(FsmsUpdateInformation.getInstance(context).getVersion());
			} else {
				Object[] logObjects = { this.safeClient, version };
				requestUpdateCheck();
			}
			break;

		case 503: {
			// process activation request
			state = 64;
			// msg.obj carries the activation code, which is null for a plain update check; arg1 ==
			// 1 selects the long-key path, which skips local code validation.
			String code = (String)msg.obj;
			boolean forceUpdate = (msg.arg1 == 1);
			cancelNotifications();
			
			// The cached update data is cleared first, so a failed activation replies with no
			// version, zero size and no forced flag.
			updateVersion = null;
			updateSize = 0;
			hasMandatoryUpdate = false;
			
			int result = requestActivation(code, forceUpdate);
			
			if(result == RESULT_SUCCEEDED) {
				ApplicationSettings settings = ApplicationSettings.loadCache();

				// save this update date
				TimeTracker tt = TimeTracker.getInstance();
				// A tracker override other than the -1000 sentinel becomes the recorded update
				// time; otherwise NetworkTime supplies the current time.
				Date updateDate = (tt.overrideMillis != -1000)?new Date(tt.overrideMillis):NetworkTime.getInstance(context).getCurrentTime();

				settings.setLastUpdateDate(updateDate);

				LicenseManager lm = LicenseManager.getInstance();
				// Posts message 101 to LicenseManager's own handler, so that work runs there
				// asynchronously rather than on this thread.
				lm.handler.sendMessage(lm.handler.obtainMessage(101));

				// check if tenant ID storing is needed and this is a first activation process
				if(settings.getBoolean(Key.IS_TENANT_ID_PROVISIONING_NEEDED)) {
					// This runs once: the provisioning flag is cleared even when the server sent
					// no tenant id, and the push token is registered without forcing
					// re-registration.
					String tenantId = FsmsUpdateInformation.getInstance(context).getValue(34);
					if(!TextUtils.isEmpty(tenantId)) {
						settings.putString(ApplicationSettings.Key.TENANT_ID, tenantId);
					}
					settings.putBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED, false);
					FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
					ProtectionManager.registerPushToken(false, instanceId.getToken());
				}

				// clear cached update version and size
				updateVersion = null;
				updateSize = 0;
				hasMandatoryUpdate = false;

				// check if new update is available
				{
					FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(context);

					String updatedVersion = info.getValue(9);

					VersionNumber updatedVersionNumber = null;
					// An unparsable app version is treated as 0.0.0, so any parsable server
					// version above it counts as newer.
					VersionNumber appVersionNumber = VersionNumber.parse(PackageUtility.getAppVersionName(context));
					if(appVersionNumber == null) {
						appVersionNumber = VersionNumber.parse("0.0.0");
					}
					updatedVersionNumber = VersionNumber.parse(updatedVersion);

					// compare major->minor->build versions
					int compare = 0;
					// Example: app 2.3.5 against server 2.4.0 has equal majors, then minor 4 - 3 =
					// 1, so compare is 1 and the update is recorded. Server 2.3.5, or an
					// unparsable server version, leaves compare at 0 and records no update.
					if(updatedVersionNumber != null) {
						if (updatedVersionNumber.major != appVersionNumber.major) {
							compare = updatedVersionNumber.major - appVersionNumber.major;
						} else if (updatedVersionNumber.minor != appVersionNumber.minor) {
							compare = updatedVersionNumber.minor - appVersionNumber.minor;
						} else if (updatedVersionNumber.build != appVersionNumber.build) {
							compare = updatedVersionNumber.build - appVersionNumber.build;
						}
					}

					if(compare > 0) {
						updateVersion = updatedVersion;
						hasMandatoryUpdate = info.isForced();
					}
				}

				if(updateVersion != null) {
					// Integer.parseInt throws NumberFormatException if the stored size is not a
					// decimal integer, and that exception leaves handleMessage before any reply is
					// sent.
					updateSize = Integer.parseInt(FsmsUpdateInformation.getInstance(context).getValue(10));
				}
			}

			// check if EULA update is pending
			if(!TextUtils.isEmpty(PendingRequest.refreshLatestEulaVersion(context))) {
				// latest version changed on the server
				ApplicationSettings settings = ApplicationSettings.loadCache();

				// check if EULA had been pre-accepted
				if(TextUtils.isEmpty(settings.getString(Key.ACCEPTED_EULA_VERSION))
						&& settings.getBoolean(Key.IS_INITIAL_EULA_ACCEPTED)) {
					// A user who accepted the initial EULA but has no recorded accepted version is
					// treated as having accepted the latest one.
					settings.putRaw(Key.ACCEPTED_EULA_VERSION, settings.getString(Key.LATEST_EULA_VERSION));
				}

				// show update pending notification if accepted version is older
				if(PendingRequest.isEulaUpdatePending()) {
					// The notification is shown only if the accepted version is still older after
					// the pre-acceptance step above.
					new NotificationHelper(context).showNotification(-51);
				}
			}

			// read CCR credentials provided by the cloud
			state = 65;

			// Cloud-supplied CCR credentials are copied into settings only when all of these hold:
			// a subscription endpoint is available, there is either a custom endpoint or a saved
			// activation code, and CcrManager is not configured yet. Both values must also be
			// non-empty, or nothing is stored.
			if(AppEnvironment.getInstance().endpointForSubscriptionAvailable() && (AppEnvironment.getInstance().hasCustomEndpoint() || !TextUtils.isEmpty(ApplicationSettings.loadCache().getString(Key.SAFE_ACTIVATION_CODE)))
					&& !new CcrManager().configured) {
				// if cloud has CCR details, use them
				FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(context);
				final String uuidDefinedByCloud = info.getValue(36);
				final String passwordDefinedByCloud = info.getValue(37);
				if (!TextUtils.isEmpty(uuidDefinedByCloud) && !TextUtils.isEmpty(passwordDefinedByCloud)) {
					Map<Key, Object> updates = new HashMap<Key, Object>();
					updates.put(Key.CCR_CLIENT_UUID, uuidDefinedByCloud);
					updates.put(Key.CCR_CLIENT_PASSWORD, passwordDefinedByCloud);
					ApplicationSettings.loadCache().putAll(updates);

					// The tracking event fires only when the credentials were actually stored.
					TrackingHelper.getInstance().track(69);
				}
				
			}

			// report the result to the client
			synchronized(this) {
				// The reply carries the result in arg1 plus a FileInfo with the cached version,
				// size and forced flag. With no client registered, the worker thread is stopped
				// instead, so a later registerHandler must start a new one.
				if(clientHandler != null) {
					Message msgResp = clientHandler.obtainMessage(503, result, 0, new UpdateInfo.FileInfo(updateVersion, updateSize, hasMandatoryUpdate));
					clientHandler.sendMessage(msgResp);
				}
				else
					stopThread();
			}
			break;
		}
		case 506: {
			// do update file download
			state = 70;

			int result = RESULT_SUCCEEDED;

			// The download runs only when the preceding activation found a newer version with a
			// positive size; otherwise the reply is RESULT_SUCCEEDED and nothing is downloaded.
			if(updateVersion != null && updateVersion.length() > 0 && updateSize > 0) {
				StringBuilder filePath = new StringBuilder();
				result = downloadUpdate("update.apk", filePath);
				if(result == RESULT_SUCCEEDED) {
					// we got package, store file path
					ApplicationSettings.loadCache().setSoftwareUpdatePackagePath(filePath.toString());
				}
			}

			state = 71;

			synchronized(this) {
				if(clientHandler != null) {
					Message msgResp = clientHandler.obtainMessage(506, result, 0);
					clientHandler.sendMessage(msgResp);
				}
				else
					stopThread();
			}
			break;
		}
		case 505: {
			// fetch promotions
			state = 68;

			// promotion failures are not reported to the client
			int result = fetchPromotion();
			// Any promotion error is replaced by success, so a 505 reply always carries
			// RESULT_SUCCEEDED in arg1.
			if(result != RESULT_SUCCEEDED)
				result = RESULT_SUCCEEDED;

			state = 69;

			synchronized(this) {
				if(clientHandler != null) {
					Message msgResp = clientHandler.obtainMessage(505, result, 0);
					clientHandler.sendMessage(msgResp);
				}
				else
					stopThread();
			}
			break;
		}
		default:
			success = false;
			break;
		}

		return success;
	}
	/**
	 * Quits worker handler thread.
	 */
	private synchronized void stopThread() {
		// workerHandler is cleared before the looper quits, so registerHandler will build a new
		// thread; this method shares the instance lock with registerHandler.
		if(thread != null) {
			workerHandler.removeMessages(0, null);
			workerHandler = null;
			thread.getLooper().quit();
			thread = null;
		}
	}

	/**
	 * Quits worker handler thread if finalize called.
	 */
	@Override
	protected final void finalize() throws Throwable {
		try {
			if(thread != null) {
				workerHandler.removeMessages(0, null);
				thread.getLooper().quit();
				thread = null;
			}
		} finally {
			super.finalize();
		}
	}

	/// `PurchaseCallback` implementation

	@Override
	public final void onPurchaseFinished(String errorMessage) {
		// PurchaseFlow calls this when the purchase started by request 502 ends, whether it
		// succeeded or not; the error text does not change what follows.
		Object[] logObjects = { errorMessage };
		// continue with the update check
		requestUpdateCheck();
	}

	private void requestUpdateCheck() {
		// clientHandler is read under the lock so it cannot change between the null check and the
		// send; the 502 reply carries 1 in arg1.
		state = 63;
		synchronized(this) {
			if(clientHandler != null) {
				clientHandler.sendMessage(clientHandler.obtainMessage(502, 1, 0));
			}
			else
				stopThread();
		}
	}

	/**
	 * Checks ExpirationDate and retrieves promotion messages if available.
	 */
	private int fetchPromotion() {
		InputStream stream = null;
		int result = RESULT_SUCCEEDED;

		StringBuilder message = new StringBuilder();

		SubscriptionTextFormatter formatter = new SubscriptionTextFormatter(context);

		FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(formatter.context);
		String expirationDate = info.getValue(22);

		String promotion = info.getPromotionMessage(7);

		message.setLength(0);
		if(expirationDate != null && expirationDate.length() > 0)
			message.append(expirationDate);

		// A download happens only when the stored expiration date is non-empty and differs from
		// the value held as promotion message 7; a differing but empty expiration date clears the
		// stored promotions instead.
		if(!expirationDate.equals(promotion)) {
			// promotion trial update reset
			if(message.toString().length() > 0) {
				try {
					// Promotions set requestType to the string "1", while activation assigns a
					// MessageType; a null stream counts as an I/O failure.
					UpdateHelper.RemoteTask task = new UpdateHelper.RemoteTask(REQUEST_PROMOTION);
					task.requestType = "1";
					stream = downloader.executeTask(task);
					if(stream == null)
						return RESULT_PROMO_IO_EXCEPTION;
				} catch (IOException e) {
					return RESULT_PROMO_IO_EXCEPTION;
				}
				// If storing fails, the stream is still closed and the scheduling below still
				// runs, and the method returns RESULT_CANNOT_SAVE_PROMO.
				if(!FsmsUpdateInformation.getInstance(context).storePromotionMessaging(stream))
					result = RESULT_CANNOT_SAVE_PROMO;
				if(stream != null) {
					try {
						stream.close();
					} catch (IOException e) { e.getMessage(); }
					stream = null;
				}
			} else
				FsmsUpdateInformation.getInstance(formatter.context).clearPromotionMessaging();

				// schedule next promotion display
				ApplicationSettings settings = ApplicationSettings.loadCache();
				// These lines sit outside the else and run after either branch: the scheduled time
				// is reset to the epoch and the URL-launched flag is cleared before
				// PromotionService.schedule runs.
				settings.setScheduledPromotionTime(new Date(0));
				settings.setPromotionMessageUrlLaunched(false);

				com.telteno.promotionmessage.PromotionService.schedule(context);
		}

		return result;
	}

	/**
	 * Requests activation using provided code.
	 * @param code Activation code. Null in update mode.
	 * @param forceUpdate Long key activation; skips code validation.
	 * @return Result of this operation.
	 */
	private int requestActivation(String code, boolean forceUpdate) {
		// A null or empty code skips validation. With forceUpdate, any non-empty code is accepted;
		// otherwise DeviceCodeChecker must accept it, or the method returns
		// RESULT_FAILED_INVALID_PRODUCT_KEY without contacting the server.
		int result = RESULT_SUCCEEDED;

		// validate this code if provided
		if(code != null && !code.equals(""))
			if(forceUpdate || DeviceCodeChecker.isValidCode(code))
				result = RESULT_SUCCEEDED;
			else
				result = RESULT_FAILED_INVALID_PRODUCT_KEY;

		if(result == RESULT_SUCCEEDED) {
			InputStream stream = null;
			try {
				UpdateHelper.RemoteTask task = new UpdateHelper.RemoteTask(REQUEST_UPDATE);
				MessageType requestType = MessageType.mmtUpdate;
				// A null code is an update check, switched to the CCR-credentials variant when a
				// subscription endpoint applies and either stored CCR value is empty. A non-null
				// code is a long-key activation with forceUpdate, or a normal activation
				// otherwise, so an empty code still sends an activation with an empty payload.
				if(code == null) {
					// null code == update mode, check if we need CCR credentials
					ApplicationSettings settings = ApplicationSettings.loadCache();
					final String uuid = settings.getString(Key.CCR_CLIENT_UUID);
					final String password = settings.getString(Key.CCR_CLIENT_PASSWORD);
					final boolean missingCcr = TextUtils.isEmpty(uuid) || TextUtils.isEmpty(password);
					if (((AppEnvironment.getInstance().endpointForSubscriptionAvailable() && (AppEnvironment.getInstance().hasCustomEndpoint() || !TextUtils.isEmpty(ApplicationSettings.loadCache().getString(Key.SAFE_ACTIVATION_CODE)))) && missingCcr)) {
						requestType = MessageType.mmtUpdateGetCCRCredentials;
					}
				}
				else if(forceUpdate)
					requestType = MessageType.mmtLongKeyActivate;
				else
					requestType = MessageType.mmtActivate;

				task.requestType = requestType;
				task.payload = code;
				stream = downloader.executeTask(task);
				if(stream == null) {
					// A null stream is turned into a result from the HTTP status held by the
					// downloader's transport.
					result = toResultCode();
				}
			} catch (IOException e) {
				// The cause chain is followed to its deepest throwable, so certificate errors
				// wrapped by the transport still give RESULT_SERVER_CERTIFICATE; any other I/O
				// failure gives RESULT_GENERAL_NETWORK_ERROR.
				Throwable cause = e;
				while(cause.getCause() != null) {
					cause = cause.getCause();
				}
				if (cause instanceof CertificateNotYetValidException
						|| cause instanceof CertificateExpiredException
						|| cause instanceof SSLPeerUnverifiedException) {
					result = RESULT_SERVER_CERTIFICATE;
				} else {
					result = RESULT_GENERAL_NETWORK_ERROR;
				}
			}
			if(result == RESULT_SUCCEEDED) {
				// isActivation is true for any non-null code, including the long-key path.
				result = processResponse(code != null, stream);
			}

			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) { e.getMessage(); }
				stream = null;
			}
		}
		return result;
	}

	/**
	 * Processes update information stream.
	 * Handles key accept request if necessary.
	 * @param isActivation Whether the response belongs to an activation request.
	 * @param stream Response stream.
	 * @return Result of this operation.
	 */
	private int processResponse(boolean isActivation, InputStream stream) {
		// process stream
		int result = RESULT_INVALID_RESPONSE;
		Hashtable<String, String> response = null;
		// A parse error, or an empty value table, leaves response null, and the method then
		// returns RESULT_INVALID_RESPONSE without the key-accept exchange.
		try {
			response = new XmlConfig(stream).values;
			if(response.isEmpty()) {
				response = null;
			}
		} catch (IOException e) {
			// ignored
		} catch (XmlPullParserException e) {
			// ignored
		}

		// make sure we have response
		if(response != null && !response.isEmpty()) {
			InputStream responseStream = null;

			try {
				// process response
				responseStream = downloader.fetchKeyAcceptStream(isActivation, response);
				// The key-accept body is read whole using the \A delimiter and then discarded;
				// success depends only on the status that toResultCode reads from the transport
				// afterwards.
				if(responseStream != null) {
					try {
						@SuppressWarnings("unused")
						String str = new java.util.Scanner(responseStream).useDelimiter("\\A").next();
					} catch (NoSuchElementException e) {
						// empty response body
					}

					// ignore in all cases
				}
				result = toResultCode();

				// check if response is good before save it to storage and re-init the app
				if(result == RESULT_SUCCEEDED) {
					// store all received information
					FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(context);
					// This is read before storeInfoXml overwrites the stored info, so the check
					// below can tell whether the updater version changed.
					String previousUpdaterVersion = info.getVersion();

					// store all update variables
					if(!info.storeInfoXml(response))
						result = RESULT_CANNOT_SAVE_INFO;
					else {
						// report the Firebase token, re-registering when needed
						String newUpdaterVersion = info.getVersion();
						final boolean isUpdaterVersionChanged = !newUpdaterVersion.equals(previousUpdaterVersion);
						// Push-token re-registration is forced when the version changed or the
						// info is not marked silent; otherwise the token is only reported.
						final boolean isMfpRegisterNeeded = isUpdaterVersionChanged || !info.isSilent();
						Object[] logObjects = { previousUpdaterVersion, newUpdaterVersion, !info.isSilent() };
						FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
						ProtectionManager.registerPushToken(isMfpRegisterNeeded, instanceId.getToken());
					}
				}
			} catch (IOException e) {
				// An IOException anywhere in this block ends as RESULT_IO_EXCEPTION.
				result = RESULT_IO_EXCEPTION;
			}

			// cleanup
			if(responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) { e.getMessage(); }
			}
		}

		return result;
	}

	/**
	 * Downloads update file from the server.
	 * @param filename Desired file name.
	 * @param filePathRef Will receive the path to the update file.
	 * @return Result of this operation.
	 */
	@SuppressWarnings("resource")
	private int downloadUpdate(String filename, StringBuilder filePathRef) {
		// The steps run in order: open the temp file, fetch the package, copy at most updateSize
		// bytes, close the file, check that its length equals updateSize, then rename it to
		// filename in the same directory and return its path.
		InputStream stream = null;
		int result = RESULT_PACKAGE_IO_EXCEPTION;

		StringBuilder tempFilePath = new StringBuilder();
		FileOutputStream os = openTempFile(TMP_FILE_NAME, tempFilePath);
		if(os == null)
			result = RESULT_CANNOT_CREATE_FILE;
		else {
			try {
				stream = downloader.executeTask(new UpdateHelper.RemoteTask(REQUEST_UPDATE_PACK));
				if(stream == null) {
					result = toResultCode();
				} else {
					result = RESULT_SUCCEEDED;
				}
				// copyStream both caps the byte count at updateSize and checks that exactly that
				// many bytes arrived.
				if(result == RESULT_SUCCEEDED)
					result = copyStream(stream, os, updateSize);
			} catch (IOException e) {
				// result stays RESULT_PACKAGE_IO_EXCEPTION
			} finally {
				// cleanup stream
				if(stream != null) {
					try {
						stream.close();
					} catch (IOException e) { e.getMessage(); }
					stream = null;
				}
			}

			// cleanup
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();

				if(result != RESULT_SUCCEEDED)
					result = RESULT_CANNOT_COMPLETE_FILE;
			}

			if(result == RESULT_SUCCEEDED) {
				File f = new File(tempFilePath.toString());
				// Example: with updateSize 5000, a 4990-byte file gives RESULT_INVALID_FILE_SIZE,
				// which the end of this method reports as RESULT_INVALID_PACKAGE.
				if(!f.exists() || !f.isFile() || f.length() != updateSize)
					result = RESULT_INVALID_FILE_SIZE;

				if(result == RESULT_SUCCEEDED) {
					// remove the tmp extension
					f = new File(tempFilePath.toString());
					File finalFile = null;
					// An existing file with the target name is deleted first; if that delete or
					// the rename fails, finalFile stays null, the temp file remains, and the
					// result is RESULT_CANNOT_COMPLETE_FILE.
					if(f.exists() && f.isFile()) {
						// make sure the destination is ready
						File destFile = new File(f.getParent(), filename);
						// delete
						if(!destFile.exists() || !destFile.isFile() || destFile.delete()) {
							if(f.renameTo(destFile)) {
								finalFile = destFile;
							}
						}
					}

					// filePathRef is cleared and written only on success.
					if(finalFile != null) {
						// update path
						filePathRef.setLength(0);
						filePathRef.append(finalFile.getPath());
					}
					else
						result = RESULT_CANNOT_COMPLETE_FILE;
				}
			}

			// cleanup
			if(result == RESULT_INVALID_FILE_SIZE)
				result = RESULT_INVALID_PACKAGE;
		}

		return result;
	}

	/**
	 * Opens temporary file within internal storage.
	 * @param filename Name of the file.
	 * @param filepath Will be filled with the absolute file path.
	 * @return Output stream pointing to the file, or null if failure.
	 */
	private FileOutputStream openTempFile(String filename, StringBuilder filepath) {
		FileOutputStream os = null;
		filepath.setLength(0);
		try {
			// Mode 0 is Context.MODE_PRIVATE, so an existing file with this name is truncated.
			// filepath is cleared first and filled only after the stream opens, so it stays empty
			// on failure.
			os = context.openFileOutput(filename, 0);
			if(os == null)
				return os;
		} catch (IOException e) {
			return os;
		}
		filepath.append(context.getFileStreamPath(filename).getPath());
		return os;
	}

	/**
	 * Copies download stream content to the local file.
	 * Long operation!
	 */
	private int copyStream(InputStream stream, OutputStream file, int maximum) {
		// downloader.copyStream is called repeatedly and returns the number of bytes moved per
		// call, or -1 at end of stream; a maximum of 0 or less turns off both size checks.
		int totalWritten = 0;

		while(true) {
			int chunk;
			try {
				// fetch version file chunk
				chunk = downloader.copyStream(stream, file);
			} catch (IOException e) {
				e.printStackTrace();
				return RESULT_PACKAGE_COPY_IO_EXCEPTION;
			}

			if(chunk != -1) {
				// update progress
				totalWritten += chunk;

				// safety check
				if(maximum > 0 && totalWritten > maximum) {
					// Example: with maximum 1000 and chunks of 400, 400 and 300, the total reaches
					// 1100 on the third call and the copy stops here before that progress is
					// reported.
					return RESULT_INVALID_FILE_SIZE;
				}

				// report progress using saved state (may change on component events)
				int currentState = state;

				// state is read once before the lock, so each progress message 507 carries one
				// consistent value together with the bytes written so far and the expected total.
				synchronized(this) {
					if(clientHandler != null) {
						Message updateMsg = clientHandler.obtainMessage(507, new DialogRequest(currentState, totalWritten, maximum));
						clientHandler.sendMessage(updateMsg);
					}
				}
			}

			if(chunk == -1)
				break;
		}

		// if everything was supposed to get copied we really ended up with what we asked for?
		if(maximum > 0 && totalWritten != maximum)
			return RESULT_INVALID_FILE_SIZE;

		// Reaching end of stream short of a positive maximum, such as 900 of 1000 bytes, returns
		// RESULT_INVALID_FILE_SIZE just above instead of reaching here.
		return RESULT_SUCCEEDED;
	}

	/**
	 * Translates downloader response to UpdateHelper result.
	 * @return UpdateHelper result.
	 */
	private int toResultCode() {
		// The status comes from the downloader's transport. For example, 402 maps to
		// RESULT_SERVER_NO_FREE_SLOTS, and any unlisted status, including redirects, maps to
		// RESULT_SERVER_UNKNOWN_ERROR.
		switch(downloader.transport.responseCode) {
			case HttpURLConnection.HTTP_OK:
				return RESULT_SUCCEEDED;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				return RESULT_SERVER_INVALID_KEY;
			case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
				return RESULT_SERVER_NO_FREE_SLOTS;
			case HttpURLConnection.HTTP_FORBIDDEN:
				return RESULT_SERVER_ACCESS_DENIED;
			case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
				return RESULT_SERVER_KEY_TYPE_MISMATCH;
			case HttpURLConnection.HTTP_UNAVAILABLE:
				return RESULT_SERVER_ERROR_RESPONSE;
			default:
				return RESULT_SERVER_UNKNOWN_ERROR;
		}
	}

	@Override
	public final void onChanged(int type){
		// The listener acts only when NetworkStatus reports allowed state 1 for 105; any other
		// change is ignored and the listener stays registered.
		if(NetworkStatus.getAllowedState(context, 105) == 1) {
			TimeTracker timeTracker = TimeTracker.getInstance();
			// start NTP time sync if time tracking is not enabled yet
			if(!timeTracker.isEnabled(context)) {
				Intent i = new Intent(context, GenericService.class);
				i.setAction("get_ntp_time");
				GenericService.startSync(context, i);

			}
			ApplicationSettings settings = ApplicationSettings.loadCache();

			int pendingUpdate = settings.getInt(Key.PENDING_UPDATE);
			// A stored pending update request is replayed through UpdaterService once the network
			// allows it.
			if (pendingUpdate != 0) {
				UpdaterService.requestUpdate(pendingUpdate);
			}
			// The listener removes itself after one pass through this block, so it must be added
			// again to react to later changes.
			ConnectivityMonitor.getInstance().removeListener(this);
		}
	}
}
