/*
 * Checks that a list view stacks rows of unequal heights one below another, maps a point to the
 * row under it, selects that row on a mouse press and closes the gap when a row is removed.
 */
package welrovik.ding.ui2.list;

import static org.junit.Assert.*;

import netscape.application.MouseEvent;
import netscape.application.Rect;
import org.junit.Test;

public class ActiListViewTest {
  private static ItemView row(int height) {
    ItemView v = new ItemView();
    v.setMinSize(200, height);
    return v;
  }

  /** Rows of their own heights are stacked, placed, hit and selected by their own geometry. */
  @Test
  public void rowsOfDifferentHeights() {
    ActiListView list = new ActiListView(0, 0, 200, 10);
    ItemView a = row(20), b = row(40), c = row(30);
    list.insertItemAt(new ViewRootItem(a), 0);
    list.insertItemAt(new ViewRootItem(b), 1);
    list.insertItemAt(new ViewRootItem(c), 2);
    // The 10-high row goes in at index 1, so the rows become 20, 10, 40 and 30 high: b starts at y
    // 30 and the list totals 100.
    list.insertItemAt(new ViewRootItem(row(10)), 1);

    assertEquals(new Rect(0, 30, 200, 40), b.bounds());
    assertEquals(100, list.height());
    // b spans y 30 to 69, so 69 is its last pixel.
    assertSame(b, list.viewForMouse(5, 69));

    list.mouseDown(new MouseEvent(0, -1, 5, 75, 0));
    // y 75 lies in c (70 to 99), now the fourth row, index 3.
    assertEquals(3, list.selectedIndex());
    assertTrue(c.isSelected() && !b.isSelected());

    list.removeItemAt(1);
    // Removing the 10-high row lifts b back to y 20 and the height to 90.
    assertEquals(new Rect(0, 20, 200, 40), b.bounds());
    assertEquals(90, list.height());
  }
}
