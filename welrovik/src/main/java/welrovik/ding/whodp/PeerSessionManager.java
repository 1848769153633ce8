package welrovik.ding.whodp;

import welrovik.ding.whodp.messages.InSessionMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.Session;

/**
 * All sessions with one remote service, keyed by entity ID and the role of the local session:
 * two services publishing to each other both use entity ID 1.
 */
public class PeerSessionManager extends SessionManager {

  public PeerSessionManager(WhoDPService service) {
    super(service);
  }

  public Object sessionKeyFrom(WhoDPMessage message) {
    return keyFor(((InSessionMessage)message).targetEntityID, message.relativeRole());
  }

  public Object sessionKeyFrom(Session session) {
    return keyFor(session.getEntityID(), session.relativeRole());
  }

  static String keyFor(Integer entityID, Object role) {
    if (entityID == null) return null;
    return (role == Session.SERVER_ROLE ? "S:" : "C:") + entityID;
  }

}
