package welrovik.util;

/**
 * Configuration data that cannot be used as it stands.
 */
public class MalformedConfigDataException extends Exception {
  public MalformedConfigDataException() {
    super();
  }

  public MalformedConfigDataException(String msg) {
    super(msg);
  }
}
