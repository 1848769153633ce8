/*
 * Adapts an ItemView so it can sit in an ActiListView as a list item. The item registers itself
 * with the view and forwards double clicks, right clicks, installation and removal notices to it,
 * and takes its minimum size from the view's minSize when one is set. drawInRect paints nothing;
 * createGraphics instead gives out a list-view Graphics clipped and translated to this item's row,
 * so the view paints into that row. Hit-testing asks the wrapped view only while it is in the view
 * hierarchy, and otherwise falls back to the list item's default.
 */
package welrovik.ding.ui2.list;

import netscape.application.Graphics;
import netscape.application.ListItem;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.View;

/** A comprehensive wrapper for getting a view into an ActiListView that
  * handles all event passing, and works correctly whether the wrapped
  * item is in the viewhierarchy or not. */

/* start-ding-doc */
public class ViewRootItem extends ActiListItem {
    protected ItemView _wrappedView;

    public ViewRootItem(ItemView itemView) {
        setWrappedView(itemView);
    }

    /**
     * Links both ways: the view learns which item wraps it. A null argument fails on the
     * setWrappingItem call.
     */
    public void setWrappedView(ItemView itemView) {
        _wrappedView = itemView;
        _wrappedView.setWrappingItem(this);
    }

    public ItemView getWrappedView() {
        return _wrappedView;
    }

    public void noteBounds() {
        _wrappedView.updateBoundsIn(listView());
        _wrappedView.setHorizResizeInstruction(2);
    }

    /**
     * Finds this item's position and has the ActiListView recompute item origins from that index
     * on, so rows below move after this item's height changes. The cast assumes the list view is
     * an ActiListView.
     */
    public void noteHeightChange() {
        int index = listView().indexOfItem(this);
        ((ActiListView) listView()).updateOriginsFromIndex(index, -1);
    }

    /**
     * Any item holding a view asks for mouse events, so clicks reach the wrapped view.
     */
    public boolean wantsMouse() {
        if(_wrappedView == null) return false;
        return true;
    }

    public boolean doubleClick() {
        if(_wrappedView == null) return false;
        return _wrappedView.doubleClick();
    }

    public void rightClickDown(MouseEvent mouseEvent) {
        if(_wrappedView == null) return;
        _wrappedView.rightClickDown(mouseEvent);
    }

    /** also marks the wrapped view dirty so it redraws */
    public void setSelected(boolean isSelected) {
        if(_wrappedView != null) _wrappedView.setDirty(true);
        super.setSelected(isSelected);
    }

    public void drawInRect(Graphics g, Rect rect) {
    }

    public int minHeight() {
        if(_wrappedView != null) {
            return _wrappedView.minSize().height;
        } else return super.minHeight();
    }

    public int minWidth() {
        if(_wrappedView != null) return _wrappedView.minSize().width;
        else return super.minWidth();
    }

    /**
     * Example: if this item's row is at (0, 40) and is 200x20, the graphics is clipped to that
     * rect and translated by (0, 40), so the view draws at its own (0, 0).
     */
    public Graphics createGraphics() {
        Graphics g = ((View) listView()).createGraphics();
        Rect rect = listView().rectForItem(this);
        g.setClipRect(rect);
        g.translate(rect.x, rect.y);
        return g;
    }

    public RootView rootView() {
        return ((View) listView()).rootView();
    }

    /**
     * A view outside the hierarchy is never asked, and a null answer from the wrapped view also
     * falls back to the default.
     */
    public View viewForMouse(int x, int y) {
        View rc = null;
        if(_wrappedView != null && _wrappedView.isInViewHierarchy()) {
            rc = _wrappedView.viewForMouse(x, y);
        }
        if(rc == null) {
            return super.viewForMouse(x, y);
        } else return rc;
    }

    public void noteInstallationInListView(ActiListView lv) {
        _wrappedView.noteInstallationInListView(lv);
    }

    public void noteRemovalFrom(ActiListView lv) {
        _wrappedView.noteRemovalFrom(lv);
    }
} /* end-ding-doc */
