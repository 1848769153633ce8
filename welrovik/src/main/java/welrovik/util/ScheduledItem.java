package welrovik.util;

/**
 * An item a SchedulingQueue hands out at an absolute time (ms).
 */
public class ScheduledItem {
  public Object item;
  public long time;
  /** set when the queue hands the item out; reset by SchedulingQueue.schedule */
  public boolean done = false;

  public ScheduledItem(Object item, long time) {
    this.item = item;
    this.time = time;
  }

  /** The item as it goes onto the ready queue. */
  public ScheduledItem ready() {
    return this;
  }

  /** Called just before the queue hands the item out. */
  public void aboutToDo() {
    done = true;
  }
}
