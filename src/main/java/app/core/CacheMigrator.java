/*
 * A class of static helpers that cannot be instantiated. The database helpers move rows between
 * tables through SqlUtils.copyRows, encrypting chosen columns with an AesCipher on the way.
 * filterArgs then rewrites query arguments so they match those stored encrypted values, which
 * works only because the same input encrypts to the same output. The other helpers stand alone:
 * they hide API-level differences in locales, background restriction and StateListDrawable members
 * reached by reflection, extract a zip entry, and format certificate digests.
 */
package app.core;

import android.app.ActivityManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.http.SslCertificate;
import android.os.Build;
import android.text.SpannableStringBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers of the scan databases (moving rows of old tables, encrypted selection arguments) and
 * small platform helpers: memory and background state, locale, drawables, zip entries and
 * certificate fingerprints.
 */
public final class CacheMigrator {

    /** The column compared with a "?" that ends the text before it, e.g. "c1 = " or "path LIKE ". */
    private static final Pattern ARG_COLUMN = Pattern.compile(
            "([A-Za-z_][A-Za-z0-9_]*)\\s*(?:=|==|!=|<>|<=|>=|<|>|\\s(?:LIKE|GLOB|IS(?:\\s+NOT)?))\\s*$",
            Pattern.CASE_INSENSITIVE);

    private CacheMigrator() {
    }

    /**
     * Copies the rows of table from into table to, renaming the columns by columnMap (old name to
     * new name; columns not in the map are left out). Values of the new columns in
     * encryptedColumns are encrypted with cipher on the way.
     */
    public static void migrateTable(SQLiteDatabase db, String from, String to, Map<String, String> columnMap,
                                    AesCipher cipher, Set<String> encryptedColumns) {
        // The method reference makes the cipher's encrypt the value transform; with a null cipher,
        // no transform is passed on.
        SqlUtils.copyRows(db, from, to, columnMap, cipher != null ? cipher::encrypt : null, encryptedColumns);
    }

    /**
     * The selection arguments to use with a table whose encryptedColumns are stored encrypted:
     * an argument compared with such a column (e.g. "c3 = ?") is encrypted, so that it matches
     * the stored value; the others are kept. Arguments are matched to the "?" of the selection
     * in order.
     */
    public static String[] filterArgs(AesCipher cipher, Set<String> encryptedColumns, String selection, String[] args) {
        // Answers the caller's own array, not a copy, when no argument can need encrypting; cipher
        // is used only for an argument whose column is in encryptedColumns.
        if (args == null || selection == null || encryptedColumns == null || encryptedColumns.isEmpty()) {
            return args;
        }
        // Working on a clone leaves the caller's array untouched.
        String[] result = args.clone();
        int argIndex = 0;
        int start = 0;
        int mark;
        // Pairs the n-th '?' with args[n], left to right; extra marks or extra arguments are
        // ignored. Example: for "c1 = ? AND c3 = ?" with c3 encrypted, the first prefix ends in
        // "c1 = " and its argument is kept, while the second ends in "c3 = " and args[1] is
        // encrypted.
        while ((mark = selection.indexOf('?', start)) >= 0 && argIndex < result.length) {
            // Only the text before this mark is matched, and the pattern is anchored at its end,
            // so the column found is the one compared directly with this mark.
            Matcher matcher = ARG_COLUMN.matcher(selection.substring(0, mark));
            // Null arguments stay null instead of being encrypted.
            if (matcher.find() && encryptedColumns.contains(matcher.group(1)) && result[argIndex] != null) {
                result[argIndex] = cipher.encrypt(result[argIndex]);
            }
            argIndex++;
            // The next search starts after this mark, so each mark is paired with one argument
            // only.
            start = mark + 1;
        }
        return result;
    }

    /** Extracts the zip entry entryName of the file zipPath to destPath. */
    public static void unzipEntry(String zipPath, String entryName, String destPath) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            ZipEntry entry = zip.getEntry(entryName);
            // A missing entry fails before destPath is opened, so no empty file is left behind.
            if (entry == null) {
                throw new IOException("No entry " + entryName + " in " + zipPath);
            }
            File dest = new File(destPath);
            File parent = dest.getParentFile();
            // Missing parent folders are created; a failed mkdirs ends in IOException before
            // anything is written.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            InputStream in = zip.getInputStream(entry);
            // Any existing file at destPath is overwritten.
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Both streams are closed in finally, so they are released even when the copy
                // fails.
                out.close();
                in.close();
            }
        } finally {
            zip.close();
        }
    }

    public static boolean isLowRamDevice(ActivityManager am) {
        return am.isLowRamDevice();
    }

    /** True when the user restricted the app's background work (Android 9 and later). */
    public static boolean isBackgroundRestricted(ActivityManager am) {
        // The version check runs first, so isBackgroundRestricted, added in API 28, is never
        // called on older devices; those report false.
        return Build.VERSION.SDK_INT >= 28 && am.isBackgroundRestricted();
    }

    /** The language of the app's configuration as a BCP 47 tag, e.g. "en-US". */
    public static String getLanguageTag(Context context) {
        return currentLocale(context).toLanguageTag();
    }

    /** The language code of the app's configuration, e.g. "en". */
    public static String getLanguageCode(Context context) {
        return currentLocale(context).getLanguage();
    }

    /** The locale of the app's configuration, e.g. "en_US". */
    public static String getLocale(Context context) {
        return currentLocale(context).toString();
    }

    private static Locale currentLocale(Context context) {
        // From API 24 the configuration holds a locale list, and its first entry is the primary
        // locale; older versions have only the single locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    /** Appends text as a line of its own. */
    public static void appendLine(SpannableStringBuilder sb, String text) {
        // The first line gets no leading newline: appending "a" and then "b" gives "a\nb".
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(text);
    }

    /**
     * StateListDrawable.findStateDrawableIndex, public only from API 29; older versions have it as
     * the hidden getStateDrawableIndex. -1 when no state matches.
     */
    public static int findStateIndexCompat(StateListDrawable drawable, int[] states) {
        try {
            // Reflection is used on every version, and only the method name depends on the API
            // level; any failure, a missing method included, answers -1.
            Method method = StateListDrawable.class.getMethod(
                    Build.VERSION.SDK_INT >= 29 ? "findStateDrawableIndex" : "getStateDrawableIndex", int[].class);
            return (Integer) method.invoke(drawable, (Object) states);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * StateListDrawable.getStateDrawable, public only from API 29; older versions have it hidden.
     * Null for an index below 0.
     */
    public static Drawable getStateDrawableCompat(StateListDrawable drawable, int index) {
        if (index < 0) {
            return null;
        }
        try {
            // The same name is looked up on every version; any exception from lookup or invocation
            // gives null.
            Method method = StateListDrawable.class.getMethod("getStateDrawable", int.class);
            return (Drawable) method.invoke(drawable, index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The fingerprint of the certificate with the digest algorithm ("SHA256", "SHA1"), as
     * upper-case hex bytes joined by ':'.
     */
    public static String computeFingerprint(SslCertificate certificate, X509Certificate x509, String algorithm)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        // Turns names such as "SHA256" into the "SHA-256" form that MessageDigest takes; others,
        // such as "SHA-256" or "MD5", pass through unchanged.
        String name = algorithm.matches("SHA\\d+") ? "SHA-" + algorithm.substring(3) : algorithm;
        // The digest is taken over the encoded form of x509.
        byte[] digest = MessageDigest.getInstance(name).digest(x509.getEncoded());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // Masking with 0xff keeps a negative byte in the range 0 to 255, so byte -1 prints as
            // "FF". A SHA-256 digest gives 32 pairs plus 31 colons, 95 characters in all.
            sb.append(String.format(Locale.US, "%02X", digest[i] & 0xff));
        }
        return sb.toString();
    }
}
