// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/**
 * One row of a ListView: a title in a font, a command sent when it is chosen, client data, and
 * enabled/selected state. ListView draws it with drawInRect and sizes it with minWidth/minHeight.
 */
public class ListItem {
  ListView listView;
  private String title, command;
  private Object data;
  private Font font;
  private boolean enabled = true, selected;

  public ListItem() {
  }

  public ListView listView() { return listView; }

  public void setTitle(String t) {
    title = t;
    if (listView != null) listView.setDirty(true);
  }
  public String title() { return title; }

  public void setCommand(String c) { command = c; }
  public String command() { return command; }

  public void setData(Object d) { data = d; }
  public Object data() { return data; }

  public void setFont(Font f) { font = f; }
  public Font font() { return font != null ? font : Font.defaultFont(); }

  public void setEnabled(boolean e) {
    enabled = e;
    if (listView != null) listView.setDirty(true);
  }
  public boolean isEnabled() { return enabled; }

  public void setSelected(boolean s) { selected = s; }
  public boolean isSelected() { return selected; }

  public int minWidth() {
    return (title == null ? 0 : font().fontMetrics().stringWidth(title)) + 6;
  }

  public int minHeight() {
    return font().fontMetrics().stringHeight() + 2;
  }

  /** Paints the row: selection background, then the title at the left. */
  public void drawInRect(Graphics g, Rect rect) {
    if (selected) {
      g.setColor(Color.lightGray);
      g.fillRect(rect);
    }
    if (title == null) return;
    g.setFont(font());
    g.setColor(enabled ? Color.black : Color.gray);
    g.drawStringInRect(title, rect.x + 3, rect.y, rect.width - 3, rect.height, 0);
  }
}
