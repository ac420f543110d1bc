/*
 * Checks how LicenseManager derives its effective ServiceState and its LicenceInfo status from
 * what FsmsUpdateInformation stores. The licence helper builds the key/value table that
 * storeInfoXml accepts. Each store changes what getEffectiveState and buildStatusInfo read next,
 * so the assertions depend on the order of the calls within the one test. The stored state is also
 * read straight from the app's SQLite file, to see what form it takes there.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence state is read back from the stored licence data, which the update server's
 * information xml gives (UpdateManager stores it through FsmsUpdateInformation.storeInfoXml).
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceStateTest {

    /**
     * Milliseconds in one day, used to set the expiry relative to the current time.
     */
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Puts the state in as its enum ordinal in decimal and the expiry as dd.MM.yyyy text in the US
     * locale; the time of day is dropped, so an expiry 100 days ahead stays in the future at any
     * hour of the run.
     */
    public static Hashtable<String, String> licence(ServiceState state, long expiresAt) {
        Hashtable<String, String> response = new Hashtable<String, String>();
        response.put("avupdate_product_license_information_state", Integer.toString(state.ordinal()));
        response.put("avupdate_product_license_information_expirationdate",
                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(expiresAt)));
        return response;
    }

    @Test
    public void storedLicenceDataGivesTheServiceState() {
        FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(context);
        LicenseManager manager = LicenseManager.getInstance();

        // nothing stored: not activated, nothing passes
        assertEquals(ServiceState.Undefined, manager.getEffectiveState());
        assertEquals(LicenceInfo.State.NotActivated, manager.buildStatusInfo().state);

        assertTrue(info.storeInfoXml(licence(ServiceState.Valid, System.currentTimeMillis() + 100 * DAY)));
        // The stored expiry takes part as well as the stored state: the next two stores show that
        // a past or missing date turns Valid or Subscribed into Expired.
        assertEquals(ServiceState.Valid, manager.getEffectiveState());
        assertEquals(LicenceInfo.State.Valid, manager.buildStatusInfo().state);
        // the stored state is scrambled, not the plain ordinal
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("FsmsUpdateInformation.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // The row keyed "0" is the one this test reads; its column 1 is compared with the state
        // that was passed in.
        Cursor row = db.query("infoxml", null, "info_xml_keys=?", new String[] { "0" }, null, null, null);
        assertTrue(row.moveToFirst());
        // Column 1 differs from the ordinal's decimal text, so the state is not kept in the form
        // licence() gave it.
        assertFalse(Integer.toString(ServiceState.Valid.ordinal()).equals(row.getString(1)));
        row.close();
        db.close();

        // Two days back keeps the date-only expiry before today at any hour of the run; the stored
        // state still says Valid, yet the effective state is Expired.
        assertTrue(info.storeInfoXml(licence(ServiceState.Valid, System.currentTimeMillis() - 2 * DAY)));
        assertEquals(ServiceState.Expired, manager.getEffectiveState());
        assertEquals(LicenceInfo.State.Expired, manager.buildStatusInfo().state);

        // a state without an expiry date does not pass either
        Hashtable<String, String> noDate = new Hashtable<String, String>();
        noDate.put("avupdate_product_license_information_state", Integer.toString(ServiceState.Subscribed.ordinal()));
        assertTrue(info.storeInfoXml(noDate));
        // Subscribed with no date is not kept as stored but is reported as Expired.
        assertEquals(ServiceState.Expired, manager.getEffectiveState());
    }
}
