package welrovik.util;

/**
 * The text handed to Base64.decode is not Base64.
 */
public class MalformedBase64SourceException extends Exception {
  public MalformedBase64SourceException() {
    super();
  }

  public MalformedBase64SourceException(String msg) {
    super(msg);
  }
}
