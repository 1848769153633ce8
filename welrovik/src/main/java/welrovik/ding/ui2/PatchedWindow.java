/*
 * External window that remembers a background colour and applies it to each AWT frame, window,
 * panel and dialog that its create methods build. The stored bounds go to the frame, window and
 * dialog, and a FlowLayout goes to the frame, window and panel. createWindow parents the new
 * window on the AWT Frame containing the application's main root view when one is found, and falls
 * back to the superclass otherwise. setBackgroundColor records the colour for components created
 * later and pushes it at once to the root view, the existing AWT window and the panel.
 */
package welrovik.ding.ui2;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;

import netscape.application.AWTCompatibility;
import netscape.application.Application;
import netscape.application.Color;
import netscape.application.ExternalWindow;
import netscape.application.FoundationDialog;
import netscape.application.FoundationFrame;
import netscape.application.FoundationPanel;
import netscape.application.FoundationWindow;
import netscape.application.Rect;

public class PatchedWindow extends ExternalWindow {
  private Color	_backgroundColor;

  public PatchedWindow()
  {
    this(1);
  }

  public PatchedWindow(int style)
  {
    super(style);
  }

  protected FoundationFrame createFrame()
  {
    FoundationFrame frame = super.createFrame();

    Rect bounds = bounds();

    frame.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);

    if (_backgroundColor != null)
      frame.setBackground(AWTCompatibility.awtColorForColor(_backgroundColor));

    frame.setLayout(new FlowLayout());

    return frame;
  }

  protected FoundationWindow createWindow()
  {
    // parent the window on the main application frame, if one can be found
    Frame frame = _findFrame(null);

    FoundationWindow window;

    if (frame == null)
      window = super.createWindow();

    else
      window = new FoundationWindow(frame);

    Rect	bounds = bounds();

    window.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);

    if (_backgroundColor != null)
      window.setBackground(AWTCompatibility.awtColorForColor(_backgroundColor));

    window.setLayout(new FlowLayout());

    return window;
  }

  /**
   * Walks up the AWT parent chain to the first Frame. Given null, it starts from the main root
   * view's external window panel; a NullPointerException from any null link in that chain yields
   * null.
   */
  private static Frame _findFrame(Component c)
  {
      if (c == null) {
	  try {
	      c=Application.application().mainRootView().externalWindow().panel();
	  } catch (NullPointerException npe) {
	      c=null;
	  }
      }

      for(; c != null; c = c.getParent())
	  {
	      if (c instanceof Frame)
		  return (Frame)c;
	  }

      return null;
  }

  protected FoundationPanel createPanel()
  {
    FoundationPanel panel = super.createPanel();

    panel.setLayout(new FlowLayout());

    // Unlike the other create methods, this sets the panel's background even when no colour is
    // stored, passing null.
    panel.setBackground((_backgroundColor != null) ? AWTCompatibility.awtColorForColor(_backgroundColor) : null);

    return panel;
  }

  protected FoundationDialog createDialog() {
    FoundationDialog dialog = super.createDialog();

    Rect bounds = bounds();

    dialog.reshape(bounds.x,bounds.y,bounds.width,bounds.height);

    if (_backgroundColor != null)
      dialog.setBackground(AWTCompatibility.awtColorForColor(_backgroundColor));

    return dialog;
  }

  public void setBackgroundColor(Color bc)
  {
    _backgroundColor = bc;

    // set the color of the root view
    rootView().setColor(bc);

    // modify the Java component(s) as well
    Component awtWindow = getAWTWindow();

    // No AWT window may exist yet; in that case the stored colour is applied later, when
    // createWindow or createFrame builds one.
    if (awtWindow != null)
      awtWindow.setBackground(bc != null ? AWTCompatibility.awtColorForColor(bc) : null);

    ((Component)panel()).setBackground(bc != null ? AWTCompatibility.awtColorForColor(bc) : null);
  }

  public Color backgroundColor()
  {
    return _backgroundColor;
  }

  public Frame getAWTFrame()
  {

    return AWTCompatibility.awtFrameForRootView(rootView());
  }

  public Window getAWTWindow()
  {

    return AWTCompatibility.awtWindowForExternalWindow(this);
  }
}
