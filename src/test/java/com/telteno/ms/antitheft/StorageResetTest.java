/*
 * Checks that a command file on mounted storage is acted on only when it carries a valid
 * signature. Each test stores a licence key through FsmsUpdateInformation and enables the mount
 * receiver through AntiTheftController. It then writes fsreset.txt into a folder under the cache
 * directory, hands a MEDIA_MOUNTED intent for that folder to OnSdCardMountedReceiver and drains
 * the main looper. The Robolectric started-service queue shows whether the command ran, and the
 * file must be gone in both cases.
 */
package com.telteno.ms.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.telteno.antitheft.receiver.OnSdCardMountedReceiver;
import com.telteno.ms.settings.FsmsUpdateInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import app.core.AntiTheftController;
import app.core.Base642;

/**
 * A signed command in fsreset.txt on storage that is mounted is run, and the file is
 * deleted; a file with a wrong HMAC is deleted too but runs nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageResetTest {

    @Test
    public void signedFileRunsItsCommandAndIsDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stores RemoteLockTest.KEY as the licence key, the key the signed test expects to go with
        // RemoteLockTest.sign.
        storeLicenceKey(app);
        // Without this, the enabled-state assertion in mounted fails before the intent is ever
        // handed over.
        AntiTheftController.getInstance().setSdCardReceiverEnabled(true);
        // The command names the locate action and the admin id "admin42", and RemoteLockTest.sign
        // appends its signature; the assertions below expect both parts to come back out of the
        // started intent.
        File mount = writeResetFile(app, RemoteLockTest.sign("LOCA#admin42#"));

        mounted(app, mount);

        // getNextStartedService pops the oldest queued start, so the locate service must be the
        // first one started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.telteno.ms.remote.at.LOCATE", started.getAction());
        assertEquals("admin42", started.getStringExtra("extra.at.admin.id"));
        assertFalse(new File(mount, "fsreset.txt").exists());
    }

    @Test
    public void wrongHmacRunsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        storeLicenceKey(app);
        AntiTheftController.getInstance().setSdCardReceiverEnabled(true);
        // The same command, but the appended Base642 tag is not the one RemoteLockTest.sign
        // produces for it.
        File mount = writeResetFile(app, "LOCA#admin42#" + Base642.encode(new byte[32]));

        mounted(app, mount);

        // Null means the queue holds no started service at all, so nothing ran for the bad tag.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(new File(mount, "fsreset.txt").exists());
    }

    /**
     * The system delivers MEDIA_MOUNTED to the receiver once anti-theft has enabled it (Robolectric
     * does not deliver to a manifest receiver enabled at run time, so it is handed over here).
     */
    private static void mounted(Application app, File mount) {
        ComponentName receiver = new ComponentName(app, OnSdCardMountedReceiver.class);
        // Guards the precondition: the receiver must have been enabled by AntiTheftController
        // before the intent is delivered by hand.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
        new OnSdCardMountedReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mount)));
        // Runs anything the receiver left queued on the main looper, so the caller's assertions
        // see the finished work.
        ShadowLooper.idleMainLooper();
    }

    private static void storeLicenceKey(Application app) {
        Hashtable<String, String> info = new Hashtable<>();
        // The keys are the ones storeInfoXml is given here; only the licence key carries a value
        // the tests depend on.
        info.put("avupdate_product_license_information_key", RemoteLockTest.KEY);
        info.put("avupdate_services_anti-theft_response_label", "portal");
        FsmsUpdateInformation.getInstance(app).storeInfoXml(info);
    }

    private static File writeResetFile(Application app, String command) throws Exception {
        // The folder stands in as the mounted volume, and the intent's data URI points at it;
        // mkdirs does nothing if it already exists.
        File mount = new File(app.getCacheDir(), "mnt");
        mount.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(mount, "fsreset.txt"))) {
            // getBytes uses the default charset, which makes no difference for this plain ASCII
            // command.
            out.write(command.getBytes());
        }
        return mount;
    }
}
