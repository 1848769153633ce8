// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.awt.MenuItem;
import java.awt.PopupMenu;

/**
 * A drop-down chooser showing its selected item. The items live in popupList(); a click opens
 * them as an AWT popup menu (on release), and choosing one selects it and sends its command (or
 * the popup's own when it has none) to the target, on the event loop.
 */
public class Popup extends View implements Target {
  private final ListView list = new ListView();
  private Target target;
  private String command;
  private boolean enabled = true;
  private Border border = BezelBorder.raisedBezel();
  private PopupMenu menu;

  public Popup() {
    this(0, 0, 0, 0);
  }

  public Popup(int x, int y, int width, int height) {
    super(x, y, width, height);
  }

  public ListView popupList() { return list; }
  public void setTarget(Target t) { target = t; }
  public void setCommand(String c) { command = c; }
  public void setEnabled(boolean e) { enabled = e; setDirty(true); }

  public int count() { return list.count(); }
  public ListItem itemAt(int i) { return list.itemAt(i); }
  public ListItem selectedItem() { return list.selectedItem(); }

  /** Appends an item; the first one added becomes the selection. */
  public ListItem addItem(String title, String command) {
    PopupItem item = new PopupItem();
    item.setTitle(title);
    item.setCommand(command);
    list.addItem(item);
    if (list.selectedItem() == null) list.selectItem(item);
    setDirty(true);
    return item;
  }

  public void selectItem(ListItem item) {
    list.selectItem(item);
    setDirty(true);
  }

  public void selectItemAt(int i) {
    list.selectItemAt(i);
    setDirty(true);
  }

  public void removeItemAt(int i) {
    list.removeItemAt(i);
    if (list.selectedItem() == null) list.selectItemAt(0);
    setDirty(true);
  }

  /** Removes the first item with that title. */
  public void removeItem(String title) {
    for (int i = 0; i < count(); i++) {
      if (title.equals(itemAt(i).title())) {
        removeItemAt(i);
        return;
      }
    }
  }

  public void sendCommand() {
    ListItem item = selectedItem();
    String c = item != null && item.command() != null ? item.command() : command;
    if (target != null) target.performCommand(c, this);
  }

  /** "choose" (data: the ListItem picked from the menu) selects it and sends the command. */
  public void performCommand(String cmd, Object data) {
    if ("choose".equals(cmd) && data instanceof ListItem && list.indexOfItem((ListItem)data) >= 0) {
      selectItem((ListItem)data);
      sendCommand();
    }
  }

  public Size minSize() {
    FontMetrics fm = Font.defaultFont().fontMetrics();
    int w = 0;
    for (int i = 0; i < count(); i++) w = Math.max(w, itemAt(i).minWidth());
    return new Size(w + border.widthMargin() + 16, fm.stringHeight() + border.heightMargin() + 4);
  }

  public void drawView(Graphics g) {
    g.setColor(Color.lightGray);
    g.fillRect(0, 0, width(), height());
    border.drawInRect(g, 0, 0, width(), height());
    Rect in = border.interiorRect(0, 0, width(), height());
    ListItem item = selectedItem();
    if (item != null && item.title() != null) {
      g.pushState();
      g.setClipRect(new Rect(in.x, in.y, in.width - 14, in.height));
      g.setFont(item.font());
      g.setColor(enabled ? Color.black : Color.gray);
      g.drawStringInRect(item.title(), in.x + 3, in.y, in.width - 17, in.height, 0);
      g.popState();
    }
    int ax = in.maxX() - 12, ay = in.y + in.height / 2 - 2;
    g.setColor(enabled ? Color.black : Color.gray);
    g.fillPolygon(new int[] {ax, ax + 8, ax + 4}, new int[] {ay, ay, ay + 5}, 3);
  }

  /** Tracks the click; the menu opens on release, so the press and the release both stay here. */
  public boolean mouseDown(MouseEvent e) {
    RootView root = rootView();
    return enabled && count() > 0 && root != null && root.panel() != null;
  }

  /** Opens the items as an AWT popup menu under the popup. */
  public void mouseUp(MouseEvent e) {
    RootView root = rootView();
    if (!containsPoint(e.x, e.y) || root == null || root.panel() == null) return;
    final java.awt.Container panel = root.panel();
    if (menu == null || menu.getParent() != panel) {
      if (menu != null && menu.getParent() != null) menu.getParent().remove(menu);
      menu = new PopupMenu();
      panel.add(menu);
    }
    menu.removeAll();
    for (int i = 0; i < count(); i++) {
      final ListItem item = itemAt(i);
      MenuItem mi = new MenuItem(item.title() == null ? "" : item.title());
      mi.setEnabled(item.isEnabled());
      mi.addActionListener(ev -> {
        Application app = Application.application();
        if (app != null) app.performCommandLater(this, "choose", item);
      });
      menu.add(mi);
    }
    Point p = new Point();
    convertToView(null, 0, height(), p);
    final PopupMenu m = menu;
    java.awt.EventQueue.invokeLater(() -> m.show(panel, p.x, p.y));
  }
}
