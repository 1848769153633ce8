/*
 * Makes pop block while the queue is empty, and push wakes every waiting thread.
 */
package welrovik.util;

import com.objectspace.jgl.Queue;

public class SharedQueue extends Queue {
  public synchronized Object pop() {
    while (isEmpty()) {
      try {
        wait();
      }
      catch (InterruptedException e) { }
    }
    return super.pop();
  }
  
  public synchronized void push(Object item) {
    super.push(item);
    this.notifyAll();
  }
}
