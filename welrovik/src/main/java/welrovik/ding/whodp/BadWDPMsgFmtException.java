package welrovik.ding.whodp;

import java.io.IOException;

/**
 * A WhoDP datagram that cannot be parsed, e.g. content with an unknown type tag.
 */
public class BadWDPMsgFmtException extends IOException {

  public BadWDPMsgFmtException() {
    super();
  }

  public BadWDPMsgFmtException(String s) {
    super(s);
  }

}
