package welrovik.util;

/**
 * A dotted Config path is absent or does not name a Phrame; the message is the path.
 */
public class ConfigBadPathException extends Exception {
  public ConfigBadPathException() {
    super();
  }

  public ConfigBadPathException(String msg) {
    super(msg);
  }
}
