/*
 * Checks the program start on a fresh install. The test polls isInitialized up to 100 times, 50 ms
 * apart, idling the main looper each time, so it waits about 5 seconds at most for the initialize
 * thread. It then registers an init observer, which must report state 1 straight away. The licence
 * service state must still be Undefined, and no queued service start may target ProtectionService.
 */
package com.telteno.ms.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


/**
 * Program start: Robolectric creates MobileSecurityApplication from the manifest; its init
 * state reaches OK (1). A fresh install holds no licence, and the licence check stays in force: the
 * start leaves protection to the activation, so ProtectionService is not started yet.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void initStateEndsOkAndProtectionWaitsForTheLicence() throws Exception {
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        // On a fresh install initialize() runs on its own thread.
        for (int i = 0; i < 100 && !app.isInitialized(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // A one-element array lets the anonymous observer write the state; it stays 0 if the
        // observer is never called.
        final int[] state = {0};
        app.addInitObserver(new MobileSecurityApplication.IApplicationInitObserver() {
            @Override
            public void onInitStateChanged(int initState, Object lock) {
                state[0] = initState;
            }
        });
        // Passes only if addInitObserver calls the new observer during registration with the
        // current state, since nothing else runs in between.
        assertEquals(1, state[0]);
        assertEquals(ServiceState.Undefined, FsmsUpdateInformation.getInstance(app).getServiceState());

        // Drains the whole started-service queue, checking each start's component, and stops when
        // getNextStartedService returns null.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            assertNotEquals(ProtectionService.class.getName(), started.getComponent().getClassName());
        }
    }
}
