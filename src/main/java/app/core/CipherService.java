/*
 * Pairs text and byte-array forms of encryption, each with a matching decrypt method.
 */
package app.core;

/**
 * Device-bound encryption of stored values.
 * <p>
 *
 * Encryption is deterministic: the same text always gives the same cipher text on one device, so
 * encrypted values can be compared in SQL WHERE clauses.
 */
public interface CipherService
{
    public String encryptText(String text);

    public String decryptText(String text);

    public byte[] encrypt(byte[] data);

    public byte[] decrypt(byte[] data);
}
