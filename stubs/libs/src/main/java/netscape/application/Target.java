// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** Receives named commands (buttons, timers, performCommandLater). */
public interface Target {
  void performCommand(String command, Object data);
}
