package welrovik.util;

import netscape.application.Graphics;
import netscape.application.ImageSequence;
import netscape.application.Rect;

/**
 * An ImageSequence that shows only the clip rectangle of each frame
 * (the main window's spinner).
 */
public class ClippedImageSequence extends ImageSequence {
  private Rect _clipRect;

  public ClippedImageSequence() {
    super();
  }

  /** The part of each frame that is shown; null shows the whole frame. */
  public void setClipRect(Rect r) {
    _clipRect = (r == null) ? null : new Rect(r);
  }

  public int width() {
    return (_clipRect == null) ? super.width() : _clipRect.width;
  }

  public int height() {
    return (_clipRect == null) ? super.height() : _clipRect.height;
  }

  public void drawAt(Graphics g, int x, int y) {
    if (_clipRect == null) {
      super.drawAt(g, x, y);
      return;
    }
    g.pushState();
    g.setClipRect(new Rect(x, y, _clipRect.width, _clipRect.height));
    super.drawAt(g, x - _clipRect.x, y - _clipRect.y);
    g.popState();
  }
}
