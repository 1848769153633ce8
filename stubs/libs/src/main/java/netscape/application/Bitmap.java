// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * A pixel image. bitmapNamed(name) loads "images/" + name from the class path (names such as
 * "style/splash.gif"), once per name; a missing or unreadable image gives a blank 16x16 bitmap, so
 * callers always get a usable object.
 */
public class Bitmap extends Image {
  private static final java.util.Hashtable<String, Bitmap> _named = new java.util.Hashtable<String, Bitmap>();
  private static final int PLACEHOLDER_SIZE = 16;

  private BufferedImage _image;
  private String _name;
  private URL _url;

  /** A blank 1x1 bitmap. */
  public Bitmap() {
    this(1, 1);
  }

  /** A blank (transparent) bitmap of the given size, which Graphics(Bitmap) can draw into. */
  public Bitmap(int width, int height) {
    _image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
  }

  /** A bitmap from ARGB pixels, row by row. */
  public Bitmap(int[] pixels, int width, int height) {
    this(width, height);
    _image.setRGB(0, 0, width, height, pixels, 0, width);
  }

  public static Bitmap bitmapNamed(String name) {
    return bitmapNamed(name, true, true);
  }

  /** startLoading loads the pixels now rather than on first use; cache keeps one bitmap per name. */
  public static Bitmap bitmapNamed(String name, boolean startLoading, boolean cache) {
    if (name == null) name = "";
    Bitmap b = cache ? _named.get(name) : null;
    if (b == null) {
      b = new Bitmap(resource(name));
      b._name = name;
      if (cache) _named.put(name, b);
    }
    if (startLoading) b.loadData();
    return b;
  }

  public static Bitmap bitmapFromURL(URL url) {
    Bitmap b = new Bitmap(url);
    b._name = url == null ? null : url.toString();
    return b;
  }

  private Bitmap(URL url) {
    _url = url;
  }

  private static URL resource(String name) {
    String path = "images/" + name;
    ClassLoader cl = Bitmap.class.getClassLoader();
    URL u = cl == null ? null : cl.getResource(path);
    if (u == null) u = ClassLoader.getSystemResource(path);
    if (u == null && Thread.currentThread().getContextClassLoader() != null)
      u = Thread.currentThread().getContextClassLoader().getResource(path);
    return u;
  }

  /** Loads the pixels now (blocking); a failure leaves the blank placeholder. */
  public synchronized void loadData() {
    if (_image != null) return;
    BufferedImage read = null;
    if (_url != null) {
      try {
        read = javax.imageio.ImageIO.read(_url);
      } catch (Exception e) {
        read = null;
      }
    }
    if (read == null) {
      _image = new BufferedImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, BufferedImage.TYPE_INT_ARGB);
    } else {
      _image = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
      java.awt.Graphics2D g = _image.createGraphics();
      g.drawImage(read, 0, 0, null);
      g.dispose();
    }
  }

  public synchronized boolean isValid() { return _image != null; }

  BufferedImage bufferedImage() {
    loadData();
    return _image;
  }

  java.awt.Image awtImage() { return bufferedImage(); }

  public String name() { return _name; }
  public int width() { return bufferedImage().getWidth(); }
  public int height() { return bufferedImage().getHeight(); }

  public void drawAt(Graphics g, int x, int y) { g.drawBitmapAt(this, x, y); }

  public void drawScaled(Graphics g, int x, int y, int width, int height) {
    g.drawBitmapScaled(this, x, y, width, height);
  }

  /** Copies the ARGB pixels, row by row, into the array. */
  public boolean grabPixels(int[] pixels) {
    BufferedImage i = bufferedImage();
    i.getRGB(0, 0, i.getWidth(), i.getHeight(), pixels, 0, i.getWidth());
    return true;
  }

  public void flush() {
    if (_image != null) _image.flush();
  }

  public String toString() { return "Bitmap(" + _name + ")"; }
}
