package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.Session;

/**
 * The publishing sessions of one entity, keyed by the subscriber's address.
 */
public class EntitySessionManager extends SessionManager {

  public EntitySessionManager(WhoDPService service) {
    super(service);
  }

  public Object sessionKeyFrom(WhoDPMessage message) {
    return message.peerAddress;
  }

  public Object sessionKeyFrom(Session session) {
    return session.peerAddress;
  }

}
