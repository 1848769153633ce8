// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.util.LinkedList;

/**
 * A thread-safe event queue. Any thread may addEvent; the application's thread takes events with
 * getNextEvent (blocking) and hands each to processEvent, which calls
 * Application.willProcessEvent, then event.processor().processEvent(event), then redraws dirty views.
 */
public class EventLoop {
  private final LinkedList<Event> _queue = new LinkedList<Event>();

  public EventLoop() { }

  public void addEvent(Event event) {
    if (event == null) return;
    synchronized (_queue) {
      _queue.addLast(event);
      _queue.notifyAll();
    }
  }

  /** Adds a mouse drag or move, replacing one of the same kind still waiting at the end of the queue. */
  void addCoalescedEvent(MouseEvent event) {
    synchronized (_queue) {
      Event last = _queue.isEmpty() ? null : _queue.getLast();
      if (last instanceof MouseEvent && last.type() == event.type() && last.processor() == event.processor())
        _queue.removeLast();
    }
    addEvent(event);
  }

  public void removeEvent(Event event) {
    synchronized (_queue) {
      _queue.remove(event);
    }
  }

  /** Waits until an event is queued and removes it. */
  public Event getNextEvent() {
    synchronized (_queue) {
      while (_queue.isEmpty()) {
        try {
          _queue.wait();
        } catch (InterruptedException e) { }
      }
      return _queue.removeFirst();
    }
  }

  /** The next event without removing it, or null. */
  public Event peekNextEvent() {
    synchronized (_queue) {
      return _queue.isEmpty() ? null : _queue.getFirst();
    }
  }

  public boolean eventsPending() {
    synchronized (_queue) {
      return !_queue.isEmpty();
    }
  }

  public void processEvent(Event event) {
    if (event == null) return;
    Application app = Application.application();
    if (app != null) app.willProcessEvent(event);
    EventProcessor p = event.processor();
    if (p != null) p.processEvent(event);
    if (app != null) app.didProcessEvent(event);
  }
}
