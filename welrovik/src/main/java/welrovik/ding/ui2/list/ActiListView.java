/*
 * A list view whose rows can differ in height. Each ActiListItem stores its own y origin, and the
 * view recomputes those origins whenever rows are inserted or removed. Hit-testing, row rectangles
 * and the view's minimum size are all derived from the stored origins and heights instead of from
 * a fixed row height. Mouse, context-click and keyboard events are routed to the item under the
 * pointer or to the selected item. Return and Delete act on the tree node wrapped by a NodeItem.
 */
package welrovik.ding.ui2.list;

import welrovik.ding.ui2.PeerNode;
import welrovik.ding.ui2.VizCardPropertiesDialog;
import welrovik.util.PlatformUtils;

import netscape.application.KeyEvent;
import netscape.application.ListItem;
import netscape.application.ListView;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;

public class ActiListView extends ListView {
    public ActiListView(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    // -------------------- ActiListView primitives --------------------

    public Size minSize() {
        // The height is the bottom of the last row, since the rows are stacked without gaps from
        // origin 0.
        if (count() == 0) {
            return new Size(bounds.width, 0);
        } else {
            return new Size(bounds.width, ((ActiListItem) itemAt(count() - 1)).getBottom());
        }
    }

    public ListItem itemForPoint(int x, int y) {
        ActiListItem result = null;
        int i, count;

        count = count();

        // A zero minimum item height is treated the same as an empty list.
        if (minItemHeight() == 0) {
            return null;
        } // no items
        if (count == 0) {
            return null;
        } // no items

        if (!tracksMouseOutsideBounds() && !Rect.contains(0, 0, width(), height(), x, y)) {
            // The point is outside my bounds
            return null;
        }

        // The scan stops at the first row whose bottom lies below y. With bottoms 20 and 50, y=25
        // hits row 1. A y beyond every bottom, such as 60, leaves result on the last row.
        for (i = 0; i < count(); i++) {
            result = (ActiListItem) itemAt(i);
            if (y < result.getBottom()) {
                break;
            }
        }

        return result;
    }

    public Rect rectForItemAt(int idx) {
        if (idx >= 0 && idx < count()) {
            ActiListItem item = (ActiListItem) itemAt(idx);
            // The rectangle spans the full view width at the item's stored origin, so it stays
            // correct for rows of any height.
            return new Rect(0, item.getYOrigin(), bounds.width, item.minHeight());
        } else {
            return null;
        }
    }

    // A few of these methods have been overridden so we can correctly update our frame.

    public ListItem insertItemAt(ListItem anItem, int row) {
        // The new row starts at the bottom of the row above it, or at 0 when it is placed first.
        int yOrigin = 0;

        if (row > 0) {
            yOrigin = ((ActiListItem) itemAt(row - 1)).getBottom();
        }

        super.insertItemAt(anItem, row);
        // Every row from the insertion point down is restacked, which pushes later rows down by
        // the new row's height.
        updateOriginsFromIndex(row, yOrigin);

        ((ActiListItem) anItem).noteInstallationInListView(this);
        // A row height of 0 stops the superclass from laying rows out on a fixed grid.
        setRowHeight(0); // realign contained items (manually)
        sizeToMinSize();
        return anItem;
    }

    public void updateOriginsFromIndex(int idx, int yValue) {
        // A yValue of -1 means restacking starts from the item's current origin instead of from a
        // given value.
        if (yValue == -1) {
            yValue = ((ActiListItem) itemAt(idx)).getYOrigin();
        }

        for (int i = idx; i < count(); i++) {
            ActiListItem item = (ActiListItem) itemAt(i);
            item.setYOrigin(yValue);
            yValue += item.minHeight();
        }

        sizeToMinSize();
    }


    public ListItem insertItemAt(int row) {
        ListItem newItem = super.insertItemAt(row);

        newItem.minHeight();

        return newItem;
    }

    public void removeItemAt(int idx) {
        ActiListItem anItem;

        anItem = (ActiListItem) itemAt(idx);
        anItem.noteRemovalFrom(this);

        // The origin is read before removal. The row that moves up into idx must start where the
        // removed row began.
        int yValue = anItem.getYOrigin();

        super.removeItemAt(idx);

        updateOriginsFromIndex(idx, yValue);
    }

    // -------------------- Event handlers --------------------

    public View viewForMouse(int x, int y) {
        View subview = null;
        ActiListItem clickedItem;

        clickedItem = (ActiListItem) itemForPoint(x, y);
        if (clickedItem != null) {
            // The y coordinate is made relative to the item's top before the item resolves its own
            // subview.
            subview = clickedItem.viewForMouse(x, y - rectForItem(clickedItem).y);
        }
        if (subview != null) {
            return subview;
        } else {
            return super.viewForMouse(x, y);
        }
    }

    public boolean mouseDown(MouseEvent event) {
        ListItem clickedItem;
        // A context-menu click selects only the row under the pointer and hands the item an event
        // in its own coordinates. It returns false, so no mouse tracking follows.
        if (PlatformUtils.isContextMenuTrigger(event)) {
            if ((clickedItem = itemForPoint(event.x, event.y)) != null) {
                selectOnly(clickedItem);
                event.y -= rectForItem(clickedItem).y;
                ((ActiListItem) clickedItem).rightClickDown(event);
                return false;
            }
        }

        return super.mouseDown(event);
    }

    public void selectItem(ListItem item) {
        setFocusedView(); // gain key events
        super.selectItem(item);

        if (item != null) {
            // Scrolling assumes every item is a ViewRootItem, and it uses the bounds of the
            // wrapped view.
            scrollRectToVisible(((ViewRootItem) item).getWrappedView().bounds());
        }
    }

    public void sendDoubleCommand() {
        // When an item handles the double click itself by returning true, the list's double
        // command is not sent.
        if (selectedItem() != null && !((ActiListItem) selectedItem()).doubleClick()) {
            super.sendDoubleCommand();
        }
    }

    public void keyDown(KeyEvent event) {
        int dex;

        // Up and Down are consumed even at the ends of the list, so the selection stays put and
        // the superclass never sees them.
        if (event.isUpArrowKey()) {
            if (selectedIndex() > 0) {
                dex = selectedIndex() - 1;
                selectItemAt(dex);
            }
            return; // eat it
        }
        if (event.isDownArrowKey()) {
            if (selectedIndex() < count() - 1) {
                dex = selectedIndex() + 1;
                selectItemAt(dex);
            }
            return; // eat it
        }
        if (event.isEndKey()) {
            // On an empty list this still asks for index 0.
            dex = count() > 1 ? count() - 1 : 0;
            selectItemAt(dex);
            return;
        }
        if (event.isHomeKey()) {
            dex = 0;
            selectItemAt(dex);
            return;
        }
        if (event.isReturnKey()) {
            if (selectedItem() != null)
                (new VizCardPropertiesDialog(((PeerNode) ((NodeItem) selectedItem()).getNode()).getPeerCard())).show();
            return;
        }
        if (event.isDeleteKey()) {
            if (selectedItem() != null)
                ((NodeItem) selectedItem()).getNode().performCommand("Remove", null);
            return; // eat it
        }

        super.keyDown(event);
    }

    public void removeAllItems() {
        // Notify the items that they are now offscreen before they are removed.
        for (int i = 0, count = count(); i < count; i++) {
            ((ActiListItem) itemAt(i)).noteRemovalFrom(this);
        }

        // Finally, call the rest of the method to really remove the list items.
        super.removeAllItems();
    }
}
