package welrovik.util;

/**
 * Indicates that this version of SB does not support the protocol
 * to which it is being asked to converse.
 */
public class ProtocolVersionMismatchException extends Exception {
  public ProtocolVersionMismatchException() {
    super();
  }

  public ProtocolVersionMismatchException(String ms) {
    super(ms);

    return;
  }
}
