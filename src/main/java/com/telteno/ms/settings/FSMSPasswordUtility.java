/*
 * Manages the shared master password kept in ApplicationSettings. setPassword does one of three
 * things: it clears the password, stores a seed and key derived locally by CryptoUtils with the
 * default type flag, or passes remote-format data and salt to setRemoteSharedMasterPassword.
 * checkPassword reads the type flag to choose between CryptoUtils.verify and a local
 * PBKDF2-HMAC-SHA1 check against the stored Base64 hash and salt. hasPassword only tests that a
 * non-empty value is stored.
 */
package com.telteno.ms.settings;

import android.util.Base64;

import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.core.CryptoUtils;
import app.core.SecureStore;

public class FSMSPasswordUtility
{

    /**
     * Verifies the given password against the stored shared master password.
     *
     * @param password password to check
     * @return true if password and existing one match
     */
    public static boolean checkPassword(String password)
    {
        // A null candidate never matches, and the settings are not read.
        if (password == null)
        {
            return false;
        }
        SecureStore settings = ApplicationSettings.loadCache();
        boolean remote = false;
        Number passwordTypeN = settings.getInt(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_TYPE);
        // A missing type, or any value other than ordinal 1, selects the default path, so a null
        // type is treated as the default format.
        if (passwordTypeN != null && passwordTypeN.intValue() ==
          ApplicationSettings.SharedPasswordType.PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT.ordinal())
        {
            remote = true;
        }

        if (remote == false)
        {
            // Default-format values hold the seed and derived key written by setPassword's plain
            // branch, and CryptoUtils does the comparison.
            return CryptoUtils.verify(settings.getString
              (ApplicationSettings.Key.SHARED_MASTER_PASSWORD), password);
        }
        try
        {
            // The password's UTF-8 bytes become the HMAC key. Salt and expected hash are stored as
            // Base64 text and decoded first, so a malformed value throws into the catch below.
            byte[] password_bytes = password.getBytes("UTF-8");
            byte[] salt_bytes = Base64.decode(settings.getString
              (ApplicationSettings.Key.SHARED_MASTER_PASSWORD_SALT), Base64.DEFAULT);
            byte[] expected_hash = Base64.decode(settings.getString
              (ApplicationSettings.Key.SHARED_MASTER_PASSWORD), Base64.DEFAULT);

            // Verify using the remote protocol PBKDF2 key.
            int count = 1;
            // With a 16-byte output and a 20-byte HMAC-SHA1 block, r starts at 16 and drops to 0
            // after one pass. The do-while therefore runs exactly once, for block index count = 1.
            int PBKDF2_PRF_ITERATIONS = 2500;
            int PBKDF2_DERIVED_KEY_LEN = 16;
            // The block index is written big-endian, so count 1 becomes the bytes 00 00 00 01; it
            // is rewritten inside the loop.
            byte[] block = new byte[4];
            block[0] = block[1] = block[2] = 0;
            block[3] = 1;
            byte[] ui = new byte[PBKDF2_DERIVED_KEY_LEN];
            byte[] ti = new byte[PBKDF2_DERIVED_KEY_LEN];
            Mac mac = Mac.getInstance("HmacSHA1");
            Key key;
            int r = PBKDF2_DERIVED_KEY_LEN;
            do
            {
                // The first value is HMAC(password, salt followed by the 4-byte index). Only its
                // first 16 of 20 bytes are copied into ti.
                mac.init(key = new SecretKeySpec(password_bytes, "HmacSHA1"));
                mac.update(salt_bytes);
                block[0] = (byte) ((count >> 24) & 0xff);
                block[1] = (byte) ((count >> 16) & 0xff);
                block[2] = (byte) ((count >> 8) & 0xff);
                block[3] = (byte) (count & 0xff);
                mac.update(block);
                byte[] u = mac.doFinal();
                u = u.clone();
                System.arraycopy(u, 0, ti, 0, ti.length);
                mac.init(key);
                // For iterations 2 to 2500, each value is the HMAC of the previous full 20-byte
                // value, and its first 16 bytes are XORed into ti. This gives the first 16 bytes
                // of the PBKDF2 output.
                for (int i = 1; i < PBKDF2_PRF_ITERATIONS; i++)
                {
                    mac.update(u);
                    u = mac.doFinal();
                    u = u.clone();
                    xorBlocks(ti, u);
                    mac.init(key);
                }
                mac.doFinal();
                count++;
                r -= ui.length;
            }
            while (r > 0);
            // Arrays.equals also requires equal length, so a stored hash that is not exactly 16
            // bytes never matches.
            return Arrays.equals(ti, expected_hash);
        }
        catch (Exception e)
        {
            // any failure means the password does not match
        }
        return false;
    }

    /**
     * Sets or clears the FSMS password.
     *
     * @param password plain password, or remote password data when a salt is given
     * @param salt salt of the remote password data, or null for a plain password
     * @return true if the password is set or clear
     */
    public static boolean setPassword(String password, String salt)
    {
        boolean rv = true;
        ApplicationSettings settings = ApplicationSettings.loadCache();
        // When both are null the password is cleared: the key is made editable and a null raw
        // value is written. SHARED_MASTER_PASSWORD_TYPE is left as it was.
        if (password == null && salt == null)
        {
            settings.setEditable(ApplicationSettings.Key.SHARED_MASTER_PASSWORD, true);
            settings.putRaw(ApplicationSettings.Key.SHARED_MASTER_PASSWORD, (String) null);
        }
        else
        {
            if (salt == null)
            {
                // The hash and the type flag are staged together and written by flushPending; an
                // exception cancels the batch.
                settings.beginBatchEdit();
                try
                {
                    ApplicationSettings.Key key = ApplicationSettings.Key.SHARED_MASTER_PASSWORD;
                    // Leading and trailing spaces are dropped before derivation, so " pin1 " and
                    // "pin1" derive from the same text.
                    String plain = password.trim();
                    // A fresh 16-byte seed per call means that setting the same password twice
                    // stores different values.
                    byte[] seed = SecureRandom.getSeed(16);
                    byte[] raw = CryptoUtils.deriveKey(seed, plain);
                    String hex = CryptoUtils.encode(seed);
                    // Stored as the encoded seed, a colon, then the encoded derived key, so the
                    // seed needed for verification is kept with the key.
                    String hash = hex + ":" + CryptoUtils.encode(raw);
                    settings.putString(key, hash);
                    settings.putInt(ApplicationSettings.Key.SHARED_MASTER_PASSWORD_TYPE,
                      ApplicationSettings.SharedPasswordType.PASSWORD_TYPE_DEFAULT.ordinal());
                    settings.flushPending();
                }
                catch (Exception e)
                {
                    settings.cancelBatchEdit();
                }
            }
            else
            {
                // Here password is the remote password data, salted with salt.
                rv = settings.setRemoteSharedMasterPassword(password, salt);
            }
        }
        return rv;
    }

    /**
     * @return true if password has been set
     */
    public static boolean hasPassword()
    {
        ApplicationSettings settings = ApplicationSettings.loadCache();
        String passwordHash = settings.getString(ApplicationSettings.Key.SHARED_MASTER_PASSWORD);
        // Only checks for a non-empty stored string, whichever format wrote it.
        return passwordHash != null && passwordHash.length() > 0;
    }

    /**
     * XORs the first 16 bytes of src into dst, so both arrays must hold at least 16 bytes. The
     * last 4 bytes of a 20-byte HMAC-SHA1 output are ignored.
     */
    private static void xorBlocks(byte[] dst, byte[] src)
    {
        for (int i = 0; i < 16; i++)
        {
            dst[i] ^= src[i];
        }
    }
}
