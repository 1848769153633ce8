/*
 * Wraps a framework window so that every owner notification and deferred command goes through a
 * delegating owner that the constructor installs; any owner a caller sets is stored behind that
 * delegate. Showing is queued as a command on the main thread, where showSynchronously picks modal
 * or non-modal display from the _modal flag set just before. Geometry reads bounds(), which on
 * Unix recomputes the position from the panel's on-screen location. Sizing keeps the window no
 * smaller than its minimum size, which is enforced after each show and on setMinSize.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Main;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;
import welrovik.util.ScreenUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;

import netscape.application.Application;
import netscape.application.Bitmap;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.WindowOwner;

public class DingWindow extends welrovik.ding.ui2.PatchedWindow 
{
    public static String DEFAULT_ICON_NAME = "logoframes/frame1.gif";
    // These are command constants and so use intern() on them.
    static String CHECK_SIZE_CMD = "DingWindow.checkSize".intern();
    /**
     * DingWindowDelegatingOwner.performCommand matches commands by reference with ==, so callers
     * must pass these exact constants, not equal strings built elsewhere.
     */
    static String SHOW_CMD = "DingWindow.showSynchronously".intern();

    /**
     * Starts at 0x0, so checkSize changes nothing until setMinSize is called; setMinSize changes
     * this object in place, and minSize() returns the same instance.
     */
    private Size _minimumSize = new Size(0, 0);
    /**
     * Captured once from the screen size at construction; maxSize hands out copies.
     */
    private Size _maximumSize = ScreenUtils.getScreenSize();
    private Size _preferredSize;
    private Bitmap _iconBitmap;
    /**
     * This is the owner the superclass actually sees, and it is also the target for SHOW_CMD and
     * CHECK_SIZE_CMD.
     */
    private DingWindowDelegatingOwner _delegatingOwner;
    /**
     * Set by show/showModally before SHOW_CMD is queued; read later by showSynchronously,
     * _showIcon and getAWTInsets.
     */
    private boolean _modal = false;
    /**
     * Only stored here; it is applied to the superclass when the window is shown.
     */
    private boolean _resizable = true;

    public DingWindow() 
    {
	this(TITLE_TYPE);
    }

    public DingWindow(int windowType) 
    {
	super(windowType);

        // The root view must be a DingRootView before any show or hide, because showSynchronously
        // and prehide cast rootView() to it.
        panel().setRootView(new DingRootView());
	_delegatingOwner = new DingWindowDelegatingOwner(this);
        // The delegate stays the superclass owner for the window's lifetime, because the
        // overridden setOwner below never replaces it.
        super.setOwner(_delegatingOwner);
    }
    
    public void setOwner(WindowOwner owner) 
    {
        // Only the forwarding target changes; null is allowed, and the delegate then skips
        // forwarding.
        _delegatingOwner.setTrueOwner(owner);
    }
    
    public WindowOwner owner() 
    {
        // Returns the caller's owner, not the delegate, so owner() returns what setOwner was
        // given.
        return _delegatingOwner.getTrueOwner();
    }

///============================================================================
/// Geometry
///============================================================================

    public Rect bounds() 
    {
	// On other platforms, or while hidden, the superclass bounds are returned unchanged.
	Rect bounds = super.bounds();
	
	// On unix, take the on-screen location of the panel and subtract
	// the AWT window insets to get the frame's position.

        if (PlatformUtils.isUnix() && this.isVisible()) {
            try {
                // Before the panel is on screen AWT throws IllegalComponentStateException; that
                // exception and NPE are caught, and the superclass bounds are kept.
                Point pt = panel().getLocationOnScreen();
                Insets in = getAWTWindow().getInsets();

                // Example: a panel at (110, 130) with insets left 5 and top 25 gives a frame
                // origin of (105, 105).
                pt.x -= in.left;
                pt.y -= in.top;
                
                bounds.moveTo(pt.x, pt.y);
            } catch (IllegalComponentStateException e) {
            } catch (NullPointerException e) {
            }
        }

	return bounds;
    }

    public void sizeTo(int width, int height) 
    {
	// The origin comes from the corrected bounds(), so resizing keeps the Unix-adjusted position.
	Rect bounds = bounds();
	setBounds(bounds.x, bounds.y, width, height);
    }
    
    public void sizeBy(int dw, int dh) 
    {
	Rect bounds = bounds();
	// Example: a 400x300 window given sizeBy(20, -10) becomes 420x290 at the same origin.
	setBounds(bounds.x, bounds.y,
		  bounds.width + dw, bounds.height + dh);
    }

    public void moveBy(int dx, int dy) 
    {
	Rect bounds = bounds();
	setBounds(bounds.x + dx, bounds.y + dy, bounds.width, bounds.height);
    }


///============================================================================
/// Displaying / Lifecycle
///============================================================================

    public void show() 
    {
	_modal = false;
        // The delegate's performCommand turns SHOW_CMD into showSynchronously, which reads _modal
        // as set on the line above.
        Main.getMain().performCommandInMainThread(_delegatingOwner, 
                                                  SHOW_CMD, null, true);
    }

    public void showModally() 
    {
	_modal = true;
        Main.getMain().performCommandInMainThread(_delegatingOwner, 
                                                  SHOW_CMD, null, true);
    }

    /**
     * Runs when the delegate receives SHOW_CMD.
     */
    synchronized void showSynchronously()
    {
	// Don't show this window again if it is already shown.

	if (isVisible()) {
            if(Debug.on) Debug.println("---------------------" + 
                                       "DingWindow.show[Modally]():\n");
	    if(Debug.on) Debug.println("Attempted to show an already" +
                                       " visible window (PROBABLY A BUG):");
	    Thread.dumpStack();
	    if(Debug.on) Debug.println("---------------------");
	    return;
	}

         ((DingRootView)rootView()).setShouldProcessEvents(true);

	if (_modal) {
	    // When the platform does not support resizable modals, the superclass keeps its own
	    // resizable setting.
	    if (PlatformUtils.supportsResizableModals()) {
		super.setResizable(_resizable);
	    }
	    // Any Throwable from the modal show is caught here and logged only when Debug.on, so the
	    // caller never sees the failure.
	    try {
		super.showModally();
	    }
	    catch (NullPointerException e) {
		// Exceptions while showing modally are logged and ignored.
            if (Debug.on) Debug.printException(e, true);
            if (Debug.on) Debug.debugln("IGNORED");
	    } catch (Throwable t) {
            if (Debug.on) Debug.printException(t, true);
            if (Debug.on) Debug.debugln("IGNORED");
	    }
	}
	else {
	    // The non-modal path always applies the stored _resizable.
	    super.setResizable(_resizable);
	    super.show();
	}
    }

    /**
     * Asked by the delegate's windowWillShow; returning false vetoes the show, and the true owner
     * is then never asked.
     */
    protected boolean mayShow() 
    { 
	return true; 
    }

    public void preshow() { }

    public void postshow() 
    {
        panel().requestFocus();    
        // Runs after display, when bounds and content size reflect the real borders that
        // _updateMinSize needs.
        _updateMinSize();
    }	

    /**
     * Asked by the delegate's windowWillHide; returning false vetoes the hide and skips prehide.
     */
    protected boolean mayHide() 
    { 
	return true; 
    }

    protected void prehide() 
    { 
        if (Debug.on) Debug.print("<dw.prehide>");

        // Stop processing events, then give pending clicks time to be
        // handled before the window goes away.
        ((DingRootView)rootView()).setShouldProcessEvents(false);
	try {
		// The pause is 500 ms on Unix and 250 ms elsewhere; an interrupt ends it early without
		// rethrowing.
		Thread.currentThread().
                    sleep(PlatformUtils.isUnix() ? 500 : 250);
	}
	catch (InterruptedException ex) {}
    }

    public void hide() 
    {
        if (Debug.on) Debug.debugln("[<dw.hide begin>");
	// Reset the root view's focused view before hiding.
        try {
            // The focus reset runs even on an already hidden window; an NPE here is ignored.
            rootView().setFocusedView(rootView());
        } catch (NullPointerException e) {
        }

	// A window that is already hidden skips both the pause and super.hide.
	if (!isVisible()) {
	    return;
	}
	
        try {
            // A fixed 250 ms wait on the calling thread before the hide itself.
            Thread.currentThread().sleep(250);
        } catch (InterruptedException ex) { }

        try {
            super.hide();
        } catch (NullPointerException e) { 
            // This occurs when we get close events in wrong places in 
            // the order -- e.g. 
            // mayClose ... postClose ... mayClose ... postClose
            if (Debug.on) Debug.debugln("+ win.hide() - multiple hide");
        }

        if (Debug.on) Debug.debugln("<dw.hide done>");
    }

    public void posthide() 
    { 
        if (Debug.on) Debug.print("<dw.posthide>]");
    }

    public void dispose() 
    {
	// hide() returns at once for a hidden window, so dispose still reaches super.dispose.
	hide();
        try {
            super.dispose();
        } catch (NullPointerException e) { 
            // This occurs when we get close events in wrong places in 
            // the order -- e.g. 
            // mayClose ... postClose ... mayClose ... postClose
            if (Debug.on) Debug.debugln("+ win.hide() - multiple hide");
        }
    }

///============================================================================
/// Sizing
///============================================================================

    public void setMinSize(int minWidth, int minHeight) 
    {
	_minimumSize.width = minWidth;
	_minimumSize.height = minHeight;
        
        // A hidden window picks up the new minimum in postshow.
        if (this.isVisible()) {
	    _updateMinSize();
	}
    }

    public Size minSize() 
    {
	return _minimumSize;
    }

    private void _updateMinSize() 
    {
	Size minSize = minSize();

        // Make minSize include the window insets.
	int bordersWidth = bounds().width - this.contentSize().width;
	// Borders are the outer size minus the content size; example: bounds 420x330 with content
	// 400x300 give borders of 20x30, so a minimum of 200x150 becomes 180x120 for the root view.
	int bordersHeight = bounds().height - this.contentSize().height;

	super.setMinSize(minSize.width, minSize.height);
	rootView().setMinSize(_minimumSize.width - bordersWidth,
			      _minimumSize.height - bordersHeight);

        // Grows the window now if its current size is below the new minimum.
        checkSize();
    }

    // Schedules checkSize() to run later on the application.
    public void checkSizeLater() {
	// Runs later through the delegate, whose performCommand maps CHECK_SIZE_CMD to checkSize.
	Application.application().performCommandLater(_delegatingOwner, CHECK_SIZE_CMD, null);
    }

    public void checkSize() {
        Size minSize = minSize();

        // Sizes only grow, never shrink; example: bounds 150x400 with a minimum of 200x150 lead to
        // sizeTo(200, 400), and sizeTo is skipped when nothing changes.
        int width = Math.max(bounds().width, minSize.width);
        int height = Math.max(bounds().height, minSize.height);
        if (width != bounds().width || height != bounds().height) {
            sizeTo(width, height);
        }
    }

    public Size maxSize() 
    {
	// Returns a copy, so callers cannot change the stored maximum.
	return new Size(_maximumSize);
    }

    public synchronized void setResizable(boolean resizable) 
    {
        // Takes effect at the next showSynchronously.
        _resizable = resizable;
    }

    public void adjustPositionOnscreen()
    {
        Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
	Rect r = bounds();
        // Each axis is clamped on its own, with the left or top edge checked first; example: on a
        // 1024-wide screen, a window at x 900 that is 300 wide moves to x 724.
        if (r.x < 0) {
            r.moveTo(0, r.y);
        } else if ((r.x + r.width) > ss.width) {
            r.moveTo(ss.width - r.width, r.y);
        }
        if (r.y < 0) {
            r.moveTo(r.x, 0);
        } else if ((r.y + r.height) > ss.height) {
            r.moveTo(r.x, ss.height - r.height);
        }
        moveTo(r.x, r.y);
    }

///============================================================================
/// Window Delegate - for DingWindowDelegatingOwner
///============================================================================

    public void willSizeBy(Size delta) {}

    public void becameMain() 
    {   
    }

    public void resignedMain() {}

    public void performCommand(String command, Object clientData)
    {
        try {
            super.performCommand(command, clientData);
        } catch (NoSuchMethodError e) { 
            if (Debug.on) Debug.debugln("+ win.hide() - multiple hide");
            return;
        }
    }
    

///============================================================================
/// Handling the little icon that shows up on the edge of the browser.
///============================================================================

    private synchronized void _showIcon() 
    {
        // Modal windows get no icon.
        if (_modal) return;
        _setIconOnFrame(this.getAWTFrame());
    }

    private synchronized void _setIconOnFrame(Frame internalFrame) 
    {
        // Copies the icon's pixels into a new bitmap before flushing it.
        Bitmap iconBitmap = _iconBitmap;
        // With no bitmap set, the default named icon is used.
        if (iconBitmap == null) {
            iconBitmap = Bitmap.bitmapNamed(DEFAULT_ICON_NAME);
        }
        int[] pixels = new int[iconBitmap.height() * iconBitmap.width()];
        iconBitmap.grabPixels(pixels);
        new Bitmap(pixels, iconBitmap.width(), iconBitmap.height()).flush();
    }

    public void setIconBitmap(Bitmap bitmap) 
    {
        _iconBitmap = bitmap;
        // A visible window updates its icon at once; a hidden one only stores the bitmap.
        if (this.isVisible()) _showIcon();
    }
    
    // Returns the AWT window's insets, or platform defaults when there
    // is no AWT window.
    public Insets getAWTInsets() 
    {
        Container awtWindow = this.getAWTWindow();
	Insets result;
	
	// Uses the live AWT insets when a window exists, and otherwise platform defaults chosen by the
	// modal flag and by whether a menu is present.
	if (awtWindow != null) {
		result = awtWindow.getInsets();
	}
	else {
	    boolean hasMenu = (this.menu() != null);
	    if (_modal) {
		result = PlatformUtils.getDefaultDialogInsets(hasMenu);
	    }
	    else {
		result = PlatformUtils.getDefaultFrameInsets(hasMenu);
	    }		
	}
	System.out.println("return awt insets for " + this + ": " + result);
	return result;
    }
}
