package welrovik.ding.ui2;

import netscape.application.Bitmap;

/**
 * A greyed, lightened copy of a bitmap, drawn for disabled buttons and menu items.
 */
public class DisabledBitmap extends Bitmap {

  public DisabledBitmap(Bitmap source) {
    super(_disabledPixels(source), _width(source), _height(source));
  }

  // A source that is missing or has no size gives a single transparent pixel.
  private static int _width(Bitmap b) {
    return (b != null && b.width() > 0 && b.height() > 0) ? b.width() : 1;
  }

  private static int _height(Bitmap b) {
    return (b != null && b.width() > 0 && b.height() > 0) ? b.height() : 1;
  }

  private static int[] _disabledPixels(Bitmap b) {
    int[] pixels = new int[_width(b) * _height(b)];
    if (pixels.length == 1 && (b == null || b.width() <= 0 || b.height() <= 0)) {
      return pixels;
    }
    b.grabPixels(pixels);
    for (int i = 0; i < pixels.length; i++) {
      int p = pixels[i];
      int grey = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
      // Halfway to white, so the image looks washed out.
      grey = 128 + grey / 2;
      pixels[i] = (p & 0xff000000) | (grey << 16) | (grey << 8) | grey;
    }
    return pixels;
  }
}
