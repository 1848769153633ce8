package welrovik.ding.whodp.entities;

import welrovik.ding.whodp.messages.WhoDPData;

/**
 * A locally hosted entity that others may subscribe to.
 */
public interface Publishable extends WhoDPEntity {

  public boolean canPublish();
  public WhoDPData whodpDump();
  public WhoDPData suggestedDump();

}
