/*
 * Keeps a shared cache of SSL socket factories and parses comma-separated MAC address range rules.
 * getSslFactory delegates to getCachedSslFactory, which returns a cached factory or has
 * buildSslFactory create and cache one; all three are static synchronized, so they hold the class
 * lock around the static cache. parseMac turns one address into six byte values and compareMac
 * orders two such arrays.
 */
package app.core;

import android.os.Build;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

public final class MacFilter
{
    /**
     * Created lazily by buildSslFactory and touched only inside the synchronized static methods.
     */
    private static volatile List<CachedSslFactory> factoryCache;
    /**
     * Validated "start~end" rules in input order; stays null when the no-argument constructor is
     * used.
     */
    public ArrayList<String> filterRules;

    public MacFilter() {
    }

    private static synchronized SSLSocketFactory getCachedSslFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        if (MacFilter.factoryCache != null) {
            final Iterator<CachedSslFactory> iterator = MacFilter.factoryCache.iterator();
            while (iterator.hasNext()) {
                CachedSslFactory cached = iterator.next();
                // Reuse the first cached factory that has not been invalidated
                if (Arrays.equals((Object[])null, (Object[])null) && !cached.invalidated) {
                    return cached.factory;
                }
            }
        }
        return buildSslFactory();
    }
    
    private static synchronized SSLSocketFactory buildSslFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        final PinnedSocketFactory factory = PinnedSocketFactory.create();
        if (Build.VERSION.SDK_INT < 21) {
            // Copied into a LinkedList because the fixed-size list from Arrays.asList rejects
            // remove; on API levels below 21 any entry equal to "CBC" is dropped before the suites
            // are set on the factory.
            final LinkedList<String> cipherSuites = new LinkedList<String>(Arrays.asList(PinnedSocketFactory.defaultCipherSuites()));
            cipherSuites.remove("CBC");
            factory.cipherSuites = cipherSuites.toArray(new String[0]);
        }
        if (MacFilter.factoryCache == null) {
            MacFilter.factoryCache = new ArrayList<>();
        }
        MacFilter.factoryCache.add(new CachedSslFactory(factory));
        return factory;
    }
    
    public static synchronized SSLSocketFactory getSslFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        return getCachedSslFactory();
    }
    
    /**
     * Each comma-separated rule must be exactly 35 characters, two 17-character addresses joined
     * by "~", such as "00:11:22:33:44:00~00:11:22:33:44:FF"; the first bad rule throws
     * IllegalArgumentException. A space after a comma makes the rule fail the length check.
     */
    public MacFilter(final String value) {
        this.filterRules = new ArrayList<String>();
        for (final String s : value.split(",")) {
            if (s.length() != "00:00:00:00:00:00".length() + 1 + "00:00:00:00:00:00".length()) {
                throw new IllegalArgumentException("Invalid MAC filter rule format: " + s);
            }
            final String[] split2 = s.split("~");
            if (split2.length != 2) {
                throw new IllegalArgumentException("Invalid Mac range string format: " + s);
            }
            // The pattern allows six hex pairs with an optional '-', ':' or '.' between
            // neighbours, and mixed separators pass; at 17 characters every gap must hold a
            // separator.
            if (split2[0].length() != "00:00:00:00:00:00".length() || split2[1].length() != "00:00:00:00:00:00".length() || !split2[0].matches("([\\da-fA-F]{2}[-:\\." + "]{" + 0 + "," + 1 + "}){" + 5 + "}[\\da-fA-F]{2}") || !split2[1].matches("([\\da-fA-F]{2}[-:\\." + "]{" + 0 + "," + 1 + "}){" + 5 + "}[\\da-fA-F]{2}")) {
                throw new IllegalArgumentException("Invalid Mac string format: " + s);
            }
            this.filterRules.add(s);
        }
    }
    
    // True when the first address is not greater than the second, byte by byte
    public static boolean compareMac(final int[] array, final int[] array2) {
        // Both arrays need at least six entries. Example: [0,1,2,3,4,5] against [0,1,2,3,4,6] is
        // decided at index 5 and returns true; equal arrays run the loop out and also return true.
        for (int i = 0; i < 6; ++i) {
            if (array[i] < array2[i]) {
                return true;
            }
            if (array[i] > array2[i]) {
                return false;
            }
        }
        return true;
    }
    
    public static int[] parseMac(final String mac) {
        if (mac == null) {
            throw new IllegalArgumentException("Invalid mac string format: " + mac);
        }
        // Drops every non-hex character, so any separator is ignored; "00-1a-2B-3c-4D-5e" becomes
        // "001A2B3C4D5E" and parses to [0, 26, 43, 60, 77, 94]. Input that leaves other than 12
        // hex digits throws.
        final String hex = mac.replaceAll("[^0123456789ABCDEFabcdef]", "").toUpperCase(Locale.US);
        if (hex.length() != 12 || !hex.matches("([\\da-fA-F]{2}[-:\\." + "]{" + 0 + "," + 1 + "}){" + 5 + "}[\\da-fA-F]{2}")) {
            throw new IllegalArgumentException("Invalid mac string format: " + mac);
        }
        final int[] array = new int[6];
        for (int i = 0; i < 6; ++i) {
            array[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return array;
    }
    
    /**
     * Cache entry; getCachedSslFactory skips entries whose invalidated flag is set.
     */
    static final class CachedSslFactory
    {
        final X509Certificate[] certificates;
        final boolean invalidated;
        final SSLSocketFactory factory;
        
        CachedSslFactory(final SSLSocketFactory sslSocketFactoryObj) {
            this(false, sslSocketFactoryObj);
        }
        
        private CachedSslFactory(final boolean invalidated, final SSLSocketFactory factory) {
            this.certificates = null;
            this.invalidated = invalidated;
            this.factory = factory;
        }
    }
}
