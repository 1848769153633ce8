/*
 * Hashes passwords to MD5 hex and encrypts strings with AES-GCM under a key made from MD5 of a key
 * string. encrypt seals the UTF-8 text under a fresh random IV and returns hex of IV, ciphertext
 * and tag; decrypt parses that hex back, splits off the IV, and turns a failed tag check from a
 * wrong key or altered text into BadCipherTextException.
 */
package welrovik.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password helper: the MD5 form of a password that goes on the wire, and a
 * printable (hex) symmetric cipher for saved and changed passwords.  The
 * key is MD5 of the key string; the text is AES-GCM, so a wrong key or a
 * changed text is refused.
 */
public final class Cipher
{
    private static final String VERSION = "AES-GCM/1";
    /**
     * GCM nonce length in bytes; encrypt writes the IV first and decrypt reads it back from the
     * front.
     */
    private static final int IV_LEN = 12;
    /**
     * Tag of 16 bytes appended to each ciphertext, so even empty clear text gives 12 + 16 = 28
     * bytes, 56 hex digits.
     */
    private static final int TAG_BITS = 128;
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static SecureRandom random = new SecureRandom();

    private Cipher() {}

    /** Names the scheme of encrypt/decrypt. */
    public static String getVersion() {
        return VERSION;
    }

    /** MD5 of the string's bytes as 32 lowercase hex digits. */
    public static String md5Hex(String s) {
        return toHex(md5(s));
    }

    public static String encrypt(String clear, String key) {
        try {
            byte[] iv = new byte[IV_LEN];
            random.nextBytes(iv);
            // Example: "hello" is 5 UTF-8 bytes, 21 with the tag here, then 33 bytes or 66 hex
            // digits with the IV.
            byte[] ct = cipher(javax.crypto.Cipher.ENCRYPT_MODE, key, iv).doFinal(clear.getBytes("UTF-8"));
            byte[] out = new byte[IV_LEN + ct.length];
            System.arraycopy(iv, 0, out, 0, IV_LEN);
            System.arraycopy(ct, 0, out, IV_LEN, ct.length);
            return toHex(out);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static String decrypt(String text, String key) throws BadCipherTextException {
        // Rejects odd lengths and anything shorter than IV plus tag before parsing, so copying the
        // IV never runs past the input.
        if (text == null || text.length() % 2 != 0 || text.length() < 2 * (IV_LEN + TAG_BITS / 8))
            throw new BadCipherTextException("bad length");
        byte[] in = new byte[text.length() / 2];
        for (int i = 0; i < in.length; i++) {
            // Character.digit gives -1 for a non-hex char and also accepts upper case.
            int hi = Character.digit(text.charAt(2 * i), 16), lo = Character.digit(text.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new BadCipherTextException("not hex");
            in[i] = (byte) ((hi << 4) | lo);
        }
        try {
            byte[] iv = new byte[IV_LEN];
            System.arraycopy(in, 0, iv, 0, IV_LEN);
            byte[] clear = cipher(javax.crypto.Cipher.DECRYPT_MODE, key, iv).doFinal(in, IV_LEN, in.length - IV_LEN);
            return new String(clear, "UTF-8");
        } catch (GeneralSecurityException e) {
            throw new BadCipherTextException(e.toString());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new BadCipherTextException(e.toString());
        }
    }

    private static javax.crypto.Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // MD5 yields 16 bytes, so the key is always AES-128.
        c.init(mode, new SecretKeySpec(md5(key), "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return c;
    }

    private static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes());
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static String toHex(byte[] b) {
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // Masking after the shift drops the sign extension of negative bytes: 0xAB gives 10,
            // printed as 'a'.
            c[2 * i] = HEX[(b[i] >> 4) & 0xf];
            c[2 * i + 1] = HEX[b[i] & 0xf];
        }
        return new String(c);
    }
}
