package welrovik.ding.whodp;

import com.objectspace.jgl.HashMap;

public interface WhoDPAccessPolicy {
  
  /**
   * Returns true to let a subscription from whodpFrom, the subscriber's WhoDP URL, with this entity data go ahead.
   */
  public boolean allowsSubscriptionFor(String whodpFrom, HashMap entityData);
  
}
