// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** A row of a Popup's list. */
public class PopupItem extends ListItem {
  public PopupItem() {
  }
}
