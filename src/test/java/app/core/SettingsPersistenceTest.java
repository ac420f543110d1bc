/*
 * Checks the persistence rules of SecureStore, using the app-control file and SettingKey keys.
 * Values and editable flags survive in a new store opened on the same file, and listeners hear
 * each key that changes. Batch edits hold back both the write and the notification until
 * flushPending, and cancelBatchEdit drops them. clearAll empties every store. Each test first
 * waits for the app's own start-up, which writes the same file, so that no later write from it
 * undoes what the test put there.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// The rules of the store that ApplicationSettings, ParentalControlSettings and the app-control
// settings extend, driven here with the app-control keys.
@RunWith(RobolectricTestRunner.class)
public class SettingsPersistenceTest {

    /**
     * Name of the app-control settings file; a store opened later under this name reads what an
     * earlier one wrote.
     */
    private static final String FILE = "42c9cb94-d5a8-49a6-82a1-2c158122edbc";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The start's reload of the app-control settings rewrites this file from its own copy.
     */
    @Before
    public void startIsOver() throws InterruptedException {
        waitForStart();
    }

    @Test
    public void valueSurvivesNewStoreAndListenerHearsItsKey() {
        Map<SettingKey, Object> defaults = new HashMap<>();
        defaults.put(SettingKey.AD_HOC_TIME, 0);
        // The defaults map gives getInt its value for a key that was never written, 0 here.
        SecureStore<SettingKey> store = new SecureStore<>(context, FILE, defaults);
        final List<Object> heard = new ArrayList<>();
        store.addListener(new ValueCallback() {
            @Override
            public void onValue(Object key) {
                heard.add(key);
            }
        });
        assertEquals(0, store.getInt(SettingKey.AD_HOC_TIME));

        store.putInt(SettingKey.AD_HOC_TIME, 45);
        store.putBoolean(SettingKey.BLOCK_NEW_APPS, true);
        // Setting editable to true on a new key returns false and setting it to false returns
        // true, so the return tells whether the flag changed; keys start out editable.
        assertFalse(store.setEditable(SettingKey.BLOCK_NEW_APPS, true));
        assertTrue(store.setEditable(SettingKey.BLOCK_NEW_APPS, false));

        SecureStore<SettingKey> reopened = new SecureStore<>(context, FILE, defaults);
        assertEquals(45, reopened.getInt(SettingKey.AD_HOC_TIME));
        assertTrue(reopened.getBoolean(SettingKey.BLOCK_NEW_APPS));
        assertFalse(reopened.isEditable(SettingKey.BLOCK_NEW_APPS));
        assertTrue(reopened.isEditable(SettingKey.AD_HOC_TIME));
        // Only the two put calls notified listeners; the setEditable calls added nothing to heard.
        assertEquals(2, heard.size());
        assertEquals(SettingKey.AD_HOC_TIME, heard.get(0));
        assertEquals(SettingKey.BLOCK_NEW_APPS, heard.get(1));
    }

    @Test
    public void batchWritesAndNotifiesOnceAtItsEndAndCancelDropsIt() {
        SecureStore<SettingKey> store = new SecureStore<>(context, FILE);
        final List<Object> heard = new ArrayList<>();
        store.addListener(new ValueCallback() {
            @Override
            public void onValue(Object key) {
                heard.add(key);
            }
        });

        store.beginBatchEdit();
        store.putInt(SettingKey.AD_HOC_TIME, 10);
        store.putInt(SettingKey.AD_HOC_TIME, 20);
        // A second store on the same file still reads 0 during the batch, so nothing is written
        // before the flush; the two puts then end in one write of 20 and a single notification.
        assertEquals(0, new SecureStore<SettingKey>(context, FILE).getInt(SettingKey.AD_HOC_TIME));
        assertTrue(heard.isEmpty());
        store.flushPending();
        assertEquals(20, new SecureStore<SettingKey>(context, FILE).getInt(SettingKey.AD_HOC_TIME));
        assertEquals(1, heard.size());

        store.beginBatchEdit();
        store.putInt(SettingKey.AD_HOC_TIME, 30);
        // Cancelling drops the pending 30, so the store keeps the flushed 20 and no listener is
        // called.
        store.cancelBatchEdit();
        assertEquals(20, store.getInt(SettingKey.AD_HOC_TIME));
        assertEquals(1, heard.size());
    }

    @Test
    public void clearAllRemovesEveryStore() {
        new SecureStore<SettingKey>(context, FILE).putInt(SettingKey.AD_HOC_TIME, 5);
        // clearAll takes only the context; a store opened afterwards falls back to 0, so the 5
        // written before is gone.
        SecureStore.clearAll(context);
        assertEquals(0, new SecureStore<SettingKey>(context, FILE).getInt(SettingKey.AD_HOC_TIME));
    }

    /**
     * Waits until the program's start is over, so that none of it overwrites what a test writes
     * next: the start-up thread has run to its last step (the locale receiver), and the infection
     * monitor that it created has made its first count on its own thread.
     */
    public static void waitForStart() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper between
        // tries so start-up steps posted there can finish; it carries on without failing if the
        // receiver never appears.
        for (int i = 0; i < 200 && !shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_LOCALE_CHANGED)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // idle() runs the messages already queued on the monitor's own looper, its first count
        // among them, before the test continues.
        shadowOf(ProtectionManager.getInstance().infectionMonitor.handler.getLooper()).idle();
    }
}
