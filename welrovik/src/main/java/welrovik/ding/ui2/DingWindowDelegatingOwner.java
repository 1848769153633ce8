/*
 * Sits between a DingWindow and the framework: it runs the window's own hooks for each
 * notification and then passes the notification to the owner callers set, which may be null. For
 * will-hide and will-show, mayHide/mayShow is asked first and the true owner only if that allows
 * it. prehide/preshow then run only after both agree. As command target it maps CHECK_SIZE_CMD to
 * checkSize and SHOW_CMD to showSynchronously, matched by reference, and ignores any other
 * command.
 */
package welrovik.ding.ui2;

import netscape.application.Size;
import netscape.application.Target;
import netscape.application.Window;
import netscape.application.WindowOwner;

class DingWindowDelegatingOwner 
    extends Object 
    implements WindowOwner, Target
{
    /**
     * Hooks run only for notifications about this window, except in windowWillHide, which casts
     * and calls whatever window it is given.
     */
    private DingWindow _win;
    /**
     * Null means notifications stop at the window's hooks.
     */
    private WindowOwner _trueOwner;

    DingWindowDelegatingOwner(DingWindow w) 
    { 
	super(); 
	_win = w;
    }
    
    public void setTrueOwner(WindowOwner trueOwner) 
    {
	_trueOwner = trueOwner;
    }
    
    public WindowOwner getTrueOwner() 
    {
	return _trueOwner;
    }

    // Window notifications are forwarded to the DingWindow hooks and
    // then to the true owner, if any.

    public boolean windowWillHide(Window window) 
    {
	// Don't bother passing note to true owner if _win refused to hide.
	boolean result = ((DingWindow)window).mayHide() && 
	    (_trueOwner == null || _trueOwner.windowWillHide(window)); 
	if (result) ((DingWindow)window).prehide();
	return result;
    }

    public void windowDidHide(Window window) 
    { 
	if (window == _win) _win.posthide();
	if (_trueOwner != null) _trueOwner.windowDidHide(window);
    }

    public boolean windowWillShow(Window window) 
    {
	// Don't bother passing note to true owner if _win refused to show.
	boolean result = ((DingWindow)window).mayShow() &&
	    (_trueOwner == null || _trueOwner.windowWillShow(window)); 
	if (window == _win && result) _win.preshow();
	return result;
    }

    public void windowDidShow(Window window) 
    { 
	if (window == _win) _win.postshow();
	if (_trueOwner != null) _trueOwner.windowDidShow(window);
    }

    public void windowDidBecomeMain(Window window) 
    {
	if (window == _win) _win.becameMain();
	if (_trueOwner != null) _trueOwner.windowDidBecomeMain(window);
    }

    public void windowDidResignMain(Window window) 
    {
	if (window == _win) _win.resignedMain();
	if (_trueOwner != null) _trueOwner.windowDidResignMain(window);
    }

    public void windowWillSizeBy(Window window, Size delta) 
    {
	if (window == _win) _win.willSizeBy(delta);
	if (_trueOwner != null) _trueOwner.windowWillSizeBy(window, delta);
    }
   
    public void performCommand(String commandName, Object clientData) 
    {
	if (DingWindow.CHECK_SIZE_CMD == commandName) {
	    _win.checkSize();
	} else if (DingWindow.SHOW_CMD == commandName) {
            _win.showSynchronously();
        } 
    }
}
