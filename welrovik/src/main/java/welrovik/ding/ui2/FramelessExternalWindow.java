/*
 * AWT Window without a frame that hosts a netscape.application root view through a
 * StubFoundationPanel. Its owner is the nearest Frame above the given component, or above the main
 * application window's panel when none is given. Painting redraws the root view over the clip
 * rectangle. AWT mouse callbacks become application mouse events, queued on the application's
 * event loop with the root view as processor. moveTo records a position that show reapplies, and
 * the insets are always zero.
 */
package welrovik.ding.ui2;

import welrovik.util.PlatformUtils;

import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;

import netscape.application.Application;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Size;

public class FramelessExternalWindow extends Window {

  // Instance variables ////////////////////////////////////////////////////////////////////////

  private StubFoundationPanel _panel;
  private int _x, _y;
  private Component _parent;

  // Static methods ////////////////////////////////////////////////////////////////////////////

  private static Frame _findFrame(Component parent) {
    // With no parent the search starts at the main root view's external window panel, then climbs
    // getParent until a Frame is found, returning null if there is none.
    if (parent == null) {
	  parent = Application.application().mainRootView().externalWindow().panel();
	}
    while (parent != null) {
	  if (parent instanceof Frame) {
		return (Frame) parent;
	  }
	  parent = parent.getParent();
	}
	return null;
  }

  // Constructors //////////////////////////////////////////////////////////////////////////////

  public FramelessExternalWindow(Component parentWindowOrComponent) {
	super(_findFrame(parentWindowOrComponent));
	if (parentWindowOrComponent != null) {
	  _parent = parentWindowOrComponent;
	} else {
	  _parent = Application.application().mainRootView().externalWindow().panel();
	}
	_panel = new StubFoundationPanel(this);
  }

  public FramelessExternalWindow() {
	this(null);
  }

  // Accessors /////////////////////////////////////////////////////////////////////////////////

  public Component getParentComponent() {
	return _parent;
  }

  public RootView getRootView() {
	return getPanel().getRootView();
  }

  public RootView rootView() {
	return getRootView();
  }

  public void setRootView(RootView rootView) {
	getPanel().setRootView(rootView);
  }

  public StubFoundationPanel getPanel() {
	return _panel;
  }

  public StubFoundationPanel panel() {
	return getPanel();
  }

  public void setPanel(StubFoundationPanel panel) {
	_panel = panel;
  }

  // Drawing, events ///////////////////////////////////////////////////////////////////////////

  public void update(Graphics g) {
	// Calls paint directly, skipping the default AWT background clear, so the area is not cleared
	// before the root view draws over it.
	paint(g);
  }

  public void paint(Graphics g) {
	Rectangle r = g.getClipBounds();
	netscape.application.Graphics g2 =
	  new netscape.application.Graphics(getRootView());
	// Only the clipped area is redrawn: a clip at (10, 20) of 30 by 40 becomes the same Rect for
	// the root view.
	getRootView().draw(g2, new Rect(r.x, r.y, r.width, r.height));
	g2.dispose();
  }

  // AWT mouse callbacks are forwarded as netscape.application mouse events
  public boolean mouseDown(Event e, int x, int y) {
	_addEvent(new MouseEvent(e.when, MouseEvent.MOUSE_DOWN, x, y, e.modifiers));
	return true;
  }

  public boolean mouseDrag(Event e, int x, int y) {
	_addEvent(new MouseEvent(e.when, MouseEvent.MOUSE_DRAGGED, x, y, e.modifiers));
	return true;
  }

  public boolean mouseUp(Event e, int x, int y) {
	_addEvent(new MouseEvent(e.when, MouseEvent.MOUSE_UP, x, y, e.modifiers));
	return true;
  }

  public boolean mouseEnter(Event e, int x, int y) {
	_addEvent(new MouseEvent(e.when, MouseEvent.MOUSE_ENTERED, x, y, e.modifiers));
	return true;
  }

  public boolean mouseMove(Event e, int x, int y) {
	_addEvent(new MouseEvent(e.when, MouseEvent.MOUSE_MOVED, x, y, e.modifiers));
	return true;
  }

  public boolean mouseExit(Event e, int x, int y) {
	_addEvent(new MouseEvent(e.when, MouseEvent.MOUSE_EXITED, x, y, e.modifiers));
	return true;
  }

  private synchronized void _addEvent(netscape.application.Event ne) {
	// A processor already set on the event is kept; otherwise the root view becomes the processor.
	if (ne.processor() == null) {
	  ne.setProcessor(getRootView());
	}
	Application.application().eventLoop().addEvent(ne);
  }

  // Size / location ///////////////////////////////////////////////////////////////////////////

  public Rect getBoundsRect() {
	Rectangle r = super.getBounds();
	return new Rect(r.x, r.y, r.width, r.height);
  }

  public Size windowSizeForContentSize(int width, int height) {
	// With no frame and zero insets, window size and content size are the same.
	return new Size(width, height);
  }

  public void setMinSize(int width, int height) {
	Rect r = getBoundsRect();
	// Grows each side to at least the minimum and never shrinks it: bounds of 300 by 100 with a
	// minimum of 200 by 150 become 300 by 150.
	sizeTo((r.width > width) ? r.width : width,
		   (r.height > height) ? r.height : height);
  }

  public void sizeTo(int width, int height) {
	setSize(width, height);
  }

  public void moveTo(int x, int y) {
	_x = x;
	_y = y;
	setLocation(x, y);
  }

  public void show() {
	// addNotify creates the peer if it is missing; then the position from the last moveTo, or 0,0
	// if moveTo was never called, is reapplied while the current size is kept.
	if (!isDisplayable()) {
	  addNotify();
	}
	Rectangle r = super.getBounds();
	setBounds(_x, _y, r.width, r.height);
	super.show();
  }

  public Insets getInsets() {
	return s_zeroInsets;
  }

  public void hide() {
	  // Hiding an invisible window returns at once; on Unix the hide waits 300 ms on the calling
	  // thread first.
	  if (!isVisible()) {
		  return;
	  } else if (PlatformUtils.isUnix()) {
		  try {
			  Thread.currentThread().sleep(300);
		  } catch (InterruptedException ex) {}
	  }
	  super.hide();
  }

  // Class data ////////////////////////////////////////////////////////////////////////////////

  private static final Insets s_zeroInsets = new Insets(0, 0, 0, 0);

}
