package welrovik.ding.whodp;

import welrovik.ding.whodp.sessions.Session;

/**
 * Inactivity thresholds, in milliseconds, for the server side of sessions.
 */
public interface WhoDPExpirationPolicy {

  /** Silence after which the client side must ping (sent to it as MN). */
  public int refreshInterval(Session session);

  /** Silence after which the server side ends the session (sent to the client as MX). */
  public int expirationInterval(Session session);

}
