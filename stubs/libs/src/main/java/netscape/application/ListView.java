// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.util.ArrayList;

/**
 * A vertical list of ListItems with single selection. Layout, hit-testing and drawing all go
 * through the overridable rectForItemAt / rectForItem / itemForPoint (rows of rowHeight() by
 * default), so subclasses can have rows of their own heights. A click selects through
 * selectItem and, on release, sends the selected item's command (or the list's own) to the
 * target; a double click calls sendDoubleCommand() instead.
 */
public class ListView extends View {
  private final ArrayList<ListItem> items = new ArrayList<>();
  private int rowHeight;
  private boolean allowsEmptySelection = true;
  private Target target;
  private String command;
  private int clicks;

  public ListView() {
    this(0, 0, 0, 0);
  }

  public ListView(int x, int y, int width, int height) {
    super(x, y, width, height);
  }

  public void setTarget(Target t) { target = t; }
  public void setCommand(String c) { command = c; }
  public void setAllowsEmptySelection(boolean f) { allowsEmptySelection = f; }
  public boolean tracksMouseOutsideBounds() { return true; }

  // -------------------- items --------------------

  public int count() { return items.size(); }

  public ListItem itemAt(int i) { return i >= 0 && i < items.size() ? items.get(i) : null; }

  public int indexOfItem(ListItem item) { return items.indexOf(item); }

  /** Appends a new plain ListItem. */
  public ListItem addItem() {
    ListItem item = new ListItem();
    item.listView = this;
    items.add(item);
    setDirty(true);
    return item;
  }

  public ListItem addItem(ListItem item) {
    return insertItemAt(item, items.size());
  }

  public ListItem insertItemAt(ListItem item, int index) {
    item.listView = this;
    items.add(Math.max(0, Math.min(index, items.size())), item);
    setDirty(true);
    return item;
  }

  public ListItem insertItemAt(int index) {
    return insertItemAt(new ListItem(), index);
  }

  /** A removed item keeps its list, as a drag source asks it to reselect after the drop. */
  public void removeItemAt(int index) {
    ListItem item = items.remove(index);
    item.setSelected(false);
    setDirty(true);
  }

  public void removeAllItems() {
    for (ListItem item : items) item.setSelected(false);
    items.clear();
    setDirty(true);
  }

  // -------------------- geometry --------------------

  /** The fixed row height; 0 means the largest item's minHeight(). */
  public void setRowHeight(int h) {
    rowHeight = h;
    setDirty(true);
  }

  public int rowHeight() { return rowHeight > 0 ? rowHeight : minItemHeight(); }

  public int minItemHeight() {
    int h = 0;
    for (ListItem item : items) h = Math.max(h, item.minHeight());
    return h;
  }

  public int minItemWidth() {
    int w = 0;
    for (ListItem item : items) w = Math.max(w, item.minWidth());
    return w;
  }

  public Rect rectForItemAt(int index) {
    if (index < 0 || index >= items.size()) return null;
    int h = rowHeight();
    return new Rect(0, index * h, bounds.width, h);
  }

  public Rect rectForItem(ListItem item) {
    return rectForItemAt(indexOfItem(item));
  }

  /** The item at (x, y); past the ends, the first or last item when tracking outside. */
  public ListItem itemForPoint(int x, int y) {
    if (!tracksMouseOutsideBounds() && !containsPoint(x, y)) return null;
    int n = count();
    for (int i = 0; i < n; i++) {
      Rect r = rectForItemAt(i);
      if (r != null && y >= r.y && y < r.maxY()) return itemAt(i);
    }
    if (n == 0 || !tracksMouseOutsideBounds()) return null;
    Rect first = rectForItemAt(0);
    return first != null && y < first.y ? itemAt(0) : itemAt(n - 1);
  }

  /** Width as set; height down to the last item's bottom. */
  public Size minSize() {
    Rect r = rectForItemAt(count() - 1);
    return new Size(bounds.width, r == null ? 0 : r.maxY());
  }

  // -------------------- selection --------------------

  public ListItem selectedItem() {
    for (ListItem item : items) if (item.isSelected()) return item;
    return null;
  }

  public int selectedIndex() {
    return indexOfItem(selectedItem());
  }

  /** Selects only item (null: nothing, when empty selection is allowed). */
  public void selectOnly(ListItem item) {
    if (item == null && !allowsEmptySelection && selectedItem() != null) return;
    for (ListItem i : items) {
      if (i != item && i.isSelected()) i.setSelected(false);
    }
    if (item != null && !item.isSelected()) item.setSelected(true);
    setDirty(true);
  }

  public void selectItem(ListItem item) {
    selectOnly(item);
  }

  /** Selects the item at index; indices outside the list are ignored. */
  public void selectItemAt(int index) {
    if (index >= 0 && index < count()) selectItem(itemAt(index));
  }

  /** Sends the selected item's command, or the list's own when it has none, to the target. */
  public void sendCommand() {
    ListItem item = selectedItem();
    String c = item != null && item.command() != null ? item.command() : command;
    if (target != null) target.performCommand(c, this);
  }

  /** Sent on a double click; a plain list has no double command, subclasses act here. */
  public void sendDoubleCommand() {
  }

  // -------------------- events and drawing --------------------

  public boolean mouseDown(MouseEvent e) {
    clicks = e.clickCount();
    ListItem item = itemForPoint(e.x, e.y);
    if (item != null && item.isEnabled()) selectItem(item);
    else if (item == null && allowsEmptySelection) selectItem(null);
    return true;
  }

  public void mouseDragged(MouseEvent e) {
    ListItem item = itemForPoint(e.x, e.y);
    if (item != null && item.isEnabled() && !item.isSelected()) selectItem(item);
  }

  public void mouseUp(MouseEvent e) {
    if (selectedItem() == null) return;
    if (clicks >= 2) sendDoubleCommand();
    else sendCommand();
  }

  public void drawView(Graphics g) {
    if (!isTransparent()) {
      g.setColor(Color.white);
      g.fillRect(0, 0, bounds.width, bounds.height);
    }
    Rect clip = g.clipRect();
    for (int i = 0; i < count(); i++) {
      Rect r = rectForItemAt(i);
      if (r == null || r.y >= clip.maxY() || r.maxY() <= clip.y) continue;
      g.pushState();
      try {
        itemAt(i).drawInRect(g, r);
      } finally {
        g.popState();
      }
    }
  }
}
