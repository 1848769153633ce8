/*
 * Orders ScheduledItem objects by time, returning true only when the first is due strictly later
 * than the second.
 */
package welrovik.util;

import com.objectspace.jgl.BinaryPredicate;

public final class ScheduledAfterPredicate implements BinaryPredicate {
  public boolean execute(Object object1, Object object2) {
    if (((ScheduledItem)object1).time <= 
          ((ScheduledItem)object2).time) {
      return false;
    }
    else {
      return true;
    }
  }
}
