/*
 * Encrypts and decrypts strings and byte arrays with AES in CBC mode with PKCS5 padding, using a
 * key derived once in the constructor from two caller-supplied parts by PBKDF2. The constructor
 * builds one encrypting and one decrypting Cipher that share the same derived key and fixed IV,
 * and every later call reuses them. The String methods wrap the same cipher work in UTF-8 and
 * Base64, so text encrypted here can only be read back through decrypt(String). Every JCE failure
 * is rethrown as the unchecked SettingException, and null input returns null.
 */
package app.core;

import android.util.Base64;

import com.telteno.ufo.SettingException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple AES/CBC class for String encoding, with the key derived by PBKDF2.
 * <p>
 *
 * Each method is synchronized to guarantee sequential AES protocol usage.
 * <p>
 *
 * Failures are reported as {@link SettingException}.
 */
public final class AesCipher
{
    /**
     * Salt passed to PBKDF2; encryption and decryption must derive the key with the same salt, so
     * changing it makes previously stored ciphertext undecryptable.
     */
    private static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0 };
    /**
     * Fixed 16-byte IV used by both ciphers; its length must equal the AES block size or init
     * throws InvalidAlgorithmParameterException.
     */
    private static final byte[] IV = { 75, 57, -53, 119, -99, -118, -51, -18, 123, 93, 56, 54, -86, 78, 37,
        -50 };
    /**
     * Set true only as the constructor's last step; every earlier failure throws, so the guard in
     * each method lets work through only after both ciphers are initialised.
     */
    private boolean ready = false;
    /**
     * Shared across calls; doFinal returns a Cipher to its initialised state so it can be reused,
     * but it must not be used by two threads at once, hence the synchronized methods.
     */
    private final Cipher encryptor;
    private final Cipher decryptor;

    /**
     * Constructor completes the full AES initialization, taking given key1 and key2 contents as
     * input seed to generate the final AES-key.
     * <p>
     *
     * @param key1 - first part of a key.
     * @param key2 - second part of a key.
     */
    public AesCipher(String key1, String key2)
    {
        // The parts are simply concatenated, so ("ab", "c") and ("a", "bc") derive the same key.
        String key = key1 + key2;
        try
        {
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 255 PBKDF2 iterations and a 256-bit output give 32 key bytes, which makes the cipher
            // AES-256.
            final PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), SALT, 255, 256);
            final SecretKey tmp = factory.generateSecret(spec);
            final IvParameterSpec iv = new IvParameterSpec(IV);
            // Rewraps the derived bytes under the algorithm name AES so the Cipher accepts them as
            // an AES key.
            final SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
            encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptor.init(Cipher.ENCRYPT_MODE, secret, iv);
            decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Same key and IV as the encryptor, so the decryptor reverses exactly what the
            // encryptor produced.
            decryptor.init(Cipher.DECRYPT_MODE, secret, iv);
        }
        catch (NoSuchPaddingException e)
        {
            // Each checked JCE failure becomes a SettingException whose prefix names the failing
            // stage, so construction either fully succeeds or throws.
            throw new SettingException("init no padding: " + e.getMessage());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new SettingException("init no algo: " + e.getMessage());
        }
        catch (InvalidKeySpecException e)
        {
            throw new SettingException("init inval key spec: " + e.getMessage());
        }
        catch (InvalidKeyException e)
        {
            throw new SettingException("init inval key: " + e.getMessage());
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new SettingException("init algo param fail: " + e.getMessage());
        }
        ready = true;
    }

    /**
     * Encrypt the values.
     *
     * @param value The input value to be encrypted.
     * @return The final encrypted value.
     */
    public final synchronized String encrypt(String value)
    {
        // Null input returns null instead of throwing, so callers can pass optional values through
        // unchanged.
        if (value != null && ready)
        {
            try
            {
                byte[] rawValue = value.getBytes("UTF-8");
                byte[] raw = encryptor.doFinal(rawValue);
                // Example: "hello" is 5 UTF-8 bytes, PKCS5 pads it to one 16-byte block, and 16
                // bytes encode as 24 Base64 characters; a 16-byte input gains a full padding block
                // and becomes 32 bytes, or 44 characters. NO_WRAP keeps the result on one line.
                return Base64.encodeToString(raw, Base64.NO_WRAP);
            }
            catch (IllegalBlockSizeException e)
            {
                throw new SettingException("encrypt block size failure: " + e.getMessage());
            }
            catch (BadPaddingException e)
            {
                throw new SettingException("encrypt padding failure: " + e.getMessage());
            }
            catch (UnsupportedEncodingException e)
            {
                throw new SettingException("encrypt encoding failue: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Encrypt raw bytes.
     *
     * @param value The input bytes to be encrypted.
     * @return The encrypted bytes.
     */
    public final synchronized byte[] encrypt(byte[] value)
    {
        if (value != null && ready)
        {
            try
            {
                // Raw bytes with no Base64 layer; the output is the input length rounded up to the
                // next multiple of 16, plus one full block when it already is a multiple.
                return encryptor.doFinal(value);
            }
            catch (IllegalBlockSizeException e)
            {
                throw new SettingException("encrypt block size failure: " + e.getMessage());
            }
            catch (BadPaddingException e)
            {
                throw new SettingException("encrypt padding failure: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Decrypt raw bytes.
     *
     * @param value The input bytes to be decrypted.
     * @return The decrypted bytes.
     */
    public final synchronized byte[] decrypt(byte[] value)
    {
        if (value != null && ready)
        {
            try
            {
                // Input length must be a multiple of 16 or IllegalBlockSizeException is raised; a
                // wrong key or altered bytes usually surface as BadPaddingException. Both become
                // SettingException.
                return decryptor.doFinal(value);
            }
            catch (IllegalBlockSizeException e)
            {
                throw new SettingException("decrypt block size failure: " + e.getMessage());
            }
            catch (BadPaddingException e)
            {
                throw new SettingException("decrypt padding failure: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Decrypt the values.
     *
     * @param value The input value to be decrypted.
     * @return The final decrypted value.
     */
    public final synchronized String decrypt(String value)
    {
        if (value != null && ready)
        {
            // Decoding sits outside the try, so malformed Base64 propagates as the decoder's own
            // exception rather than as SettingException.
            byte[] raw = Base64.decode(value, Base64.NO_WRAP);
            try
            {
                byte[] stringBytes = decryptor.doFinal(raw);
                // Bytes are read back as UTF-8, matching the encoding used by encrypt(String).
                return new String(stringBytes, "UTF-8");
            }
            catch (IllegalBlockSizeException e)
            {
                throw new SettingException("decrypt block size failure: " + e.getMessage());
            }
            catch (BadPaddingException e)
            {
                throw new SettingException("decrypt padding failure: " + e.getMessage());
            }
            catch (UnsupportedEncodingException e)
            {
                throw new SettingException("decrypt encoding failure: " + e.getMessage());
            }
        }
        return null;
    }
}
