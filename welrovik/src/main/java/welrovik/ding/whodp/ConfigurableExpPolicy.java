package welrovik.ding.whodp;

import welrovik.ding.whodp.sessions.RelinquishingSession;
import welrovik.ding.whodp.sessions.Session;

/**
 * Thresholds in milliseconds: min is the refresh (ping) interval, max the expiry, separately for
 * publishing and relinquishing sessions.
 */
public class ConfigurableExpPolicy implements WhoDPExpirationPolicy {

  WhoDPService service;

  public int pubSessionMin = 45000;
  public int pubSessionMax = 200000;
  public int relSessionMin = 5000;
  public int relSessionMax = 10000;

  public ConfigurableExpPolicy(WhoDPService service) {
    this.service = service;
  }

  public int refreshInterval(Session session) {
    if (session instanceof RelinquishingSession) return relSessionMin;
    return pubSessionMin;
  }

  public int expirationInterval(Session session) {
    if (session instanceof RelinquishingSession) return relSessionMax;
    return pubSessionMax;
  }

}
