package com.telteno.ms.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.ProtectionManager;
import app.core.SecureStore;
import app.core.SettingsPersistenceTest;
import app.core.SettingKey;
import app.core.ValueCallback;

// Pending: needs MobileSecurityApplication (and with it ApplicationSettings, ParentalControlSettings,
// AppControlManager) in the build.
@RunWith(RobolectricTestRunner.class)
public class AppSettingsPersistenceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appSettingsPersistAndListenersHearTheirKey() throws Exception {
        // On a fresh install the app's start runs on its own threads: let them finish first.
        SettingsPersistenceTest.waitForStart();
        final List<Object> heard = new ArrayList<>();
        ApplicationSettings settings = ApplicationSettings.loadCache();
        settings.addListener(new ValueCallback() {
            @Override
            public void onValue(Object key) {
                heard.add(key);
            }
        });
        settings.setInfectionStatus(true);
        ParentalControlSettings.getInstance().setParentalControlEnabled(true);
        ProtectionManager.getInstance().getFeatureStore().setBoolSetting(SettingKey.BLOCK_NEW_APPS, false);

        assertTrue(new SecureStore<ApplicationSettings.Key>(context, "1a363135-3b50-43d7-af8a-0b2ded4e6cb9")
                .getBoolean(ApplicationSettings.Key.INFECTION_STATUS));
        assertTrue(new SecureStore<ParentalControlSettings.Key>(context, "7ae370e7-31f1-40cf-9a17-d70c92243ef9")
                .getBoolean(ParentalControlSettings.Key.PARENTAL_CONTROL_ENABLED));
        assertEquals(Boolean.FALSE, new SecureStore<SettingKey>(context, "42c9cb94-d5a8-49a6-82a1-2c158122edbc")
                .getBoolean(SettingKey.BLOCK_NEW_APPS));
        assertEquals(ApplicationSettings.Key.INFECTION_STATUS, heard.get(0));
    }
}
