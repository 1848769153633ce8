package welrovik.ding.whodp;

import com.objectspace.jgl.HashMap;

public interface WhoDPAccessPolicy {
  
  /**
   * Returns true to let a subscription for epm with this entity data go ahead.
   */
  public boolean allowsSubscriptionFor(String epm, HashMap entityData);
  
}
