package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import com.telteno.fcm.PushMessageDeliveryTest;
import com.telteno.ms.activation.ActivationTest;
import com.telteno.ms.push.PushService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.standin.PushRegistrarStandIn;
import com.telteno.standin.StandInProxy;

// Registration at the push registrar as FcmRegistrationIntentService hands a token to PushService;
// the registrar stand-in is reached at the app's own address through the device's proxy setting.
@RunWith(RobolectricTestRunner.class)
public class PushRegistrarTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ApplicationSettings settings = ApplicationSettings.loadCache();
    private PushRegistrarStandIn registrar;
    private StandInProxy proxy;

    @Before
    public void startServers() throws Exception {
        registrar = new PushRegistrarStandIn();
        proxy = new StandInProxy().route("registrar.push.example/api/pns/client/register/v1/t1/", registrar);
        settings.putString(ApplicationSettings.Key.TENANT_ID, "t1");
        // Set before register() runs, because the work is handled at once when it is called.
        settings.putBoolean(ApplicationSettings.Key.IS_TENANT_ID_PROVISIONING_NEEDED, false);
    }

    @After
    public void stopServers() throws Exception {
        proxy.stop();
        registrar.stop();
    }

    private void register(String token) {
        Intent work = new Intent(app, PushService.class).setAction("register").putExtra("client_id", token);
        // Builds the service through Robolectric and calls onHandleWork directly with the same
        // intent, on the test thread.
        Robolectric.buildService(PushService.class, work).create().get().onHandleWork(work);
    }

    @Test
    public void theRegistrarsClientIdIsStoredAndPushMessagesThenShow() throws Exception {
        // the notification channels that a started app has made
        NotificationHelper.createNotificationChannels(app, false);
        register("token-1");
        // the push receiver is registered once the client id is stored
        ActivationTest.waitFor(() -> shadowOf(app).hasReceiverForIntent(new Intent("98dfjkhf a97")));

        // The registrar maps each token it received to the client id it issued, and that id must
        // equal the PUSH_CLIENT_ID that PushService stored; a one-entry map also shows that only
        // one registration arrived.
        assertEquals(Collections.singletonMap("token-1", settings.getString(ApplicationSettings.Key.PUSH_CLIENT_ID)), registrar.registrations);
        // The from extra must equal the configured sender id string. The type and title extras
        // drive the notification, whose title is read back from the first notification posted.
        PushMessageDeliveryTest.deliver(new Intent().putExtra("from", app.getString(com.telteno.ms.R.string.fcm_sender_id))
                .putExtra("pns_message_type_id", "promo")
                .putExtra("pns_message_title", "Protect your family"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Protect your family", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void aNewTokenReplacesTheOldRegistrationUnderTheSameId() throws Exception {
        register("token-1");
        // the registrar's token is kept before the answer is handed on
        ActivationTest.waitFor(() -> "token-1".equals(app.getSharedPreferences(app.getPackageName() + "FSPushSdkPrefs", 0).getString("deviceToken", "")));
        // The client id the registrar issued for the first token, kept to compare after
        // re-registering.
        String first = registrar.registrations.get("token-1");

        register("token-2");
        ActivationTest.waitFor(() -> registrar.registrations.containsKey("token-2"));

        // Only token-2 remains and it maps to the same client id, so the old token's entry was
        // replaced rather than added to.
        assertEquals(Collections.singletonMap("token-2", first), registrar.registrations);
    }
}
