// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.awt.Component;

/** Conversions between these classes and their AWT counterparts. */
public class AWTCompatibility {
  public static java.awt.Color awtColorForColor(Color color) {
    return color == null ? null : color.awtColor();
  }

  public static java.awt.Font awtFontForFont(Font font) {
    return font == null ? null : font.awtFont();
  }

  public static java.awt.Image awtImageForBitmap(Bitmap bitmap) {
    return bitmap == null ? null : bitmap.awtImage();
  }

  public static java.awt.Toolkit awtToolkit() {
    return java.awt.Toolkit.getDefaultToolkit();
  }

  /** The AWT window, or null before the window was first shown. */
  public static java.awt.Window awtWindowForExternalWindow(ExternalWindow window) {
    return window == null ? null : window.awtWindow();
  }

  /** The Frame enclosing (or owning the window of) the root view's panel, or null. */
  public static java.awt.Frame awtFrameForRootView(RootView rootView) {
    for (Component c = rootView == null ? null : rootView.panel(); c != null; c = c.getParent())
      if (c instanceof java.awt.Frame) return (java.awt.Frame) c;
    return null;
  }
}
