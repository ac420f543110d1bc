/*
 * Checks where the app's settings land in storage and how an old settings database is carried
 * over. The first test writes one value through each of three settings owners. It reads each back
 * through a SecureStore opened under that store's own name, then checks that the
 * ApplicationSettings listener heard the key first. The second test builds an old FsmsSettings.db
 * by hand and clears the cached ApplicationSettings singleton as a new process would. It then
 * expects loadCache to carry the stored value over and to remove the old file.
 */
package com.telteno.ms.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.core.ProtectionManager;
import app.core.SecureStore;
import app.core.SettingsPersistenceTest;
import app.core.SettingKey;
import app.core.ValueCallback;

// Pending: needs MobileSecurityApplication (and with it ApplicationSettings, ParentalControlSettings,
// AppControlManager) in the build.
@RunWith(RobolectricTestRunner.class)
public class AppSettingsPersistenceTest {

    /**
     * The Robolectric application, created fresh for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appSettingsPersistAndListenersHearTheirKey() throws Exception {
        // On a fresh install the app's start runs on its own threads: let them finish first.
        SettingsPersistenceTest.waitForStart();
        // Collects keys in the order the listener is called; only the first element is asserted.
        final List<Object> heard = new ArrayList<>();
        ApplicationSettings settings = ApplicationSettings.loadCache();
        settings.addListener(new ValueCallback() {
            @Override
            public void onValue(Object key) {
                heard.add(key);
            }
        });
        // Only this write goes through ApplicationSettings, so INFECTION_STATUS is expected as the
        // first heard key.
        settings.setInfectionStatus(true);
        ParentalControlSettings.getInstance().setParentalControlEnabled(true);
        ProtectionManager.getInstance().getFeatureStore().setBoolSetting(SettingKey.BLOCK_NEW_APPS, false);

        // A new SecureStore on the same store name reads what the settings object wrote, showing
        // the value reached storage and not only the in-memory cache.
        assertTrue(new SecureStore<ApplicationSettings.Key>(context, "1a363135-3b50-43d7-af8a-0b2ded4e6cb9")
                .getBoolean(ApplicationSettings.Key.INFECTION_STATUS));
        assertTrue(new SecureStore<ParentalControlSettings.Key>(context, "7ae370e7-31f1-40cf-9a17-d70c92243ef9")
                .getBoolean(ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED));
        assertEquals(Boolean.FALSE, new SecureStore<SettingKey>(context, "42c9cb94-d5a8-49a6-82a1-2c158122edbc")
                .getBoolean(SettingKey.BLOCK_NEW_APPS));
        assertEquals(ApplicationSettings.Key.INFECTION_STATUS, heard.get(0));
    }

    /**
     * An update from a version that kept its settings in FsmsSettings.db (here 16500000, whose
     * table holds column codes): the settings' first load on the next start migrates the old
     * table, so the accepted licence survives and the old database is gone.
     */
    @Test
    public void legacySettingsDatabaseIsMigratedOnTheNextStart() throws Exception {
        SettingsPersistenceTest.waitForStart();
        // The single row (1, 1) is the old data the migration must carry over; the assertion below
        // reads it back as IS_INITIAL_EULA_ACCEPTED.
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("FsmsSettings.db"), null);
        legacy.execSQL("CREATE TABLE settings (c1 INTEGER PRIMARY KEY ASC, c4 INTEGER NOT NULL)");
        legacy.execSQL("INSERT INTO settings VALUES (1, 1)");
        legacy.setVersion(16500000);
        // Closed before the settings load, so the migration can open the file and then delete it.
        legacy.close();
        // The next process starts without the settings loaded.
        ReflectionHelpers.setStaticField(ApplicationSettings.class, "instance", null);

        assertTrue(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED));
        // databaseList names the app's database files, so its absence here means the file was
        // removed and not merely left unread.
        assertFalse(Arrays.asList(context.databaseList()).contains("FsmsSettings.db"));
    }
}
