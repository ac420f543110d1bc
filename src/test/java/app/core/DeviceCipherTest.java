/*
 * Runs DeviceCipher under Robolectric against an in-memory SQLite database. A value encrypted once
 * is inserted, then found by a WHERE clause built from a second encryption of the same text, which
 * works only if encryption is deterministic. The stored text must not show the plain value and
 * must decrypt back, and a round trip of raw bytes is checked as well.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceCipherTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Encrypted columns are looked up with WHERE: equal text must give equal cipher text. */
    @Test
    public void encryptedValueIsFoundByWhereClauseAndReadsBack() throws Exception {
        CipherService cipher = DeviceCipher.getInstance(context);
        // create(null) opens an in-memory database that exists only until it is closed.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE apps (c0 TEXT)");
        ContentValues values = new ContentValues();
        values.put("c0", cipher.encryptText("com.example.game"));
        db.insert("apps", null, values);

        Cursor cursor = db.query("apps", new String[] { "c0" }, "c0=?",
                new String[] { DeviceCipher.getInstance(context).encryptText("com.example.game") }, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        String stored = cursor.getString(0);
        cursor.close();
        // The stored cipher text must not contain any recognisable part of the plain package name.
        assertFalse(stored.contains("example"));
        assertEquals("com.example.game", cipher.decryptText(stored));

        // Raw bytes go through encrypt and decrypt, separately from the text methods checked
        // above.
        byte[] json = "{\"1\":\"on\"}".getBytes("UTF-8");
        assertArrayEquals(json, cipher.decrypt(cipher.encrypt(json)));
    }
}
