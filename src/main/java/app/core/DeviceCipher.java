/*
 * Wraps one AesCipher, keyed from the device's android_id and the package name, in a lazily
 * created process-wide singleton; the text and byte methods pass straight through to it.
 */
package app.core;

import android.content.Context;
import android.provider.Settings;

/**
 * The device-bound {@link CipherService}: AES (see {@link AesCipher}) with the key derived from the
 * device's android_id and the package name, so stored values can only be read on the device that
 * wrote them.
 */
public final class DeviceCipher implements CipherService
{
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DeviceCipher sInstance;
    private final AesCipher cipher;

    private DeviceCipher(Context context)
    {
        this.cipher = new AesCipher(Settings.Secure.getString(context.getContentResolver(), "android_id"), context.getPackageName());
    }

    public static synchronized DeviceCipher getInstance(Context context)
    {
        if (sInstance == null)
        {
            // The singleton keeps the application context rather than the caller's, which may be a
            // short-lived activity; the caller's context is used only when that is null.
            Context appContext = context.getApplicationContext();
            sInstance = new DeviceCipher(appContext != null ? appContext : context);
        }
        return sInstance;
    }

    /**
     * @return Base64 text of the encrypted UTF-8 bytes; null for null
     */
    @Override
    public final String encryptText(String text)
    {
        return cipher.encrypt(text);
    }

    /**
     * @return the decrypted text; null for null
     */
    @Override
    public final String decryptText(String text)
    {
        return cipher.decrypt(text);
    }

    @Override
    public final byte[] encrypt(byte[] data)
    {
        return cipher.encrypt(data);
    }

    @Override
    public final byte[] decrypt(byte[] data)
    {
        return cipher.decrypt(data);
    }
}
