/*
 * Declares turning clear bytes into ciphertext bytes.
 */
package welrovik.security.interfaces;

public interface ElGamalByteEncryptor {
    public byte[] encrypt(byte[] clear);
}
