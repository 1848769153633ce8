package welrovik.ding.ui2;

import welrovik.ding.ui2.widgets.DingButton;
import welrovik.util.PlatformUtils;
import welrovik.util.ScreenUtils;

import com.objectspace.jgl.Array;

import netscape.application.BezelBorder;
import netscape.application.Border;
import netscape.application.Color;
import netscape.application.Event;
import netscape.application.ExternalWindow;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Size;
import netscape.application.Target;
import netscape.application.View;

/**
   A PopupMenu implements the positioning and dismissal behaviour normally 
   exhibited by popup menus.

   <P><P><H2>Dev note</H2><P>
   Window positions do not account for the window's border and title
   bar, so the menu would not appear exactly where it was requested.
   A dummy window is used to estimate the border and title bar sizes,
   and menus without a parent are shifted by that amount.
*/

public class PopupMenu extends RootView implements Target, PopupMenuProviderI {
    /**
     * Starting width for layout; draw may raise it to the drawn width.
     */
    private int 	_minWidth;

    public static final int 	INSET = 1;
    public static final char 	SEPARATOR = ';';
    /** These represent offsets from where the user requests that the
	window should pop up (a drop site) and where the window actually
	appears. They are measured by <CODE>_setCorrection</CODE>;
	negative values mean they haven't been measured yet. */
    private static int  	_verticalCorrection = -1;
    private static int 		_horizontalCorrection = -1;
    /**
     * Only menus without a parent register here; popping one up pops down the previous one.
     */
    private static PopupMenu    _currentMenu = null;  // Only one at a time
    private static Event        _teardownEvent = null;
    private static PopupMenu    _torndownMenu = null;
    private static Target       _torndownTarget = null;
    /** The difference between the window size and the size of its
	content; these fudge factors are assigned in the constructor. */
    private int 		_topFudge;
    private int 		_rightFudge;
    /** The +/- specifies where the popup should lie relative to the
	origin at which it is invoked. */
    private int 		_xOffset;
    private int 		_yOffset;
    
    private Color 		_background = Color.lightGray;
    private Color 		_foreground = Color.black;
    private Color 		_disabledForeground = Color.white;
    private Border 		_border = BezelBorder.raisedBezel();
    private Font		_font = Font.fontNamed("Default", 0, 11);
    private boolean		_etched = false;
    /**
     * Replaced in the constructor; _minWidth is still 0 at this point.
     */
    private Rect 		_bounds = new Rect (0, 0, _minWidth, 0);
    private Size		_regularItemSize;
    private int 		_labelOffset;
    private PatchedWindow 	_window;

    private boolean		_up              = false;
    private PopupMenu 		_parent;
    private Point 		_absolutePosition = new Point();
    private boolean 		_damaged         = true;

    private DingButton 		_menuButton;
    private DynamicBitmap 	_pullRight;
    private PopupMenu 		_activeSubmenu; 
    private Array 		_items = new Array();
    private PopupMenuItem 	_highlightedItem;
    public static final int 	NO_HIGHLIGHTED_ITEM = -1;
    private int 		_highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
    private Target 		_target;
    private static boolean 	_userDragging;
    private MouseEvent		_initialEvent;
    private boolean 		_mouseDefinitelyMoved = false;
    private PopupMenuManagerI _manager;
    private String 		_name;

    static {
        // Need to include classes of submenu and other menu items,
        // since otherwise, they won't be automatically included if
        // they're generated only with meta-commands placed in menu
        // text contents.
        PopupMenuSubmenuItem.include();
    }

    public PopupMenu (String name, PopupMenu parent) {
	// The corrections are static, so only the first menu constructed measures them.
	if (_verticalCorrection < 0) _setCorrection();
	
	_name = name;
	_parent = parent;
        if (_parent != null) {
            _window = new PatchedWindow(0);
        }
        else _window = new PatchedWindow(0);

	_window.setBackgroundColor(Color.lightGray);
	_bounds = new Rect(0, 0, 0, 0);
 
	// A window for 0x0 content is all border and title bar: if it comes out 8 wide and 30 high,
	// _rightFudge is 8 and _topFudge is 30.
	ExternalWindow W = _window;
	Size s = W.windowSizeForContentSize(_bounds.width, _bounds.height);
	_topFudge = s.height - _bounds.height;
	_rightFudge = s.width - _bounds.width;
	_xOffset = 0;
	_yOffset = 0;

        W.setMinSize(_bounds.width, _bounds.height);
	W.rootView().sizeTo(_bounds.width, _bounds.height);

	_pullRight = DynamicBitmap.bitmapNamed("style/rightarrow.gif");
    }

    public PopupMenu(String name) {
        this(name, null);
    }

    public PopupMenu(PopupMenu m) {
        this("", m);
    }

    public PopupMenu() {
        this("", null);
    }

    public void setManager(PopupMenuManagerI p) {
	_manager = p;
    }

    public boolean mayPopdown() {
	return true;
    }

    /** If you have a new way of rendering your menu, then implement
        PopupMenuProviderI in your base class. */
    public PopupMenu getMenu() {
	return this;
    }

    /**
     * A current menu that refuses to pop down stays current, and m is not registered.
     */
    private static synchronized void _becomeCurrentMenu (PopupMenu m) {
        if (_currentMenu != null) {
            System.out.println("_becomeCurrentMenu() questionable branch");
            // Current menu refuses to go down; keep it as the current one.
            if (!_currentMenu.mayPopdown()) return;

            _currentMenu.popdown();
        }
        _currentMenu = m;
    }

    private static synchronized void _emptyCurrentMenu (PopupMenu m) {
        // If another menu is current, that menu is popped down instead, and its own popdown clears
        // the slot.
        if (_currentMenu != m) {
            System.out.println("_emptyCurrentMenu() questionable branch");
            // Have a problem
            if (_currentMenu.mayPopdown())
                _currentMenu.popdown();
            return;
        }
        _currentMenu = null;
    }


    /** Pops down the current menu when an event arrives that is not
     *  aimed at it or at one of its open submenus. The torn down menu
     *  and its target are remembered, so that the click that tore the
     *  menu down does not pop the same menu straight back up
     *  (see <CODE>mayPopup</CODE>). */
    public static void teardownCheck(Event e) {
        // Cleared on every call, so mayPopup refuses only until the next event is checked.
        _teardownEvent = null;

        if (_currentMenu == null) return;
        if (_currentMenu.isSomehowTargettedBy(e)) return;

        // The first two cases are mouse events and fall through, so they tear the menu down as
        // well; the other listed types tear it down without being remembered.
        switch (e.type()) {
        case -3:
        case -1:
	    // Mouse events: remember them unless they trigger a context menu.
	    if (!PlatformUtils.isContextMenuTrigger((MouseEvent)e)) _teardownEvent = e;
            // fall through
        case -28:
        case -27:
        case -26:
        case -25:
        case -24:
        case -21:
            // Remembered so that mayPopup can refuse reopening this menu for the same target.
            _torndownMenu = _currentMenu;
            _torndownTarget = _currentMenu.getTarget();
	    _currentMenu.popdown();
            break;
        default:
            break;
        }
    }

    /**
     * True when the event goes to this menu or anywhere along its chain of open submenus.
     */
    private boolean isSomehowTargettedBy(Event e) {
        if (_activeSubmenu == null) {
            if (e.processor() != this) return false;
            return true;
        }
        if ((e.processor() == this) ||
            _activeSubmenu.isSomehowTargettedBy(e)) return true;
        return false;
    }

    public void setMinWidth (int m) {
	_minWidth = m;
	_layout();
    }

    /** Remove items already in the menu. */
    public void discardAllItems() {
	_items = new Array();
	_layout();
    }

    /**
     * Sizes only grow within one pass; _layout() clears them first, so removed or shrunk items no
     * longer widen the menu.
     */
    private void _layout(int startindex) {
	// Every item gets the same size: the largest minimum size over
	// all items. Items are then stacked downwards inside the border.
	int i, yOffset;
	PopupMenuItem pmi;
	DynamicBitmap icon = null;

	if (_regularItemSize == null) {
	    // Establish sizes for regular item dimensions, if not yet established.
	    _regularItemSize = new Size(_minWidth, 0);
	}
	for(i = 0; i < _items.size(); i++) {
	    pmi = (PopupMenuItem)_items.at(i);
	    Size ms = pmi.minimumSize();
	    // Once an earlier item has an icon, items without one still
	    // need room for an icon column.
	    if (icon != null && pmi.getIcon() == null) 
		ms.width += (5 + PopupMenuItem.ICON_SIZE.width);
	    if (ms.width > _regularItemSize.width) 
		_regularItemSize.width = ms.width;
	    if (ms.height > _regularItemSize.height) 
		_regularItemSize.height = ms.height;
	    if (pmi.getLabelOffset() > _labelOffset) 
		_labelOffset = pmi.getLabelOffset();
	    if (icon == null) icon = pmi.getIcon();
	}
	// Determine size of menu that we would like to be.
	yOffset = INSET;
	// Worked example: INSET 1, _topFudge 20, _yOffset 0 and three items 16 high stack from y 21 to
	// 69, giving a menu 71 high and the item width plus 2 wide.
	int minx = INSET + _xOffset;
	int miny = yOffset + _topFudge + _yOffset;
	for(i = 0; i < _items.size(); i++) {
	    pmi = (PopupMenuItem)_items.at(i);
	    pmi.setBounds(minx, miny,  _regularItemSize.width, 
			  _regularItemSize.height);
	    pmi.setLabelOffset(_labelOffset);
	    miny += pmi.getBounds().height;
	}
	_bounds = new Rect(
			   _xOffset,  _yOffset,  
			   INSET + INSET + _regularItemSize.width,  miny + INSET + INSET);
	this.sizeTo(_bounds.width, _bounds.height);
    }

    private void _layout() {
	_regularItemSize = null;
	_labelOffset = 0;
	_layout(0);
    }

    /** if dragging or adding/removing packages causes changes to the
	view, need a way for user of PopupMenu to tell it to layout by
	itself. */
    public void layout() {
	_layout();
    }

    public void add(PopupMenuItem pmi, int place) {
        // A negative or out-of-range place appends; add(pmi) relies on this by passing the size.
        if (place < 0 || place >= _items.size()) { 
	    _items.add(pmi);
	    _layout(_items.size()-1);
	}
	else { 
	    _items.insert(place, pmi);
	    _layout(place);
	}

	pmi.setParent(this);
    }

    public void add(PopupMenuItem pmi) {
        add(pmi, _items.size());
    }
    
    /**
     * Removal does not relayout, so callers call layout() afterwards. Out-of-range places return
     * null.
     */
    public PopupMenuItem remove(int place) {
        if ((place >= 0) && (place < _items.size())) {
            PopupMenuItem pmi = (PopupMenuItem)_items.at(place);

            _items.remove(place);

            return pmi;
        }
        return null;
    }

    public PopupMenuItem get(int place) {
        return (PopupMenuItem)_items.at(place);
    }

    public long canFitOnscreenAt(int x, int y) {
	return ScreenUtils.canFitOnscreen(new Rect(x, y, getBounds().width, getBounds().height));
    }

    private void _adjustOnscreen() {
        Rect r;
	r = ScreenUtils.adjustOnscreen(new Rect(_absolutePosition.x, _absolutePosition.y, getBounds().width, getBounds().height));
	if (r != null)
	    _absolutePosition.moveTo(r.x, r.y);
    }

    /** Measure the border and title bar of a dummy window, so that menu
        placement can be corrected. No correction is applied on 1.0
        versions of Java. */
    private void _setCorrection() {
        int right, bottom;

        System.getProperty("java.vendor");
        String version = System.getProperty("java.version");
        // Correction is skipped for versions starting with "10" or "1.0", unless the version
        // string starts with "Microsoft".
        boolean needcorrection = (!version.startsWith("10") && !version.startsWith("1.0")) || 
            (version.startsWith("Microsoft"));

        if (needcorrection) {
	    ExternalWindow W = new ExternalWindow();
	    
            // Assumes each side border is half the extra width and the bottom border as thick as a
            // side; a 108x130 window gives right 4 and bottom 26.
            Size s = W.windowSizeForContentSize(100,100); 
            
            right = (s.width-100)/2; 
            bottom = s.height - (100 + right);
        }
        else {
            right = 0;
            bottom = 0;
        }

        _horizontalCorrection = right;
        _verticalCorrection = bottom;
    }

    protected void calculateAbsolutePosition(int x, int y) {
        _absolutePosition.moveTo(x, y);
	// Top-level menus are shifted by the border correction; submenu coordinates are relative to
	// the parent's absolute position.
	if (_parent == null) {
            _absolutePosition.moveBy(_horizontalCorrection, _verticalCorrection);
            return;
        }
        _absolutePosition.moveBy(_parent.getAbsoluteX(), _parent.getAbsoluteY());
    }

    /** A menu that was just torn down by a click may not pop up again
        for the same target. */
    public boolean mayPopup() {
        // Only the menu torn down by the last recorded click is refused, and only for the same
        // target.
        if ((_teardownEvent != null) && 
            (this == _torndownMenu) &&
            (_target == _torndownTarget)) {
            return false;
        }
        return true;
    }


    /** Pops up menu at panel coordinates.  */
    public synchronized void popup(int x, int y, boolean coordinatesAreAbsolute) {
        // A refused popup still resets the menu button so it does not stay pressed.
        if (!mayPopup()) {
            if (_menuButton != null) _menuButton.setState(false);
            return;
        }
        else if (!_up) {
            // A menu already up is left where it is; only top-level menus claim the current slot.
            if (_parent == null) _becomeCurrentMenu(this);
            _up = true;
            _damaged = true;		// redraw whole menu

            // This will put us in our correct place on the root view
            ((View)(_window.rootView())).sizeTo(_bounds.width, _bounds.height);
            _window.setMinSize(_bounds.width, _bounds.height);
            // The window height includes _yOffset because items are laid out that far down.
            _window.sizeTo(_bounds.width, _bounds.height+_yOffset);

            _window.panel().setRootView(this);
            ((View)(_window.rootView())).setBounds(new Rect(_bounds.x, _bounds.y, _bounds.width, _bounds.height));

            if (coordinatesAreAbsolute)
	        _absolutePosition.moveTo(x,y);
            else
	        calculateAbsolutePosition(x,y);

	    // Move menu onscreen if it doesn't fit.
            if (canFitOnscreenAt(_absolutePosition.x, _absolutePosition.y) != 0) {
                _adjustOnscreen();
            }

            // Must make sure all these are reset before showing window:
            //  windows can send events bottom-up
            _initialEvent = null;
            _mouseDefinitelyMoved = false;

            // Now _absolutePosition should be a drop site.
            _window.moveTo(_absolutePosition.x, _absolutePosition.y);
            _window.moveToFront();

	    _window.show();
        }
    }

    /** Pops up menu at coordinates relative to the parent menu, or
        corrected for the window border if there is no parent. */
    public void popup(int x, int y) { popup(x, y, false); }

    /** Pops up menu at the given screen coordinates. */
    public void popupAbsolute(int x, int y) { popup(x, y, true); }

    protected int getAbsoluteX() { return _absolutePosition.x; }
    protected int getAbsoluteY() { return _absolutePosition.y; }

    public synchronized void popdown() {
        if (_up) {

            if (_parent == null) { 
                _emptyCurrentMenu(this);
            }
            _up = false;
            // Clearing the highlight means a later popup starts with nothing selected.
            if (_highlightedItem != null) {
	        _highlightedItem.setHighlighted(false);
	        _highlightedItem = null;
	        _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
            }
            // Open submenus close with their parent, recursively.
            if (_activeSubmenu != null && _activeSubmenu.isUp()) {
                _activeSubmenu.popdown();
	        _activeSubmenu = null;
            }
            _window.hide();
            if (_menuButton != null) _menuButton.setState(false);
	}
    }


    public void dispose() { 
	// Popping down first makes a top-level menu leave the current-menu slot before its window goes
	// away.
	popdown();
	_window.dispose();
    }

    /** Button whose state is reset when the menu pops down. */
    public void setMenuButton(DingButton m) {
        _menuButton = m;
    }
    public synchronized PopupMenu getActiveSubmenu() { 
        return _activeSubmenu;
    }
    public synchronized void setActiveSubmenu(PopupMenu m) { 
        _activeSubmenu = m;
    }

    public Rect bounds() {
        return getBounds();
    }

    public Rect getBounds() {
	return _bounds;
    }

    public synchronized boolean isUp() {  return _up; }

    public void draw(Graphics g, Rect rect) {
        g.setClipRect(rect, false);
	// The background is filled only after popup or setDamaged, not on every redraw.
	if (_damaged) {
	    g.setColor(_background);
	    g.fillRect(rect);
	    _damaged = false;
	}
	for (int i = 0; i < _items.size(); i++) {
            PopupMenuItem item = (PopupMenuItem)_items.at(i); 
            int w=rect.width-2;
            // w is the drawn width less the 2-pixel border; when it exceeds both the first item
            // and _minWidth the menu widens and relays out, e.g. a rect 120 wide sets _minWidth to
            // 118.
            if (i == 0) {  // regard outer border
                if ( (w>item.getBounds().width)  && (w>_minWidth) ) {
                    setMinWidth(w);
                }
            }
            ((PopupMenuItem)_items.at(i)).draw(g);
	}
        _border.drawInRect(g, getBounds());
        g.sync();
    }

    protected void setDamaged() { _damaged = true; }

    public Font getFont() {
	return _font;
    }

    public void setFont(Font f) {
	_font = f;
    }

    public void setEtched(boolean e) {
	_etched = e;
    }

    public boolean getEtched() {
	return _etched;
    }

    public static synchronized boolean isUserDragging() {
        return _userDragging;
    }

    public static synchronized void setUserDragging(boolean dragging) {
        _userDragging = dragging;
    }

    public boolean wantsMouseEventCoalescing() { return false; }

    /** Make us be the top popup menu in the application. */
    public synchronized void moveToFront() {
	this.setFocusedView(this);
	_window.moveToFront();
    }

    /** Keep an open submenu in front of this menu when it is clicked. */
    public boolean mouseDown(MouseEvent e) {
	if (_activeSubmenu != null && _activeSubmenu.isUp()) {
	    _activeSubmenu.moveToFront();
	}
	return true;
    }

    public void mouseUp (MouseEvent e) {
	// Events at (-1,-1) never select an item.
	if(e.x != -1 && e.y != -1) {
	    itemSelected(e);
	}
    }

    public void mouseDragged(MouseEvent e) {
	if(_definitiveMotion(e)) {
	    itemHighlighted(e);
        }
    }

    /** The first mouse event after popping up is only recorded; motion
        counts once the mouse has left that initial position. */
    private boolean _definitiveMotion(MouseEvent e) {
        // Once set, the flag stays until popup resets it; a move of a single pixel is enough.
        if (!_up) return false;
        if (_mouseDefinitelyMoved) return true;

        if (_initialEvent == null) {
            _initialEvent = e;
            _mouseDefinitelyMoved = false;
            return false;
        }
        else if (Math.abs(e.x-_initialEvent.x) > 0 ||
                 Math.abs(e.y-_initialEvent.y) > 0) {
            _mouseDefinitelyMoved = true;
            return true;
        }
        else {
            return false;
        }
    }

    /** Mouse motion only highlights items once the mouse has really
        moved away from where it was when the menu popped up, so that
        an item under the drop site is not highlighted by accident. */
    public void mouseMoved(MouseEvent e) {
        setUserDragging(false);
        if(_definitiveMotion(e)) {
            itemHighlighted(e);
        }
    }
    
    public void mouseEntered(MouseEvent e) {
        setUserDragging(false);
        if(_definitiveMotion(e)) {
            itemHighlighted(e);
        }
    }

    public void mouseExited(MouseEvent e) {
	// A highlighted submenu item gets exit events at (-1,-1) passed on,
	// instead of losing the selection.
        if (_highlightedItem != null &&
            _highlightedItem instanceof PopupMenuSubmenuItem && 
            e.x == -1 && e.y == -1) {
            _highlightedItem.mouseTrack(e);
        }
	else if (isUp())
	    noSelection(e);
    }

    protected synchronized void itemHighlighted(MouseEvent e) {
        Rect bdg;
	// If the highlighted item stays highlighted after tracking, nothing else changes; otherwise
	// the old item is redrawn cleared and the item under the mouse is looked up.
	if (_highlightedItem != null) {
            _highlightedItem.mouseTrack(e);

            if (_highlightedItem.isEnabled() && !_highlightedItem.isHighlighted()) {
                // clear previous
                _highlightedItem.mouseExited(e);
                bdg = _highlightedItem.getBounds();
                _window.rootView().redraw(bdg);
                _findHighlightedItem(e);
                if (_highlightedItem != null) {
                    _highlightedItem.mouseTrack(e);
                    bdg = _highlightedItem.getBounds();
                    _window.rootView().redraw(bdg);
                }

            }
	}
        else {
	    // With nothing highlighted, an open submenu is closed before a new item is looked up.
	    if (_activeSubmenu != null && _activeSubmenu.isUp()) {
		_activeSubmenu.popdown();
	    }

            _findHighlightedItem(e);
            if (_highlightedItem != null) {
                _highlightedItem.mouseTrack(e);

                // only if shift happened do redraw
                if (_highlightedItem.isHighlighted()) {

                    bdg = _highlightedItem.getBounds();

                    _window.rootView().redraw(bdg);
                }
            }
        }
    }

    /** Finds the item under the mouse. Without a highlighted item all
        items are scanned; otherwise the scan starts at the highlighted
        item and goes up or down depending on the mouse position. A
        disabled item under the mouse, or no item, leaves nothing
        highlighted. */ 
    private void _findHighlightedItem(MouseEvent e) {
        PopupMenuItem item = null;
        int index = -1;

        if (_highlightedItem != null) {
            if (_highlightedItem.getBounds().contains(e.x, e.y)) return;

            // The up and down scans rely on _layout stacking items downwards in index order. A
            // mouse exactly at the item's top edge but outside it matches neither branch and
            // clears the highlight.
            if (e.y < _highlightedItem.getBounds().y) {
                // up
                for (index = _highlightedItemIndex-1; index >= 0; index--) {
                    item = (PopupMenuItem)_items.at(index);
                    if ((item.getBounds()).contains(e.x, e.y)) {
                        if (item.isEnabled()) {
                            _highlightedItem = item;
                            _highlightedItemIndex = index;
                            return; 
                        }
                        else {
                            _highlightedItem = null;
                            _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
                            return; 
                        }
                    }
		}
            }
            else if (e.y > _highlightedItem.getBounds().y) {
                // down
                for (index = _highlightedItemIndex+1; index < _items.size(); index++) {
                    item = (PopupMenuItem)_items.at(index);
                    if ((item.getBounds()).contains(e.x, e.y)) {
                        if (item.isEnabled()) {
                            _highlightedItem = item;
                            _highlightedItemIndex = index;
                            return; 
                        }
                        else {
                            _highlightedItem = null;
                            _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
                            return; 
                        }
                    }
            }
            }
        }
        else {
            for (index = 0; index < _items.size(); index++) {
	        item = (PopupMenuItem)_items.at(index); 
                if (item.getBounds().contains(e.x, e.y)) {
                    if (item.isEnabled()) {
                        _highlightedItem = item;
                        _highlightedItemIndex = index;
                        return; 
                    }
                    else {
                        _highlightedItem = null;
                        _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
                        return; 
                    }
                }
            }
        }
        _highlightedItem = null;
        _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
    }

    protected synchronized void itemSelected(MouseEvent e) {
	if (_highlightedItem != null) {
            _highlightedItem.mouseClick(e);
        } 
        else if (mayPopdown()) {
            // A click with nothing highlighted closes the menu.
            popdown();
        }
    }

    public Target getTarget() { return _target; }
    public void setTarget(Target t) { _target = t; }

    public void performCommand(String command, Object argument) {
        // "validateSelectedView" is ignored; any other command pops the menu down, then reaches
        // the target prefixed with the menu name, e.g. name "file" and command "open" give
        // "file;open".
        if (!command.equals("validateSelectedView")) {
            if (mayPopdown()) popdown();

            if (_target != null) {
                if (_name.equals("")) {
                    _target.performCommand(command, argument);
                } else {
                    _target.performCommand(_name+SEPARATOR+command, argument);
                }
            }
        }
    }

    protected synchronized void noSelection(MouseEvent e) {
        if (_highlightedItem != null) {
	    _highlightedItem.mouseExited(e);
	    // _findHighlightedItem only ever highlights enabled items, so only an enabled one needs
	    // redrawing.
	    if (_highlightedItem.isEnabled()) {
                _window.rootView().redraw(_highlightedItem.getBounds());
            }
        }
        _highlightedItem = null;
        _highlightedItemIndex = NO_HIGHLIGHTED_ITEM;
    }


    public DynamicBitmap getPullRight() { return _pullRight; }
    public void setPullRight(DynamicBitmap p) { _pullRight = p; }    

    public Graphics createGraphics() {
	return new Graphics(this);
    }

    public PatchedWindow getWindow() { return _window; }

    public synchronized PopupMenuItem getHighlightedItem() { return _highlightedItem; }

    public synchronized int getHighlightedItemIndex() { return _highlightedItemIndex; }

    protected Array getItems() { return _items; }


    /** Find an Item in the current menu with the name at the front if
        the parameter, unless said parameter contains a `;', in which
        case itemNamed() is called from the subitem with that
        name. The algorithm is a depth-first search.
    */
    public PopupMenuItem itemNamed(String name) {
        String rest = null;
        String subname;
        // Example: "a;b;c" finds the first item named "a" and asks it for "b;c"; null when no item
        // matches.
        int index = name.indexOf(SEPARATOR);

        if (index == -1) {
            subname = name;
        } else {
            subname = name.substring(0,index);
            rest = name.substring(index+1);
        }
        for (int i = 0; i < _items.size(); i++) {
            PopupMenuItem pmi = (PopupMenuItem)_items.at(i);
            if (pmi.isNamed(subname)) {
                if (rest != null) {
                    return pmi.itemNamed(rest);
                }
                else {
                    return pmi;
                }
            }
        }
        return null;
    }
}
