// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** Receives the events the EventLoop hands to it (Event.processor()). */
public interface EventProcessor {
  void processEvent(Event event);
}
