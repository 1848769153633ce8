package welrovik.ding.ui2;

import netscape.application.Bitmap;
import netscape.application.Graphics;
import netscape.util.Hashtable;

/**
 * Bitmap wrapper that can draw itself in an enabled or a disabled state.
 * Instances looked up by name are cached.
 * <p>
 * The disabled bitmap is created on the first call to getDisabledBitmap().
 */
public class DynamicBitmap {

    /**
     * Shared by all callers and never cleared. One name always gives the same instance, so
     * setBitmap on it affects every user.
     */
    static private Hashtable _dynamicBitmapByName = new Hashtable();
    /**
     * A negative maxWait in waitUntilValid means no time limit.
     */
    final public static long INDEFINITELY = -1;

    private Bitmap _bitmap;
    private Bitmap _disabledBitmap;

    public DynamicBitmap(Bitmap b) {
        super();
        setBitmap(b);
    }

    static public DynamicBitmap bitmapNamed(String s) {
        // Null, empty or unloadable names return null and are not cached, so a failing name is
        // looked up again on every call.
        if (s == null || s.equals(""))
            return null;
        DynamicBitmap db = (DynamicBitmap) _dynamicBitmapByName.get(s);
        if (db == null) {
            Bitmap b = Bitmap.bitmapNamed(s);
            if (b == null) {
                return null;
            }
            db = new DynamicBitmap(b);
            _dynamicBitmapByName.put(s, db);
        }
        return db;
    }

    public int width() {
        return _bitmap.width();
    }

    public int height() {
        return _bitmap.height();
    }

    public Bitmap getBitmap() {
        _bitmap.loadData();

        return _bitmap;
    }

    public void setBitmap(Bitmap b) {
        _bitmap = b;
    }

    public Bitmap getDisabledBitmap() {
        // Built once from the bitmap current at that time. A later setBitmap does not rebuild it.
        if (this._disabledBitmap == null) {
            _bitmap.loadData();
            this._disabledBitmap = new DisabledBitmap(_bitmap);
        }
        return this._disabledBitmap;
    }

    /**
     * call this instead of b.drawAt
     */
    public void draw(Graphics g, int x, int y, boolean enabled) {
        if (enabled) {
            this.getBitmap().drawAt(g, x, y);
        } else {
            this.getDisabledBitmap().drawAt(g, x, y);
        }
    }

    /**
     * call this instead of b.drawScaled
     */
    public void drawScaled(Graphics g, int x, int y, int w, int h, boolean enabled) {
        if (enabled) {
            this.getBitmap().drawScaled(g, x, y, w, h);
        } else {
            this.getDisabledBitmap().drawScaled(g, x, y, w, h);
        }
    }

    public void waitUntilValid(long maxWait) {
        long startTime = System.currentTimeMillis();
        // Polls every 1 ms. A maxWait of 0 skips the loop. With 500 it gives up after about half a
        // second.
        while (!_bitmap.isValid() && (maxWait < 0  || 
                System.currentTimeMillis() - startTime < maxWait)) {
            try {
                Thread.currentThread().sleep(1);
            } catch (InterruptedException ex) {
                return; // stop waiting when interrupted
            }
        }
        // Also runs after a timeout, but not after an interrupt.
        this.getDisabledBitmap(); // don't care about result
    }
}
