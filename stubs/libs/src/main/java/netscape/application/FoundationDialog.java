// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/**
 * The AWT dialog of an ExternalWindow shown modally. The modality is the IFC one (a nested event
 * loop, see ExternalWindow.showModally), so AWT does not block other windows, such as popup menus.
 */
public class FoundationDialog extends java.awt.Dialog {
  public FoundationDialog(java.awt.Frame owner, boolean modal) {
    super(owner, modal);
  }

  public void doLayout() { FoundationPanel.fill(this); }
}
