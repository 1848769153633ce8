/*
 * Serves as the root view of a Ding window and adds three behaviours to RootView: a minimum size
 * enforced by adjusting the size deltas given to subviews, keyboard handling for return, tab,
 * back-tab and space when no view has focus, and coordinate conversion and modal-session rules
 * that treat views inside a PopupMenu specially. A flag set through setShouldProcessEvents turns
 * off drawing and all event processing. processEvent records the navigation kind before passing
 * tab keys on, so code running inside that call can read it through getNavigation.
 */
package welrovik.ding.ui2;

import welrovik.util.ScreenUtils;

import netscape.application.Event;
import netscape.application.Graphics;
import netscape.application.KeyEvent;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.View;
import netscape.util.Vector;

public class DingRootView extends RootView {
    /**
     * Holds the non-negative minimum, while _oldMinSize keeps a minimum that is currently being
     * enforced, with 0 on an axis meaning none.
     */
    private Size _minSize = new Size(0, 0);
    private Size _oldMinSize = new Size(0, 0);
    public static final int NAVIGATION_NONE     = 0;
    public static final int NAVIGATION_TAB      = 1;
    public static final int NAVIGATION_BACKTAB  = 2;
    private int _navigation;
    private boolean _shouldProcessEvents = true;
    /**
     * The last mouse down that has not yet been followed by a mouse up.
     */
    private MouseEvent _mouseDownEvent;

    protected void setNavigation(int navigation) {
        _navigation = navigation;
    }

    public int getNavigation() {
        return _navigation;
    }

    protected void setShouldProcessEvents(boolean shouldProcessEvents) {
        _shouldProcessEvents = shouldProcessEvents;
    }

    protected boolean getShouldProcessEvents() {
        return _shouldProcessEvents;
    }

    /**
     * Negative values are clamped to 0 before they are stored here and passed to RootView.
     */
    public void setMinSize(int width, int height) {
        _minSize.width = Math.max(width, 0);
        _minSize.height = Math.max(height, 0);
        super.setMinSize(_minSize.width, _minSize.height);
    }

    /**
     * Returns the field itself, so changing the result changes the minimum.
     */
    public Size minSize() {
        return _minSize;
    }

    /**
     * Reports to subviews a size change measured from the clamped size rather than from the real
     * bounds. Example with minimum width 300: shrinking from 320 to 250 gives dWidth -70, which
     * becomes -70 + 50 = -20 and records 300; further changes below 300 pass 0; growing to 330
     * passes 330 - 300 = 30 and clears the record. Height follows the same steps, and afterwards
     * the external window, which must be a DingWindow, is asked to check its size later.
     */
    public void didSizeBy(int dWidth, int dHeight) {
        // adjust the size change while the bounds are below the minimum size
        Size minSize = minSize();
        int width = bounds().width;
        int height = bounds().height;
        int newWidth = dWidth;
        int newHeight = dHeight;
        if (_oldMinSize.width != 0 ) {
            if (minSize.width <= width) {
                newWidth = width - _oldMinSize.width;
                _oldMinSize.width = 0;
                // Marks the view for redrawing once the window is back at or above the minimum.
                setDirty(true);
            } else {
                newWidth = 0;
            }
        } else {
            if (minSize.width > width) {
                newWidth = newWidth + (minSize.width - width);
                _oldMinSize.width = minSize.width;
            }
        }
        if (_oldMinSize.height != 0) {
            if (minSize.height <= height) {
                newHeight = height - _oldMinSize.height;
                _oldMinSize.height = 0;
                setDirty(true);
            } else {
                newHeight = 0;
            }
        } else {
            if (minSize.height > height) {
                newHeight = newHeight + (minSize.height - height);
                _oldMinSize.height = minSize.height;
            }
        }
        
        super.didSizeBy(newWidth, newHeight);

        ((DingWindow)externalWindow()).checkSizeLater();
    }

    public void draw(Graphics g, Rect rect) {
        if (_shouldProcessEvents) {
            super.draw(g, rect);
        }
    }

    /**
     * Overridden to process return, tab and space keys appropriately when
     * no view has the focus.
     */
    public void processEvent(Event event) {
        if (!_shouldProcessEvents) {
            return;
        }

        // Reset on every event so that a tab setting from an earlier key does not linger.
        setNavigation(NAVIGATION_NONE);
        if (focusedView() == null && event.type() == KeyEvent.KEY_DOWN) {
            KeyEvent keyEvent = (KeyEvent)event;
            if (keyEvent.isReturnKey()) {
                // Return goes to the default button of the first dialog subview and is not passed
                // on to the superclass.
                DialogView dialogView = _getDialogView();
                if (dialogView != null && dialogView.getDefaultButton() != null) {
                    dialogView.getDefaultButton().keyDown(keyEvent);
                }
            } else if (keyEvent.isTabKey()) {
                setNavigation(NAVIGATION_TAB);
                super.processEvent(keyEvent);
            } else if (keyEvent.isBackTabKey()) {
                setNavigation(NAVIGATION_BACKTAB);
                super.processEvent(keyEvent);
            } else if (keyEvent.key == 32) {
                DialogView dialogView = _getDialogView();
                if (dialogView != null && dialogView.getActiveToggleButton() != null) {
                    dialogView.getActiveToggleButton().keyDown(keyEvent);
                }
            } else {
                super.processEvent(keyEvent);
            }
            return;
        }
            
        if (event instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent)event;
            // an unmatched mouse down gets a mouse up first
            if (mouseEvent.type() == MouseEvent.MOUSE_DOWN) {
                if (_mouseDownEvent != null) {
                    // The synthetic mouse up has position -1, -1 and reuses the modifiers of the
                    // pending mouse down; it is sent before the new down is recorded and
                    // processed.
                    super.processEvent(new MouseEvent(System.currentTimeMillis(),
                                                      MouseEvent.MOUSE_UP, -1, -1,
                                                      _mouseDownEvent.modifiers()));
                }
                _mouseDownEvent = mouseEvent;
            } else if (mouseEvent.type() == MouseEvent.MOUSE_UP) {
                _mouseDownEvent = null;
            }
        }
        super.processEvent(event);
    }

    /**
     * Checks only direct subviews and returns the first DialogView in subview order, or null when
     * there is none.
     */
    private DialogView _getDialogView() {
        Vector subviews = subviews();
        for (int i = 0; i < subviews.size(); i++) {
            if (subviews.elementAt(i) instanceof DialogView) {
                return (DialogView)subviews.elementAt(i);
            }
        }
        return null;
    }

    public boolean viewExcludedFromModalSession(View viewIn) {
        /*
         * Views contained in a popup menu are never excluded from the
         * modal session.
         */
        View editView = viewIn;
        // The walk starts with the view itself, so a PopupMenu passed in also counts.
        while (editView != null && !(editView instanceof PopupMenu)) {
            editView = editView.superview();
        }
        // Only a view with no PopupMenu ancestor can be excluded, and then only if RootView would
        // exclude it.
        if (editView == null && super.viewExcludedFromModalSession(viewIn)) {
            return true;
        }
        return false;
    }

    public void convertToView(View dstView, int xIn, int yIn, Point dstPt) {
        View editView = dstView;
        while (editView != null && !(editView instanceof PopupMenu)) {
            editView = editView.superview();
        }
        // Outside a popup menu the standard conversion is used.
        if (editView == null) {
            super.convertToView(dstView, xIn, yIn, dstPt);
            return;
        }
        // Inside a menu, the result in dstPt is relative to the nearest enclosing PopupMenu, even
        // when dstView is nested deeper inside it.
        Point absPt = ScreenUtils.convertToAbsolute(xIn, yIn, this);
        PopupMenu popupMenu = (PopupMenu)editView;
        // The menu's absolute position is subtracted from the absolute point. Example: absolute x
        // 210 with the menu at absolute x 200 gives 10.
        dstPt.x = absPt.x - popupMenu.getAbsoluteX();
        dstPt.y = absPt.y - popupMenu.getAbsoluteY();
    }
}
