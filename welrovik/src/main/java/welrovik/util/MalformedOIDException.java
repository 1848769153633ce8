package welrovik.util;

/**
 * The text is not an OID.
 */
public class MalformedOIDException extends Exception {
  public MalformedOIDException() {
    super();
  }

  public MalformedOIDException(String msg) {
    super(msg);
  }
}
