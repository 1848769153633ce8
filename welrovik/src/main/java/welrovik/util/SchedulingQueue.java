/*
 * Holds items back until their scheduled time, then hands them to consumers who block in pop.
 * schedule puts future items into a time-ordered priority queue and pushes overdue ones straight
 * onto the underlying shared queue. A background thread started by the constructor waits on this
 * object's monitor until the earliest item is due, then moves it across. pop unwraps the
 * ScheduledItem, and push wraps plain items so they are ready at once.
 */
package welrovik.util;

import com.objectspace.jgl.PriorityQueue;
import com.objectspace.jgl.Queue;

public class SchedulingQueue extends SharedQueue implements Runnable {
  //{{{ constructor
  //{{{ SchedulingQueue() constructor
  /**
   * Create a SchedulingQueue that will release stuff from the queue at the
   * appointed scheduled delivery time.
   */
  public SchedulingQueue() {
    super();
    // Field initializers run right after super(), so the thread and the priority queue already
    // exist when the thread starts.
    schedulingThread.start();
  }
  //}}}
  //}}}
  
  //{{{ Instance variables
  Thread schedulingThread = new Thread(this);
  PriorityQueue scheduledItems = new PriorityQueue(
                                        new ScheduledAfterPredicate());
  //}}}
  
  //{{{ Method run
  public synchronized void run() {
    while (true) { // loop forever
      try {
        if (!scheduledItems.isEmpty()) {
          long timeLeft = topScheduledItem().time - 
                          System.currentTimeMillis();
          
          while (timeLeft > 0) {
            // wait releases the monitor so schedule can run meanwhile, and a notifyAll from there
            // makes this loop recompute the delay. Example: with the top item due at 1000 and the
            // time now 400, the thread waits 600 ms; if an item due at 700 arrives, it wakes and
            // waits 300 ms instead.
            wait(timeLeft);
            timeLeft = topScheduledItem().time - 
                       System.currentTimeMillis();
          }
          releaseNextUp();
        }
        else {
          wait();
        }
        
      }
      catch (InterruptedException e) {
        // An interrupt is the only way out of the loop, and it ends the thread.
        return;
      }
    }
  }
  //}}}
  
  //{{{ Method releaseNextUp
  private synchronized void releaseNextUp() {
    ScheduledItem i = popScheduledItem();
    
    i.ready();
    super.push(i); // push raw onto Queue to bypass wrapping check
  }
  //}}}

  //{{{ Method pop
  public synchronized Object pop() {
    // Blocks until an item has been released, and calls aboutToDo before handing back the wrapped
    // object.
    ScheduledItem item = (ScheduledItem)super.pop();
    
    item.aboutToDo();
    
    return item.item;
  }
  //}}}
  
  //{{{ Method push
  public synchronized void push(Object item) {
    super.push(new ScheduledItem(item, 0L).ready());
  }
  //}}}

  //{{{ Method topScheduledItem
  public synchronized ScheduledItem topScheduledItem() {
    if (scheduledItems.isEmpty()) {
      return null;
    }
    else {
      return (ScheduledItem)scheduledItems.top();
    }
  }
  //}}}
  
  //{{{ Method popScheduledItem
  public synchronized ScheduledItem popScheduledItem() {
    return (ScheduledItem)scheduledItems.pop();
  }
  //}}}

  //{{{ Method schedule
  public synchronized void schedule(ScheduledItem item) {
    item.done = false;
    
    // Items whose time has already passed skip the priority queue and become available to pop at
    // once.
    if (item.time < System.currentTimeMillis()) {
      super.push(item.ready());
    }
    else {
      if (topScheduledItem() == null) {
        scheduledItems.push(item);
        
        // Waking the thread is only needed when the earliest due time changes, because only then
        // does its wait deadline move.
        notifyAll();
      }
      else if (item.time < topScheduledItem().time) {
        scheduledItems.push(item);
        
        notifyAll();
      }
      else {
        scheduledItems.push(item);
      }
    }
  }
  //}}}

  //{{{ Method schedule
  public synchronized void schedule(Object item, long time) {
    schedule(new ScheduledItem(item, time));
  }
  //}}}

  //{{{ Method scheduleFromNow
  public synchronized void scheduleFromNow(Object item, int delay) {
    schedule(new ScheduledItem(item, System.currentTimeMillis() + delay));
  }
  //}}}

  //{{{ Method cleanup
  public synchronized void cleanup() {
    this.clear();
    scheduledItems.clear();
    
    schedulingThread.stop();
  }
  //}}}
}
