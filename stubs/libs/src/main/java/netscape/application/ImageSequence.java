// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import netscape.util.Vector;

/** A DrawingSequence of images; it draws and measures as its current image. */
public class ImageSequence extends DrawingSequence {
  private final Vector _images = new Vector();

  public ImageSequence() { }

  public void addImage(Image image) { _images.addElement(image); }

  /**
   * Adds count bitmaps named like name with the number before the extension counting up: for
   * ("logoframes/frame1.gif", 12) frame1.gif ... frame12.gif.
   */
  public void addImagesFromName(String name, int count) {
    int dot = name.lastIndexOf('.');
    int end = dot < 0 ? name.length() : dot;
    int start = end;
    while (start > 0 && Character.isDigit(name.charAt(start - 1))) start--;
    int first = start < end ? Integer.parseInt(name.substring(start, end)) : 1;
    for (int i = 0; i < count; i++)
      addImage(Bitmap.bitmapNamed(name.substring(0, start) + (first + i) + name.substring(end)));
  }

  public Vector images() { return _images; }
  public int frameCount() { return _images.count(); }

  public Image currentImage() {
    int i = currentFrameNumber();
    return i < _images.count() ? (Image) _images.elementAt(i) : null;
  }

  public int width() {
    Image i = currentImage();
    return i == null ? 0 : i.width();
  }

  public int height() {
    Image i = currentImage();
    return i == null ? 0 : i.height();
  }

  public void drawAt(Graphics g, int x, int y) {
    Image i = currentImage();
    if (i != null) i.drawAt(g, x, y);
  }
}
