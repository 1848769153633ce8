// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** The AWT window of a borderless ExternalWindow; its FoundationPanel fills it. */
public class FoundationWindow extends java.awt.Window {
  public FoundationWindow(java.awt.Frame owner) {
    super(owner);
  }

  public void doLayout() { FoundationPanel.fill(this); }
}
