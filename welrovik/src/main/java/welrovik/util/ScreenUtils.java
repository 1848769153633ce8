package welrovik.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Toolkit;

import netscape.application.ExternalWindow;
import netscape.application.FoundationPanel;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;

/**
 * A collection of utility methods for dealing with screen positions and
 * sizes.
 *
 */
public class ScreenUtils {
  //{{{ Constant definitions
  /*
   * Return values for various edge intersection queries.
   */
  public static final long INTERSECTS_LEFT_EDGE      = 0x00000001;
  public static final long INTERSECTS_RIGHT_EDGE     = 0x00000002;
  public static final long INTERSECTS_TOP_EDGE       = 0x00000004;
  public static final long INTERSECTS_BOTTOM_EDGE    = 0x00000008;
  public static final long INTERSECTS_NONE           = 0x00000000;
  //}}}
  
  //{{{ Class-wide immutable instance variables
  public static final int OVERLAP_INCREMENT = 20;
  //}}}
  
  private static ScreenUtils _instance = null;
  
  private Size _screenSize;
  private Point _defaultPosition;
  private boolean _accountForDecoration;
  private int _minorMargin;
  private int _majorMargin;

  //{{{ Constructor
  private ScreenUtils() {
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    
    _screenSize = new Size(d.width, d.height);
    _defaultPosition = new Point(0, 0);
    
    System.getProperty("java.vendor");
    System.getProperty("java.version");
    
    _accountForDecoration = true;

    // measure the window decoration around a sample content size
    ExternalWindow w = new ExternalWindow();
    int base = 100;
    Size windowSize = w.windowSizeForContentSize(base, base);
    
    // Decoration is measured once from 100x100 content. For example, a 108x130 window gives a
    // minor margin of 4 per side and a major margin of 130 - 104 = 26.
    _minorMargin = (windowSize.width - base) / 2;
    _majorMargin = windowSize.height - (base + _minorMargin);
  }
  //}}}
  
  //{{{ getScreenUtils() method
  public static ScreenUtils getScreenUtils() {
    if (_instance == null) {
      // Created on first use, so the screen size and margins are captured only once.
      _instance = new ScreenUtils();
    }
    
    return _instance;
  }
  //}}}
  
  //{{{ getScreenSize() method
  public static Size getScreenSize() {
    // Returns a copy so callers cannot change the cached size.
    return new Size(getScreenUtils()._screenSize);
  }
  //}}}
  
  //{{{ getMaxContentSize() methods
  public static Size getMaxContentSize() {
    return getMaxContentSizeForWindowSize(getScreenSize());
  }
  
  public static Size getMaxContentSizeForWindowSize(Size size) {
    return getMaxContentSizeForWindowSize(size.width, size.height);
  }
  //}}}

  //{{{ getMinorMargin() method
  public static int getMinorMargin() {
    return getScreenUtils()._minorMargin;
  }
  //}}}

  //{{{ getMajorMargin() method
  public static int getMajorMargin() {
    return getScreenUtils()._majorMargin;
  }
  //}}}

  //{{{ getMaxContentSizeForWindowSize() method
  /**
   * Returns the maximum size of the content for a window of the given
   * size, accounting for local vendor platform window decoration.
   *
   * @param width width of the window
   * @param height height of the window
   * @return the maximum size of the content of the given window
   */
  public static Size getMaxContentSizeForWindowSize(int width, int height) {
    if (getScreenUtils()._accountForDecoration) {
      // For example, a 1024x768 window with margins 4 and 26 gives 1016x738 of content.
      return new Size(width  - 2 * getMinorMargin(), 
                      height - (getMinorMargin() + getMajorMargin()));
    }
    else {
      return new Size(width, height);
    }
  }
  //}}}

  //{{{ intersectsLeftEdge() method
  public static boolean intersectsLeftEdge(Rect rect) {
    boolean result = true;
    
    // Only a negative x crosses the left edge. A rect touching the edge exactly does not
    // intersect; the same holds for the other edges.
    if (rect.x >= 0) {
      result = false;
    }
    
    return result;
  }
  //}}}

  //{{{ intersectsRightEdge() method
  public static boolean intersectsRightEdge(Rect rect) {
    boolean result = true;
    
    if (rect.x + rect.width <= getScreenSize().width) {
      result = false;
    }
    
    return result;
  }
  //}}}

  //{{{ intersectsTopEdge() method
  public static boolean intersectsTopEdge(Rect rect) {
    boolean result = true;
    
    if (rect.y >= 0) {
      result = false;
    }
    
    return result;
  }
  //}}}

  //{{{ intersectsBottomEdge() method
  public static boolean intersectsBottomEdge(Rect rect) {
    boolean result = true;
    
    if (rect.y + rect.height <= getScreenSize().height) {
      result = false;
    }
    
    return result;
  }
  //}}}

  //{{{ canFitOnscreen() method
  public static long canFitOnscreen(Rect rect) {
    // Flags combine with OR. INTERSECTS_NONE (0) means the rect lies wholly on screen.
    long fit = INTERSECTS_NONE;
    
    if (intersectsLeftEdge(rect)) {
      fit |= INTERSECTS_LEFT_EDGE;
    }

    if (intersectsRightEdge(rect)) {
      fit |= INTERSECTS_RIGHT_EDGE;
    }
    
    if (intersectsTopEdge(rect)) {
      fit |= INTERSECTS_TOP_EDGE;
    }

    if (intersectsBottomEdge(rect)) {
      fit |= INTERSECTS_BOTTOM_EDGE;
    }
    
    return fit;
  }
  //}}}

  //{{{ adjustOnscreen() method
  public static Rect adjustOnscreen(Rect rect) {
    Rect result = new Rect(rect);
    
    // Works on a copy and returns null when the rect is wider or taller than the screen. Pinning x
    // to 0 first is what exposes a too-wide rect. With a 1024 screen, x=900 and width=200 becomes
    // x=824.
    if (intersectsLeftEdge(result)) {
      result.x = 0;
      
      if (intersectsRightEdge(result)) {
        // cannot fit horizontally
        return null;
      }
    }
    else if (intersectsRightEdge(result)) {
      result.x = getScreenSize().width - result.width;
      
      if (intersectsLeftEdge(result)) {
        // cannot fit horizontally
        return null;
      }
    }

    if (intersectsTopEdge(result)) {
      result.y = 0;
      
      if (intersectsBottomEdge(result)) {
        // cannot fit vertically
        return null;
      }
    }
    else if (intersectsBottomEdge(result)) {
      result.y = getScreenSize().height - result.height;
      
      if (intersectsTopEdge(result)) {
        // cannot fit vertically
        return null;
      }
    }

    return result;
  }
  //}}}

  //{{{ convertToAbsolute() methods
  public static Point convertToAbsolute(int x, int y, View v) {
    return convertToAbsolute(new Point(x, y), v);
  }
  
  public static Point convertToAbsolute(Point p, View v) {
    FoundationPanel panel = v.rootView().panel();
    
    return convertToAbsolute(p.x, p.y, v, panel);
  }
  
  public static Point convertToAbsolute(int x, int y, View v, Component c) {
    return convertToAbsolute(new Point(x, y), v, c);
  }
  
  public static Point convertToAbsolute(Point p, View v, Component c) {
    // Converting to null gives root-view coordinates, and the component's screen position is then
    // added.
    Point r = v.convertPointToView(null, p);
    
    java.awt.Point q;
    try {
      // Throws when the component is not showing.
      q = c.getLocationOnScreen();
    }
    catch (IllegalComponentStateException e) {
      // Component is not on screen, so we will pretend that it is
      // at location (0, 0).
      q = new java.awt.Point(0, 0); 
      if (Debug.on) Debug.println("given component not on screen");
    }
    
    r.moveBy(q.x, q.y);
    
    return r;
  }
  //}}}

  //{{{ centerOnscreen() method
  public static Rect centerOnscreen(Rect toFrame) {
    Rect newFrame = new Rect(toFrame);
    Size maxSize = getScreenSize();

    // Integer division: a 300x200 frame on a 1024x768 screen moves to (362, 284).
    newFrame.moveTo(maxSize.width / 2 - newFrame.width / 2, 
                    maxSize.height / 2 - newFrame.height / 2);
    
    return newFrame;
  }
  //}}}

  //{{{ setInitialPosition() method
  /**
   * Set the position for the main Ding UI window so we can calculate any and
   * all subsequent default window position.
   *
   * @param point location of main ding window
   */
  public static void setInitialPosition(Point point) {
    // Copied so later changes to the caller's point do not move the default.
    getScreenUtils()._defaultPosition = new Point(point.x, point.y); 
  }
  //}}}

  //{{{ getNextPosition() method
  /**
   * Get next default position for a window so that they tend to appear
   * in the same place on the screen without overlapping.
   *
   * @param frame frame of the window being moved
   * @return next default position for the next window created in Ding
   */
  public static Point getNextPosition(Rect frame) {
    Rect box = new Rect(frame);    // make my own copy of the rectangle
    // p is the stored default itself, not a copy, so moving it advances the position for the next
    // call.
    Point p = ScreenUtils.getScreenUtils()._defaultPosition;
    
    // Each call cascades 20 pixels down and right, so (0,0) gives (20,20) first. An axis wraps to
    // 0 when the frame would cross the right or bottom edge.
    p.moveBy(OVERLAP_INCREMENT, OVERLAP_INCREMENT);
    
    box.moveTo(p.x, p.y);
    
    if (ScreenUtils.intersectsRightEdge(box)) {
      box.x = 0;
    }
    
    if (ScreenUtils.intersectsBottomEdge(box)) {
      box.y = 0;
    }

    p.moveTo(box.x, box.y);
    
    // A copy is returned so callers cannot move the stored default.
    return new Point(box.x, box.y);
  }
  //}}}
}
