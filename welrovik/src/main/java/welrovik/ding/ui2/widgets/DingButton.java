/*
 * Extends the Button with mouse-over images and borders, tooltips, disabled images, drop-down
 * menus and mouse-button sensitivity. mouseEntered, mouseExited and mouseDragged toggle _mouseOver
 * and mark the button dirty, so the drawing methods pick the mouse-over border or image. Mouse
 * moves and entries start a TextTip timer, and performCommand shows the tip on a "showTip"
 * command. mouseDown filters by sensitivity and then either drops the provider's menu or defers to
 * Button. keyDown lets Return or space fire the command, and _commandSent drops further sends
 * until mouseUp or the next key press.
 */
package welrovik.ding.ui2.widgets;

import welrovik.ding.ui2.DialogView;
import welrovik.ding.ui2.DisabledBitmap;
import welrovik.ding.ui2.PopupMenu;
import welrovik.ding.ui2.PopupMenuProviderI;
import welrovik.util.PlatformUtils;
import welrovik.util.ScreenUtils;

import netscape.application.BezelBorder;
import netscape.application.Bitmap;
import netscape.application.Border;
import netscape.application.Button;
import netscape.application.Color;
import netscape.application.EmptyBorder;
import netscape.application.Font;
import netscape.application.Graphics;
import netscape.application.Image;
import netscape.application.KeyEvent;
import netscape.application.MouseEvent;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.View;

/** A fancier button class with mouse-over images and borders, tips,
  * disabled images and drop-down menus.
  */

/* start-ding-doc */
public class DingButton extends Button {
    private netscape.application.Image _mouseOverImage;
    private Border _mouseOverBorder;
    private boolean _mouseOver = false;
    /**
     * Kept beside the superclass flag so isTransparent is true if either flag is set;
     * setBorderedAndTransparent sets only this one.
     */
    private boolean _yesImReallyTransparentDammit = false;
    private PopupMenuProviderI _menuProvider;
    private boolean _rightJustifyMenu = false;
    private Image _disabledImage;
    private String _tip;

    // mouse button sensitivity flags
    public static final int LEFT_CLICK_SENSITIVE = 1;
    /**
     * Bit flags meant to be combined with |; a sensitivity of 3 accepts both plain and
     * context-menu clicks.
     */
    public static final int RIGHT_CLICK_SENSITIVE = 2;
    /**
     * By default only clicks with no modifiers are accepted.
     */
    private int _sensitivity = LEFT_CLICK_SENSITIVE;

    /**
     * Recorded on each accepted mouseDown and cleared on enter and exit.
     */
    private Point _mouseDownPoint;
    private boolean _commandSent = false;
    private boolean _defaultTabbing = true;

    public DingButton(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /**
     * Type 1 is the type that keyDown toggles with space and that willBecomeSelected reports to
     * the enclosing DialogView.
     */
    public static Button createCheckButton(int x, int y, int width, 
                                           int height) {
        DingButton rc = new DingButton(x, y, width, height);
        rc.setType(1);
        rc.setTransparent(true);
        rc.setAltImage(netscape.application.Bitmap
                       .bitmapNamed("style/checkbox-on.gif"));
        rc.setImage(netscape.application.Bitmap
                    .bitmapNamed("style/checkbox-off.gif"));
        rc.setImagePosition(0);
        rc.setBordered(false);
        return rc;
    }
    
    /**
     * Type 2 is not handled in keyDown, so its key presses go straight to Button.keyDown.
     */
    public static Button createRadioButton(int x, int y, int width, 
                                           int height) {
        DingButton rc = new DingButton(x, y, width, height);
        rc.setType(2);
        rc.setTransparent(true);
        rc.setImage(netscape.application.Bitmap
                                .bitmapNamed("style/radio-clear.gif"));
        rc.setAltImage(netscape.application.Bitmap
                       .bitmapNamed("style/radio.gif"));
        rc.setDisabledImage(
            netscape.application.Bitmap.bitmapNamed("style/radio-gray.gif"));
        rc.setImagePosition(0);
        rc.setBordered(false);
        return rc;
    }

    public static Button createPushButton(int x, int y, int width, int height) {
        Button rc = new DingButton(x, y, width, height);
        rc.setType(0);
        rc.setRaisedBorder(BezelBorder.raisedBezel());
        rc.setLoweredBorder(BezelBorder.loweredBezel());
        return rc;
    }

    /**
     * Looks flat until hovered: the raised border is empty, the mouse-over border is raised and
     * the pressed border is lowered. setBorderedAndTransparent keeps the fill off while the border
     * is drawn.
     */
    public static Button createIconBarButton(int x, int y, 
                                             int width, int height) {
        DingButton rc = new DingButton(x, y, width, height);
        rc.setType(0);
        rc.setBorderedAndTransparent(true);
        rc.setMouseOverBorder(SimpleBorder.raised());
        rc.setRaisedBorder(EmptyBorder.emptyBorder());
        rc.setLoweredBorder(SimpleBorder.lowered());
        return rc;
    }

    public static ShuttleButton createShuttleButton(int x, int y, int w, 
                                                    int h) {
        return new ShuttleButton(x, y, w, h);
    }

    public static DingPopup createPopup(int x, int y, int w, int h) {
        return new DingPopup(x, y, w, h);
    }

    public netscape.application.Image disabledImage() {
        return _disabledImage;
    }

    public void setDisabledImage(netscape.application.Image image) {
        _disabledImage = image;
    }

    public void setMouseOverImage(netscape.application.Image image) {
        _mouseOverImage = image;
    }

    public void setMouseOverBorder(Border b) {
        _mouseOverBorder = b;
    }

    /**
     * The one flag turns the superclass border on and sets only the local transparency flag.
     */
    public void setBorderedAndTransparent(boolean transparent) {
        super.setBordered(transparent);
        _yesImReallyTransparentDammit = transparent;
    }
    
    public void setMenuProvider(PopupMenuProviderI p) {
        _menuProvider = p;
    }
        
    public PopupMenuProviderI getMenuProvider() {
        return _menuProvider;
    }

    public void setMenuRightJustify(boolean flag) {
        _rightJustifyMenu = flag;
    }
    
    public void setTransparent(boolean transparent) {
        super.setTransparent(transparent);
        _yesImReallyTransparentDammit = transparent;
    }
    
    public boolean isTransparent() {
        return super.isTransparent() || _yesImReallyTransparentDammit;
    }

    public String getTip() {
        return _tip;
    }
    
    public void setTip(String t) {
        _tip = t;
    }

    public int getSensitivity() {
        return _sensitivity;
    }

    public void setSensitivity(int i) {
        _sensitivity = i;
    }

    public Point getMouseDownPoint() {
        return _mouseDownPoint;
    }

    protected boolean getCommandSent() {
        return _commandSent;
    }

    protected void setCommandSent(boolean flag) {
        _commandSent = flag;
    }

    // controls whether keyboard navigation can select this button
    public void setDefaultTabbing(boolean flag) {
        _defaultTabbing = flag;
    }

    public boolean getDefaultTabbing() {
        return _defaultTabbing;
    }

    /**
     * Setting default tabbing to false keeps keyboard navigation from selecting this button,
     * whatever the superclass allows.
     */
    public boolean canBecomeSelectedView() {
        if(!getDefaultTabbing()) return false;
        return super.canBecomeSelectedView();
    }

    /**
     * When disabled, swaps in light gray as the raised color only for the superclass drawing and
     * then restores it. When bordered, adjusts the clip rect in place: it shrinks by 3 each way
     * and shifts by 2 when pressed or by 1 when not. Example: a 40x20 clip at (0,0) becomes 37x17
     * at (1,1) when up and at (2,2) when pressed, so the content moves one pixel down-right on
     * press.
     */
    public void drawViewBackground(Graphics g, Rect clip, boolean clicked) {
        if(!isEnabled()) {
            Color old = raisedColor();
            setRaisedColor(Color.lightGray);
            super.drawViewBackground(g, clip, clicked);
            setRaisedColor(old);
        } else if(isBordered()) {
            clip.sizeBy(-3, -3);
            if(clicked) {
                loweredBorder().drawInRect(g, 0, 0, bounds.width, 
                                           bounds.height);
                // The fill stays inside the border margins, e.g. a 40-wide button with a
                // widthMargin of 4 is filled 36 wide, starting at leftMargin.
                if(!isTransparent()) {
                    g.setColor(loweredColor());
                    g.fillRect(loweredBorder().leftMargin(), 
                               loweredBorder().topMargin(), 
                               bounds.width - loweredBorder().widthMargin(), 
                               bounds.height - 
                               loweredBorder().heightMargin());
                }
                clip.moveBy(2, 2);
            } else {
                if(_mouseOver && _mouseOverBorder != null) {
                    _mouseOverBorder
                        .drawInRect(g, 0, 0, bounds.width, bounds.height);
                } else {
                    raisedBorder().drawInRect(g, 0, 0, bounds.width, 
                                              bounds.height);
                }
                if(!isTransparent()) {
                    g.setColor(raisedColor());
                    g.fillRect(raisedBorder().leftMargin(), 
                               raisedBorder().topMargin(), 
                               bounds.width - 
                               raisedBorder().widthMargin(),
                               bounds.height - raisedBorder().heightMargin());
                }
                clip.moveBy(1, 1);
            }
        } else { // no border
            if(!isTransparent()) {
                if(clicked) g.setColor(loweredColor());
                else g.setColor(raisedColor());
                g.fillRect(0, 0, bounds.width, bounds.height);
            }
        }
    }

    public void drawViewInterior(Graphics g, String title, 
                                 netscape.application.Image image, Rect rect) {
        // A disabled button uses the set disabled image, or else a DisabledBitmap built from the
        // normal image on each draw. Mouse-over images apply only when enabled.
        if(!isEnabled() && image != null) {
            if(_disabledImage != null) {
                image = _disabledImage;
            } else {
                image = new DisabledBitmap((netscape.application.Bitmap)image);
            }
        } else if(_mouseOver && _mouseOverImage != null) {
            image = _mouseOverImage;
        }
        super.drawViewInterior(g, title, image, rect);
    }

    public void drawViewTitleInRect(Graphics g, String title, 
                                    Font font, Rect titleRect,
                                    int alignment) {
        // Empty or null titles draw nothing.
        if(title == null || title.length() ==0) return;
        Color c = null;
        if(isEnabled()) c = titleColor();
        else c = disabledTitleColor();
        g.setFont(font);

        int newline_i = title.indexOf('\n');
        if(newline_i == -1) {
            _drawEtchedTitle(g, title, c, titleRect, alignment);
            return;
        }

        // Each line gets one string height, so "A\nB" draws A in the first line's rect and B one
        // line lower.
        Rect r = new Rect(titleRect);
        r.height = font().fontMetrics().stringHeight();
        String s = title;
        while(newline_i != -1) {
            _drawEtchedTitle(g, s.substring(0,newline_i), c, r, alignment);
            r.y += r.height;
            s = s.substring(newline_i+1);
            newline_i = s.indexOf('\n');
        }
        _drawEtchedTitle(g, s, c, r, alignment);
    }

    /**
     * Draws the text one pixel up and left of the rect, and changes r itself rather than a copy.
     */
    private void _drawEtchedTitle(Graphics g, String title, Color color, 
                                  Rect r, int alignment) {
        g.setColor(color);
        r.x--; r.y--;
        g.drawStringInRect(title, r, alignment);
    }
    
    /** Does nothing; these buttons draw no emphasis. */
    public void setEmphasis(boolean set) {
    }

    private void _prepTip(MouseEvent e) {
        TextTip.startTimerForTarget(this, 
                                    ScreenUtils.convertToAbsolute(e.x, e.y+20, 
                                                                  this));
    }

    /**
     * Skips the tip when the window is missing or hidden, when the state is set (as while a menu
     * is up), when there is no tip text, or when a tip already shows.
     */
    private void _showTip() {
        if(rootView() == null || rootView().externalWindow() == null ||
           !rootView().externalWindow().isVisible()) return;
        if(state()) return; // don't show when menu is up
        if(_tip == null || TextTip.isTipShowing()) return;
        TextTip.display(_tip);
    }

    private void _cancelTip() {
        TextTip.close();
    }
    
    public void performCommand(String command, Object data) {
        if(command.equals("showTip")) {
            _showTip();
            return;
        }
        super.performCommand(command, data);
    }

    /**
     * A click with no modifiers counts as a left click, and a context-menu trigger counts as a
     * right click; any other modifier mix is refused. Example: with sensitivity 2 a plain click is
     * refused and a context-menu click is accepted.
     */
    private boolean _isSensitiveToEvent(MouseEvent e) {
        if(e.modifiers() == 0) {
            if((_sensitivity & LEFT_CLICK_SENSITIVE) == 0) return false;
            return true;
        }
        if(PlatformUtils.isContextMenuTrigger(e)) {
            if((_sensitivity & RIGHT_CLICK_SENSITIVE) == 0) return false;
            else return true;
        }
        return false;
    }

    /**
     * The tip is cancelled on every press, even a refused one. With a menu provider set, this
     * returns false, so Button does not track the press.
     */
    public boolean mouseDown(MouseEvent event) {
        _cancelTip();
        if(_isSensitiveToEvent(event)) {
            _mouseDownPoint = new Point(event.x, event.y);
            if(_menuProvider != null) {
                _dropMenu();
                return false;
            }
            return super.mouseDown(event);
        }
        return false;
    }

    /**
     * Right-justified x is width - menuWidth + 1; for a 60-wide button and a 100-wide menu that is
     * -39, so the menu's right edge lines up with the button's. The state is set before popup,
     * which also blocks tips.
     */
    private void _dropMenu() {
        PopupMenu menu = _menuProvider.getMenu();
        menu.setMenuButton(this);
        Point p = null;
        if(_rightJustifyMenu) {
            p = ScreenUtils
                .convertToAbsolute(width()-menu.getBounds().width+1, 
                                   height(), this);
        } else {
            // subtract 1 to align borders
            p = ScreenUtils.convertToAbsolute(-1, height(), this);
        }
        setState(true);
        menu.popupAbsolute(p.x, p.y);
    }

    /**
     * super.mouseUp still sees any flag left by a key press; clearing it afterwards lets the next
     * send go through.
     */
    public void mouseUp(MouseEvent event) {
        super.mouseUp(event);
        setCommandSent(false);
    }
    
    public void sendCommand() {
        // Skipped while a key press has already sent the command. It is dropped until the next
        // mouseUp or key press.
        if(!getCommandSent()) super.sendCommand();
    }

    public void mouseMoved(MouseEvent event) {
        _prepTip(event);
        super.mouseMoved(event);
    }

    /**
     * Redraws only when the pointer crosses the button's edge during a drag.
     */
    public void mouseDragged(MouseEvent event) {
        boolean mouseOver = _mouseOver;
        _mouseOver = containsPoint(event.x, event.y);
        if(_mouseOver != mouseOver) setDirty(true);
        super.mouseDragged(event);
    }

    public void mouseEntered(MouseEvent event) {
        _mouseOver = true;
        setDirty(true);
        _mouseDownPoint = null;
        _prepTip(event);
	super.mouseEntered(event);
    }

    public void mouseExited(MouseEvent event) {
        _mouseOver = false;
        setDirty(true);
        _mouseDownPoint = null;
        _cancelTip();
	super.mouseExited(event);
    }

    /**
     * Return on type 0 or space on type 1 (which first flips the state) clears the flag so
     * sendCommand goes through, then sets it so repeat sends are dropped. Other keys go to Button.
     */
    public void keyDown(KeyEvent event) {
        if(type() == 0) {
            if(event.isReturnKey()) {
                setCommandSent(false);
                sendCommand();
                setCommandSent(true);
                return;
            }
        } else if(type() == 1) {
            if(event.key == ' ') {
                setState(!state());
                setCommandSent(false);
                sendCommand();
                setCommandSent(true);
                return;
            }
        }
        super.keyDown(event);
    }
    
    /**
     * Walks up the superviews to the nearest DialogView, or returns null if none encloses this
     * button.
     */
    protected DialogView getDialogView() {
        View v = superview();
        DialogView rc = null;
        while(v != null && !(v instanceof DialogView)) {
            v = v.superview();
        }
        if(v != null) rc = (DialogView) v;
        return rc;
    }

    /**
     * A toggle button registers as the dialog's active toggle while selected. On unselect it
     * clears the entry only if it still points here, so a button that has since taken over keeps
     * its place.
     */
    public void willBecomeSelected() {
        if(type() == 1) {
            DialogView dv = getDialogView();
            if(dv != null) {
                dv.setActiveToggleButton(this);
            }
        }
        super.willBecomeSelected();
    }

    public void willBecomeUnselected() {
        if(type() == 1) {
            DialogView dv = getDialogView();
            if(dv != null && dv.getActiveToggleButton() == this) {
                dv.setActiveToggleButton(null);
            }
        }
        super.willBecomeUnselected();
    }
} /* end-ding-doc */
