package welrovik.ding.whodp;

import welrovik.ding.whodp.sessions.Session;

/**
 * Default policy: sessions never expire; clients refresh once an hour.
 */
public class NeverExpiresPolicy implements WhoDPExpirationPolicy {

  WhoDPService service;

  public NeverExpiresPolicy(WhoDPService service) {
    this.service = service;
  }

  public int refreshInterval(Session session) {
    return WhoDPPeer.DEFAULT_INACTIVITY_INTERVAL;
  }

  public int expirationInterval(Session session) {
    return Integer.MAX_VALUE;
  }

}
