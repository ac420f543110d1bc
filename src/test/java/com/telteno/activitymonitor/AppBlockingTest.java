/*
 * Installs a fake game package, blocks it always in the app-control rules of ProtectionManager's
 * feature store, and sets the security code. One path connects the accessibility service, the
 * interception service and ActivityControlService, then sends a window change for the game; while
 * the app is unlicensed, nothing may be started. The other paths open PasswordVerificationActivity
 * with the extras that mark a blocked app and drive its dialog fragments by tag. The right code
 * broadcasts success and switches the game to allowed, while three wrong codes broadcast failure
 * and keep the block. The helpers run pending fragment transactions and the main looper, so each
 * dialog and broadcast exists before it is read.
 */
package com.telteno.activitymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.ui.PasswordVerificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AppControlSettings;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.SettingKey;

/**
 * App X blocked. Unlicensed, the rule store reports the service as not running, so X coming to
 * the front is let through; the security-code gate itself (PasswordVerificationActivity, as
 * ActivityControlService starts it for X) lets X run with the right code and fails after wrong ones.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBlockingTest {

    private static final String GAME = "com.example.game";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppControlSettings rules;

    @Before
    public void blockGame() {
        // The shadow package manager knows only the packages given to it, so the game is installed
        // with a label; that label is the name the blocked message shows.
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(game);
        // The rules are set on ProtectionManager's own feature store, and the assertions read the
        // policy back from the same object.
        rules = ProtectionManager.getInstance().getFeatureStore();
        rules.setBoolSetting(SettingKey.APPLICATION_CONTROL_ENABLED, true);
        rules.setPolicy(GAME, AppControlSettings.AppPolicy.BlockAlways);
        // The code that enterCode must match for the gate to succeed; the wrong codes in the
        // failure test all differ from it.
        FSMSPasswordUtility.setPassword("7f3k9", null);
        // a device not signed in to family rules: the parent enters the code here
        ApplicationSettings.loadCache().putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, false);
    }

    @Test
    public void blockedAppComingToTheFrontIsLetThroughWithoutALicence() throws Exception {
        // The accessibility service is listed as enabled in secure settings before it is set up,
        // as it is once the user switches it on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, FsAccessibilityService.class).flattenToString());
        FsAccessibilityService accessibility = Robolectric.setupService(FsAccessibilityService.class);
        // the system connects the switched-on service
        Method connected = FsAccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(accessibility);
        // Any bindService aimed at the interception service's component gets this binder, so
        // ActivityControlService reaches it in-process.
        IBinder monitor = Robolectric.setupService(ActivityInterceptionService.class).onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ActivityInterceptionService.class), monitor);
        // The enable extra turns on application control; startCommand(0, 1) passes flags 0 and
        // start id 1.
        Intent start = new Intent(app, ActivityControlService.class)
                .putExtra("com.telteno.activitymonitor.extra.enableApplicationControlling", true);
        Robolectric.buildService(ActivityControlService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(GAME);
        event.setClassName(GAME + ".Main");
        accessibility.onAccessibilityEvent(event);
        // Runs main-looper work that falls due within the next 200 ms, so delayed reactions to the
        // event are covered.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        // Parental control is off and the rule store reports the service as not running, although
        // the policy is still BlockAlways; no activity was started, the gate included.
        assertFalse(ProtectionFeature.PARENTAL_CONTROL.isEnabled(app));
        assertFalse(rules.isServiceRunning(app));
        assertEquals(AppControlSettings.AppPolicy.BlockAlways, rules.getPolicy(GAME, GAME + ".Main"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void rightSecurityCodeLetsTheBlockedAppRun() {
        PasswordVerificationActivity gate = openGate();
        // The app-control confirm dialog shows the package's label, not its package name.
        assertEquals("Game is blocked.", textOf(gate, "pwdVerAct.confirm_dialog.app.control", R.id.application_blocked_message));

        // The action button leads from the confirm dialog to the code editor dialog that enterCode
        // fills in.
        click(gate, "pwdVerAct.confirm_dialog.app.control", R.id.button_action);
        enterCode(gate, "7f3k9");

        // Success both broadcasts the blocked package and rewrites the stored policy, so the game
        // stays allowed afterwards, not only for this one start.
        Intent result = lastBroadcast();
        assertEquals("telteno.CustomBroadcastIntent.password_verification_success", result.getAction());
        assertEquals(GAME, result.getStringExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED_PACKAGE_NAME"));
        assertEquals(AppControlSettings.AppPolicy.AllowAlways, rules.getPolicy(GAME, GAME + ".Main"));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void wrongSecurityCodesEndInTheFailBroadcast() {
        PasswordVerificationActivity gate = openGate();
        click(gate, "pwdVerAct.confirm_dialog.app.control", R.id.button_action);
        // After two wrong codes the gate is still open; the third ends it with the fail broadcast.
        enterCode(gate, "0000a");
        enterCode(gate, "0000b");
        assertFalse(gate.isFinishing());

        enterCode(gate, "0000c");

        assertEquals("telteno.CustomBroadcastIntent.password_verification_fail", lastBroadcast().getAction());
        assertTrue(gate.isFinishing());
        // Failing leaves the stored policy as blockGame set it.
        assertEquals(AppControlSettings.AppPolicy.BlockAlways, rules.getPolicy(GAME, GAME + ".Main"));
    }

    /** As ActivityControlService starts it for a blocked task of X. */
    private PasswordVerificationActivity openGate() {
        // The package name plus an activity name with a leading dot; getPolicy is later asked with
        // the full class name, GAME + ".Main".
        Intent intent = new Intent(app, PasswordVerificationActivity.class)
                .putExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME", GAME)
                .putExtra("com.telteno.activitymonitor.extra.BLOCKED_ACTIVITY_NAME", ".Main")
                .putExtra("com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED", true);
        PasswordVerificationActivity gate = Robolectric.buildActivity(PasswordVerificationActivity.class, intent).setup().get();
        // Idles so that the dialog the activity shows on start has been posted and can be found by
        // the helpers.
        ShadowLooper.idleMainLooper();
        return gate;
    }

    private void enterCode(PasswordVerificationActivity gate, String code) {
        DialogFragment dialog = dialog(gate, "pwdVerAct.editor_dialog");
        ((EditText) dialog.getView().findViewById(R.id.enter_password_input)).setText(code);
        click(gate, "pwdVerAct.editor_dialog", R.id.ok_btn);
    }

    private static DialogFragment dialog(PasswordVerificationActivity gate, String tag) {
        FragmentManager manager = gate.getSupportFragmentManager();
        // Pending transactions run first, because a dialog shown through a commit is added only
        // when they execute; without this, findFragmentByTag could return null.
        manager.executePendingTransactions();
        return (DialogFragment) manager.findFragmentByTag(tag);
    }

    private static String textOf(PasswordVerificationActivity gate, String tag, int id) {
        return ((TextView) dialog(gate, tag).getView().findViewById(id)).getText().toString();
    }

    private static void click(PasswordVerificationActivity gate, String tag, int id) {
        dialog(gate, tag).getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Intent lastBroadcast() {
        // Broadcasts are recorded in the order they were sent, so the last one is the gate's
        // latest result.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
