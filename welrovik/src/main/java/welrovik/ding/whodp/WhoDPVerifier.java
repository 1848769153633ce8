package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.WhoDPMessage;

/**
 * Decides whether the originator of a SUB or REL is acceptable before a session is made for it.
 * A false answer makes the caller drop the message without a reply.
 */
public class WhoDPVerifier {

  public WhoDPService service;

  public WhoDPVerifier(WhoDPService service) {
    this.service = service;
  }

  public boolean verifyOriginator(WhoDPMessage message) {
    return true;
  }

}
