package welrovik.security;

/**
 * The text handed to Cipher.decrypt cannot be decrypted with the key given.
 */
public class BadCipherTextException extends Exception {
  public BadCipherTextException() {
    super();
  }

  public BadCipherTextException(String msg) {
    super(msg);
  }
}
