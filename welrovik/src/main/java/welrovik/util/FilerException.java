package welrovik.util;

/**
 * A storage operation of the filer layer failed.
 */
public class FilerException extends Exception {
  public FilerException() {
    super();
  }

  public FilerException(String msg) {
    super(msg);
  }
}
