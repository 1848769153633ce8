// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** The AWT frame of a titled ExternalWindow; its FoundationPanel fills the area inside the insets. */
public class FoundationFrame extends java.awt.Frame {
  public FoundationFrame() { }

  public void doLayout() { FoundationPanel.fill(this); }
}
