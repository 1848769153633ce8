// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Drawing context. A Graphics made for a View draws, in the view's own coordinates and clipped to
 * its visible part, into the off-screen buffer of its RootView; dispose() and sync() copy the
 * touched area onto the window's FoundationPanel. pushState()/popState() save and restore
 * translation, clip, color and font.
 */
public class Graphics {
  private Graphics2D _g;
  private final ArrayList<Object[]> _stack = new ArrayList<Object[]>();
  private Color _color = Color.black;
  private Font _font = Font.defaultFont();
  private RootView _root;
  private Rect _baseClip;

  public Graphics(View view) {
    RootView root = view.rootView();
    if (root == null) {
      init(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics(), new Rect(0, 0, 1, 1));
      return;
    }
    Rect vis = view.absoluteVisibleRect();
    init(root.buffer().createGraphics(), vis);
    Point o = view.absoluteOrigin();
    _g.translate(o.x, o.y);
    _root = root;
  }

  /** Draws into the bitmap. */
  public Graphics(Bitmap bitmap) {
    init(bitmap.bufferedImage().createGraphics(), new Rect(0, 0, bitmap.width(), bitmap.height()));
  }

  /** Wraps an AWT context, clipped to its current clip. */
  Graphics(java.awt.Graphics g) {
    Rectangle c = g.getClipBounds();
    init((Graphics2D) g.create(), c == null ? null : new Rect(c.x, c.y, c.width, c.height));
  }

  private void init(Graphics2D g, Rect clip) {
    _g = g;
    _baseClip = clip;
    if (clip != null) _g.clipRect(clip.x, clip.y, clip.width, clip.height);
    _g.setColor(_color.awtColor());
    _g.setFont(_font.awtFont());
  }

  Graphics2D awtGraphics() { return _g; }

  public void pushState() {
    _stack.add(new Object[] { _g, _color, _font });
    _g = (Graphics2D) _g.create();
  }

  public void popState() {
    if (_stack.isEmpty()) return;
    _g.dispose();
    Object[] s = _stack.remove(_stack.size() - 1);
    _g = (Graphics2D) s[0];
    _color = (Color) s[1];
    _font = (Font) s[2];
  }

  public void translate(int x, int y) { _g.translate(x, y); }
  public int xTranslation() { return (int) _g.getTransform().getTranslateX(); }
  public int yTranslation() { return (int) _g.getTransform().getTranslateY(); }

  /** Intersects the clip with r. */
  public void setClipRect(Rect r) { _g.clipRect(r.x, r.y, r.width, r.height); }

  /** With intersect false the clip becomes r (still within the area this Graphics may touch). */
  public void setClipRect(Rect r, boolean intersect) {
    if (intersect) {
      setClipRect(r);
      return;
    }
    _g.setClip(r.x, r.y, r.width, r.height);
    if (_baseClip != null)
      _g.clipRect(_baseClip.x - xTranslation(), _baseClip.y - yTranslation(), _baseClip.width, _baseClip.height);
  }

  public Rect clipRect() {
    Rectangle c = _g.getClipBounds();
    return c == null ? new Rect(-10000, -10000, 20000, 20000) : new Rect(c.x, c.y, c.width, c.height);
  }

  public void setColor(Color c) {
    if (c == null) return;
    _color = c;
    _g.setColor(c.awtColor());
  }

  public Color color() { return _color; }

  public void setFont(Font f) {
    if (f == null) return;
    _font = f;
    _g.setFont(f.awtFont());
  }

  public Font font() { return _font; }
  public FontMetrics fontMetrics() { return _font.fontMetrics(); }
  public void setPaintMode() { _g.setPaintMode(); }
  public void setXORMode(Color c) { _g.setXORMode(c.awtColor()); }

  public void drawLine(int x1, int y1, int x2, int y2) { _g.drawLine(x1, y1, x2, y2); }
  public void drawPoint(int x, int y) { _g.fillRect(x, y, 1, 1); }

  /** Outlines the rect, staying inside it. */
  public void drawRect(int x, int y, int w, int h) {
    if (w > 0 && h > 0) _g.drawRect(x, y, w - 1, h - 1);
  }

  public void drawRect(Rect r) { drawRect(r.x, r.y, r.width, r.height); }
  public void fillRect(int x, int y, int w, int h) { _g.fillRect(x, y, w, h); }
  public void fillRect(Rect r) { _g.fillRect(r.x, r.y, r.width, r.height); }
  public void drawOval(int x, int y, int w, int h) { _g.drawOval(x, y, w - 1, h - 1); }
  public void fillOval(int x, int y, int w, int h) { _g.fillOval(x, y, w, h); }
  public void drawPolygon(int[] xs, int[] ys, int n) { _g.drawPolygon(xs, ys, n); }
  public void fillPolygon(int[] xs, int[] ys, int n) { _g.fillPolygon(xs, ys, n); }

  /** Draws with the baseline at y. */
  public void drawString(String s, int x, int y) {
    if (s != null) _g.drawString(s, x, y);
  }

  /** Draws the string centered vertically in the rect; justification 0 left, 1 centered, 2 right. */
  public void drawStringInRect(String s, int x, int y, int w, int h, int justification) {
    if (s == null) return;
    java.awt.FontMetrics fm = _g.getFontMetrics();
    int sw = fm.stringWidth(s);
    int tx = justification == 1 ? x + (w - sw) / 2 : (justification == 2 ? x + w - sw : x);
    int ty = y + (h - (fm.getAscent() + fm.getDescent())) / 2 + fm.getAscent();
    _g.drawString(s, tx, ty);
  }

  public void drawStringInRect(String s, Rect r, int justification) {
    drawStringInRect(s, r.x, r.y, r.width, r.height, justification);
  }

  public void drawBitmapAt(Bitmap b, int x, int y) {
    java.awt.Image i = b.awtImage();
    if (i != null) _g.drawImage(i, x, y, null);
  }

  public void drawBitmapScaled(Bitmap b, int x, int y, int w, int h) {
    java.awt.Image i = b.awtImage();
    if (i != null) _g.drawImage(i, x, y, w, h, null);
  }

  /** Copies what was drawn so far onto the screen. */
  public void sync() {
    if (_root != null) _root.flushToScreen(_baseClip);
    java.awt.Toolkit.getDefaultToolkit().sync();
  }

  public void dispose() {
    while (!_stack.isEmpty()) popState();
    _g.dispose();
    if (_root != null) _root.flushToScreen(_baseClip);
    _root = null;
  }
}
