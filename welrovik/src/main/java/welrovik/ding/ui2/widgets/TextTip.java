package welrovik.ding.ui2.widgets;

import welrovik.util.PlatformUtils;
import welrovik.util.ScreenUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;

import netscape.application.AWTCompatibility;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.Point;
import netscape.application.Rect;
import netscape.application.Target;
import netscape.application.Timer;

/**
 * A single shared tip window serves the whole program; every static method works on _instance,
 * which is created on first use and then reused rather than disposed.
 */
public class TextTip extends Window {
  
  public final static int GAP = 3;
  public final static int TIMEOUT = 500;
  public static final String SHOW_CMD = "showTip";
  public static final Color TIP_COLOR = new Color(255,255,204);

  private static Frame _lastFrame = null;

  /**
   * An AWT Window needs an owner Frame, so one invisible Frame is created once and owns the tip
   * window.
   */
  private static Frame _findFrame() {
    if (_lastFrame == null) {
      _lastFrame = new Frame();
    }
    return _lastFrame;
  }

  private BorderedAWTLabel _label = new BorderedAWTLabel();
  private Timer _timer;
  private static TextTip _instance = null;
  private static Point _popupPoint = null;

  private TextTip() {
    super(_findFrame());
    add(_label);
  }

  /* Returns the contents of the current tip.
   */
  public static String getText() {
    // Requires an earlier display or startTimerForTarget call, because _instance is null until
    // then.
    return _instance._label.getText();
  }

  /* Displays a tip at the last tip location.
   */
  public static void display(String text) {
    // Uses the point from the last startTimerForTarget(t, p) call, or the origin if none was
    // given.
    if (_popupPoint == null) {
      _popupPoint = new Point(0,0);
    }
    display(_popupPoint.x,_popupPoint.y,text,Font.defaultFont());
  }

  /* Displays a tip at the given point.
   */
  public static void display(int x, int y, String text) {
    display(x,y,text,Font.defaultFont());
  }

  /* Displays a tip at the given point with the given font.
   */
  public static void display(int x, int y, String text, Font f) {
    if (PlatformUtils.getPlatformName().equals("Windows 95")) {
      display(x,y,text,f,Color.yellow);
    } else {
      display(x, y, text, f, TIP_COLOR);
    }
  }

  /* Displays a tip at the given point with the given color.
   */
  public static void display(int x, int y, String text, Color c) {
    display(x,y, text,Font.defaultFont(),c);
  }

  private static void _checkInstance() {
    if (_instance == null) {
      _instance = new TextTip();
    }
  }

  /* Displays a tip at the given point with the given font and color.
   */
  public static void display(int x, int y, String text, Font f, Color c) {
    // On Mac OS no tip is ever shown and no window is created.
    if (PlatformUtils.isMacOS()) {
      return;
    }

    _checkInstance();
    // Stops a pending popup so the timer does not fire again over the text being shown now.
    if (_instance._timer != null) { _instance._timer.stop(); }
    _instance._label.setText(text);
    if (c != null) {
      _instance.setBackground(AWTCompatibility.awtColorForColor(c));
    } else {
      _instance.setBackground(AWTCompatibility.awtColorForColor(Color.lightGray));
    }
    if (f != null) {
      _instance._label.setFont(AWTCompatibility.awtFontForFont(f));
    } else {
      _instance._label.setFont(AWTCompatibility.awtFontForFont(Font.defaultFont()));
    }
    // The location must be set before _resize, which reads getBounds() and may move the window
    // back onto the screen.
    _instance.setLocation(x,y);
    _instance._resize();
    _instance.setVisible(true);
  }

  /* Closes the current tip if there is one.
   */
  public static void close() {
    if (_instance != null) {
      _instance.setVisible(false);
      // Stopping the timer keeps a pending popup from reopening the tip after it was closed.
      if (_instance._timer != null) {
	_instance._timer.stop();
      }
    }
  }

  /* Returns true if there is a tip displayed, false otherwise.
   */
  public static boolean isTipShowing() {
    if (_instance != null) {
      return _instance.isVisible();
    }
    return false;
  }

  /* Starts a timer to popup a tip on the given target at the given point.
   */
  public static void startTimerForTarget(Target t, Point p) {
    _popupPoint = p;
    startTimerForTarget(t);
  }

  /* Starts a timer to popup a tip on the given target.
   */
  public static void startTimerForTarget(Target t) {
    if (System.getProperty("java.version").startsWith("1.0")) {
      return;
    }
    // Does nothing while a tip is visible. Otherwise each call restarts the countdown, so the
    // target gets SHOW_CMD TIMEOUT (500) ms after the last call.
    if (isTipShowing()) {
      return;
    }
    _checkInstance();
    if (_instance._timer == null) {
      _instance._timer = new Timer(t,SHOW_CMD,TIMEOUT);
    } else if (t != _instance._timer.target()) {
      _instance._timer.setTarget(t);
    }
    if (_instance._timer.isRunning()) {
      _instance._timer.stop();
    }
    _instance._timer.start();
  }

  /* Returns the target to which this window is currently attached.  Returns
   * null if no window or timer currently exists.
   */
  public static Target getTarget() {
    // The target stays set after close(), because the timer is kept and only retargeted.
    if (_instance != null && _instance._timer != null) {
      return _instance._timer.target();
    }
    return null;
  }

  private void _resize() {
    Dimension d = _label.getPreferredSize();
    setSize(d.width, d.height);
    // On Solaris the label is placed at (-1,-1) inside the window, elsewhere at (0,0).
    if (PlatformUtils.getPlatformName().equals("Solaris")) {
      _label.setLocation(-1,-1);
    } else {
      _label.setLocation(0,0);
    }
    _label.setSize(d.width,d.height);
    Rectangle rect = getBounds();
    Rect btRect = ScreenUtils.adjustOnscreen
      (new netscape.application.Rect(rect.x, rect.y, rect.width, rect.height));
    // adjustOnscreen may return null, and then the current location is kept.
    if (btRect != null) {
      setLocation(btRect.x, btRect.y);
    }
  }
}
