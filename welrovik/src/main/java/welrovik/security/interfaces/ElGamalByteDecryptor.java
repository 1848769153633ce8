/*
 * Declares turning ciphertext bytes back into clear bytes.
 */
package welrovik.security.interfaces;

public interface ElGamalByteDecryptor {
    public byte[] decrypt(byte[] cipher);
}
