package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.telteno.standin.PushRegistrarStandIn;

// Registration at the push registrar as PushService makes it. PushRegistrar's Apache client takes
// no proxy setting, so the registrar stand-in is handed to it by its address.
@RunWith(RobolectricTestRunner.class)
public class PushRegistrarTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PushRegistrarStandIn registrar;

    @Before
    public void startServer() throws Exception {
        registrar = new PushRegistrarStandIn();
    }

    @After
    public void stopServer() {
        registrar.stop();
    }

    private String register(PushRegistrar pushRegistrar, String token) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Object> result = new AtomicReference<>();
        pushRegistrar.registerDevice(token, new ResultCallback2<String>() {
            @Override
            public void onSuccess(String pnsId) {
                result.set(pnsId);
                done.countDown();
            }

            @Override
            public void onFailure(Throwable th) {
                result.set(th);
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(String.valueOf(result.get()), result.get() instanceof String);
        return (String) result.get();
    }

    @Test
    public void registrationReturnsThePushClientIdAndKeepsTheToken() throws Exception {
        PushRegistrar pushRegistrar = new PushRegistrar(context, registrar.url() + "/api/pns/client/register/v1/00000", "safe");

        String pnsId = register(pushRegistrar, "token-1");

        assertNotNull(pnsId);
        assertEquals(pnsId, registrar.registrations.get("token-1"));
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "FSPushSdkPrefs", 0);
        assertEquals("token-1", prefs.getString("deviceToken", ""));
    }

    @Test
    public void aNewTokenReplacesTheOldRegistrationUnderTheSameId() throws Exception {
        PushRegistrar pushRegistrar = new PushRegistrar(context, registrar.url() + "/api/pns/client/register/v1/00000", "safe");
        String first = register(pushRegistrar, "token-1");

        String second = register(pushRegistrar, "token-2");

        assertEquals(first, second);
        assertEquals(1, registrar.registrations.size());
        assertEquals(first, registrar.registrations.get("token-2"));
    }
}
