/*
 * Serves reputation lookups over binder and keeps the rule-set worker in step with license,
 * initialization and settings state. start and stop flip the volatile stopped flag and post
 * main-thread messages. handleMessage, on the main looper, registers settings listeners, refreshes
 * categories, or unbinds the connector and stops the requester. lookupReputation answers at once
 * with status 5 and an error reason while stopped, awaiting IMSI, or unlicensed; otherwise it
 * queues an OrspRequest under the requester's lock. The connector starts the requester with the
 * current category list when the license state is -9 and otherwise posts a stop.
 */
package com.telteno.ms.reputation;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.orsp.IOrspAdapter;
import com.telteno.ms.reputation.orsp.OrspConnector;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.UiHelper;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import app.core.AppEnvironment;
import app.core.ExploitationProtectionController;
import app.core.LicenseManager;
import app.core.LicenceInfo;
import app.core.ValueCallback;

/**
 * Implementation of the Web Reputation service stub. Messages from binder transactions are
 * handled on binder thread, they primary job is to build the request object and place
 * it into the processing queue. See {@link OrspRequest} for details.
 * 
 * The main thread, handler, is given the control to serialize the access to the binder
 * from various events: category changes, license changes, registration and shutdown.
 * 
 * All business logic is consolidated in WebReputationManager, WebReputationService serves as a trampoline.
 *
 */
public final class WebReputationManager extends IWebReputation.Stub implements 
                    MobileSecurityApplication.IApplicationInitObserver, 
                    ValueCallback, 
                    LicenseManager.StateListener, 
                    Handler.Callback {
    
    private Context appContext;
    private final Handler handler;
    private final OrspRequester requester; // worker thread
    /**
     * The message codes must stay distinct; for stopMessage, arg1 carries the reason handed to
     * requester.stop.
     */
    private final int categoriesMessage = 3000;
    private final int stateChangedMessage = 3001;
    private final int registerMessage = 3002;
    private final int stopMessage = 3004;
    private final OrspConnector connector = new OrspConnector() {
        
        @Override
        public final void onConnected(IOrspAdapter adapter) {
            // Locking the manager keeps connection callbacks from interleaving with start, stop
            // and lookups.
            synchronized (WebReputationManager.this) {
                
                // -9 is what getActivationState returns when the license is neither not activated
                // nor expired.
                if (getActivationState() == -9) { // otherwise consider MS to be stopped
                    requester.start(adapter, buildActiveCategories());
                } else {
                    handler.sendEmptyMessage(stopMessage);
                }
                
            }
        }
        
        @Override
        public final void onDisconnected() {
            synchronized (WebReputationManager.this) {
                handler.sendEmptyMessage(stopMessage);
            }
        }
    };
    
    
    /**
     * Holds the last activation state; lookups use it as the rejection reason, and the
     * state-changed message chooses between refresh and stop with it.
     */
    private volatile int cachedStatus;
    /**
     * True while the connector is bound; it prevents a second bind and makes the unbind in
     * stopMessage run only once.
     */
    private volatile boolean isRegistered = false;
    private volatile boolean stopped = true;
    
    /**
     * Cleared when initialization reports -100 and set again by start or by the service's
     * IMSI-update action; while it is false, lookups are rejected with reason -6.
     */
    boolean imsiUpdated = true;
    
    WebReputationManager(Context context) {
        appContext = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper(), this);
        requester = new OrspRequester();
    }

    /**
     * Registration is posted only for state -9; otherwise the manager stays idle until a license
     * change arrives through onStatusChanged.
     */
    final synchronized void start() {
        stopped = false;
        LicenseManager.getInstance().addListener(this);
        cachedStatus = getActivationState();
        imsiUpdated = true;
        if (cachedStatus == -9) {
            handler.sendEmptyMessage(registerMessage);
        }
    }

    final synchronized void stop() {
        stopped = true;
        LicenseManager.getInstance().removeListener(this);
        // Uses reason -3, the same reason lookups receive while stopped.
        handler.sendMessage(handler.obtainMessage(stopMessage, -3, 0));
    }
    
    final synchronized void refreshCategories() {
        handler.sendEmptyMessage(categoriesMessage);
    }
    
    /**
     * Returns null, meaning no rules, until databases have been updated at least once (no date or
     * the epoch date). Signed in, it gives the safe-browsing label plus blocked categories when
     * parental and category control are on, else the label alone when browsing protection is
     * enabled, else an empty list. Signed out, it uses SAFEBROWSING.code instead, matching
     * OrspRuleHelper's code-keyed map.
     */
    private static Collection<String> buildActiveCategories() {
        Collection<String> result = null;

        {
            Date date = ApplicationSettings.loadCache().getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
            if (date == null || ApplicationSettings.epoch.equals(date)) {
                /*
                 * Always disable for the time that databases are not updated.
                 */
                 return result;
            }
        }
        
        
        result = new ArrayList<String>();
        /*
         * If we got to this place then it means we are allowed to fulfill
         * requests for URL reputation, and thus we are now allowed to
         * flush and re-fill filter categories.
         */
        ParentalControlSettings pcSettings = ParentalControlSettings.getInstance();
        
        if(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            if (pcSettings.isParentalControlEnabled()) {
                AppEnvironment.getInstance();
                boolean categoryControlEnabled = "https://%1$s.safe.gateway.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()
                        || pcSettings.getBoolean(ParentalControlSettings.Key.CATEGORY_CONTROL_ENABLED).booleanValue();
                if (categoryControlEnabled) {
                    result.add(OrspCommon.OrspCategory.SAFEBROWSING.getLabel());
                    result.addAll(pcSettings.getBlockedCategories());
                    return result;
                }
            }
            if(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)) {
                result.add(OrspCommon.OrspCategory.SAFEBROWSING.getLabel());
            }
        } else {
            if (pcSettings.isParentalControlEnabled()) {
                result.add(OrspCommon.OrspCategory.SAFEBROWSING.code);
                result.addAll(pcSettings.getBlockedCategories());
            } else if(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)) {
                result.add(OrspCommon.OrspCategory.SAFEBROWSING.code);
            }            
        }

        return result;
    }
    
    @Override
    public final synchronized void lookupReputation(IRequestCallback incoming, String url) throws RemoteException {
        // The checks run in a fixed order, so a stopped manager reports -3 even when the license
        // is also invalid.
        if (stopped) {
            incoming.deliverResponse(new RequestResponse(5, -3, url, null));
        } else if (!imsiUpdated) {
            incoming.deliverResponse(new RequestResponse(5, -6, url, null));
        } else if (cachedStatus != -9) {
            incoming.deliverResponse(new RequestResponse(5, cachedStatus, url, null));
        } else {
            // Empty URLs are dropped without any callback, so that caller never gets a response.
            if (!TextUtils.isEmpty(url)) {
                OrspRequest request = new OrspRequest(requester, incoming, url);
                // The queue is consumed by the worker thread, so additions must hold the
                // requester's lock.
                synchronized (requester.lock) {
                    requester.orspQueue.add(request);
                }
            }
        }
    }


    @Override
    public final synchronized void onInitStateChanged(int state, Object initData) {
        ((MobileSecurityApplication) appContext).removeInitObserver(this);
        // States 1, -101 and -100 count as initialized, and -100 alone marks the IMSI as not
        // updated. It binds at most once, and any other state or a failed bind ends in stop().
        if ((state == 1) || (state == -101) || (state == -100)) {
            /*
             * The service has now been initialized and we can start
             * the service immediately.
             */
            imsiUpdated = state != -100;
            if (!isRegistered && !stopped) {
                isRegistered = connector.bind();
                if (isRegistered) return;
            }
        }
        
        /*
         * In all other cases, will make sure that we are not running.
         */
        stop();
    }

    @Override
    public final synchronized void onStatusChanged(ServiceState currentStatus, LicenceInfo licenseStatus) {
        if (!stopped) {
            int previousStatus = cachedStatus;
            cachedStatus = getActivationState();
            
            // The feature broadcast goes out only when the activation state actually changed, but
            // the main thread is always asked to re-evaluate.
            if (previousStatus != cachedStatus) appContext.sendBroadcast(new Intent("com.telteno.browser.feature.enabled"));
            
            handler.sendEmptyMessage(stateChangedMessage);
        }
    }
    
    @Override
    public final void onValue(Object object) {
        // Only the browsing-protection key changes the category list, so other settings keys are
        // ignored.
        if ((ApplicationSettings.Key) object == ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION) {
            handler.sendEmptyMessage(categoriesMessage);
        }
    }
    
    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case categoriesMessage : {
                Collection<String> incomingCategories = buildActiveCategories();
                // Refreshing only on a mismatch avoids restarting the worker when the list is
                // unchanged.
                if (!OrspRuleHelper.getInstance().matchesActiveCategories(incomingCategories)) {
                    requester.refresh(buildActiveCategories());
                }
                break;
            }
            case stateChangedMessage : {
                // When licensed, it refreshes the rules and re-registers listeners; otherwise it
                // stops, passing the activation state as the reason.
                if (cachedStatus == -9) {
                    requester.refresh(buildActiveCategories());
                    handler.sendEmptyMessage(registerMessage);
                } else {
                    handler.sendMessage(handler.obtainMessage(stopMessage, cachedStatus, 0));
                }
                break;
            }
            
            case  registerMessage : {
                // Listeners are added here and removed under stopMessage; both run on the main
                // thread, so the pair cannot interleave.
                ApplicationSettings.loadCache().addListener(this);
                ExploitationProtectionController.getInstance();
                ExploitationProtectionController.getParentalSettings().addListener(parentalSettingsListener);
                // The init observer is added only while unbound; onInitStateChanged then performs
                // the bind.
                if (!isRegistered) {
                    ((MobileSecurityApplication) appContext).addInitObserver(this);
                }
                break;
            }
            
            case stopMessage : {
                ApplicationSettings.loadCache().removeListener(this);
                ExploitationProtectionController.getInstance();
                ExploitationProtectionController.getParentalSettings().removeListener(parentalSettingsListener);
                // For stops posted as empty messages, arg1 is 0.
                requester.stop(msg.arg1);
                if (isRegistered) { // guard.
                    connector.unbind();
                    isRegistered = false;
                }
                break;
            }
            
            default : 
                return false;
        }    
        return true;
    }
    
    /**
     * Maps the license status to NotActivated -7, Expired -8, and -9 for every other status.
     */
    public static int getActivationState() {
        int result = -9;
        LicenceInfo.State status = UiHelper.getLicenseStatus();
        switch (status) {
        
            case NotActivated:
                result = -7;
                break;
                
            case Expired :
                result = -8;
                break;
                
            default : 
                break;
        }
        return result;
    }
    
    /**
     * Forwards only changes to parental-control enablement, category settings or category control
     * as a category refresh; other keys are ignored.
     */
    class ParentalControlSettingsChangedListener implements ValueCallback {
        
        private WebReputationManager owner = WebReputationManager.this;

        private ParentalControlSettingsChangedListener() {}

        @Override
        public final void onValue(Object object) {
            ParentalControlSettings.Key parentalControlKey = (ParentalControlSettings.Key) object;
            if (parentalControlKey == ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED 
                    || parentalControlKey == ParentalControlSettings.Key.CATEGORY_SETTINGS 
                    || parentalControlKey == ParentalControlSettings.Key.CATEGORY_CONTROL_ENABLED) {
                owner.handler.sendEmptyMessage(categoriesMessage);
            }
        }
    }
    
    /**
     * A single instance, so the removeListener in stopMessage removes the same object that
     * registerMessage added.
     */
    private final ParentalControlSettingsChangedListener parentalSettingsListener = new ParentalControlSettingsChangedListener();
    
}
