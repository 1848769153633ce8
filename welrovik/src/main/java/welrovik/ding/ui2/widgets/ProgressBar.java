package welrovik.ding.ui2.widgets;

import netscape.application.BezelBorder;
import netscape.application.Border;
import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.View;

/**
 * Implements a progress bar view widget.
 */
public class ProgressBar extends View {
	static final Color
		WHITE                  = Color.white,
		LIGHT_LIGHT_GRAY       = new Color(0xE7, 0xE7, 0xE7),
		LIGHTER_GRAY           = new Color(0xCC, 0xCC, 0xCC),
		LIGHT_GRAY             = Color.lightGray,
		MEDIUM_LIGHT_GRAY      = new Color(0x99, 0x99, 0x99),
		GRAY                   = Color.gray,
		MEDIUM_DARK_GRAY       = new Color(0x66, 0x66, 0x66),
		DARK_GRAY              = Color.darkGray,
		DARKER_GRAY            = new Color(0x33, 0x33, 0x33),

		/** A shade of blue that's a little toward gray. */
		DEEP_GRAYISH_BLUE      = new Color(0x33, 0x33, 0xCC),

		// The following are any arbitrary set of default colors to use for properties

		DEFAULT_BACKGROUND_COLOR = LIGHT_GRAY,
		DEFAULT_FOREGROUND_COLOR = DEEP_GRAYISH_BLUE;

	/** The maximum value.
	 * The view always shows some value between 0 and this number. */
	private long _maxValue = 100;
	/** The current value of the progress bar. */
	private long _value;
	/** The border to use around the progress bar. */
	private Border _border = new BezelBorder(1, LIGHTER_GRAY, LIGHT_LIGHT_GRAY, LIGHT_GRAY);
	/** The background color of the portion of progress bar that's not yet "filled". */
	private Color _backgroundColor = DEFAULT_BACKGROUND_COLOR;
	/** The foreground color of the progress bar; the color of the "filled" portion. */
	private Color _foregroundColor = DEFAULT_FOREGROUND_COLOR;
	/** The optimizing redrawer. */
	private TimedRedrawer _redrawer = new TimedRedrawer(this, 1000);
	/** The derived progress in pixels */
	private int _progress = -1;
	/** The derived percent. */
	private int _percent = -1;

	/**
	 * Creates a new progress bar with the given bounds.
	 * The given height and width must be greater than 0.  There is no specific default height and
	 * width so those attributes should be set on the progress bar.
	 * @param x the left side of the progress bar
	 * @param y the top of the progress bar
	 * @param w the width of the progress bar
	 * @param h the height of the progress bar
	 */
	public ProgressBar(int x, int y, int w, int h) {
		super(x, y, w, h);
	}

	/**
	 * Sets the maximum value of the progress bar.
	 * Values below 1 are treated as 1.
	 */
	public void setMaxValue(long max) {
		if (max < 1)
			max = 1;
		if (_maxValue != max) {
			_maxValue = max;
			// This makes no difference until the next update to the value.
		}
	}

	/**
	 * Sets the progress bar to the given value.
	 * @param v the new value
	 */
	public void setValue(long v) {
		if (_value != v) {
			int progress = getProgress();
			_value = v;
			_progress = _percent = -1;
			if (progress != getProgress())
				_redrawer.redraw();
		}
	}

	/**
	 * Sets the border of the progress bar to the given border.
	 * @param b the new border.
	 */
	public void setBorder(Border b) {
		if (_border != b) {
			_border = b;
			_progress = -1;
			_redrawer.redraw();
		}
	}

	/**
	 * Returns the border of the progress bar.
	 * @return the border of the progress bar.
	 */
	public Border getBorder() {
		return _border;
	}

	/**
	 * Sets the background color of the progress bar; the color of the portion that's not yet "filled".
	 * @param c the new background color
	 */
	public void setBackgroundColor(Color c) {
		if (c == null)
			c = DEFAULT_BACKGROUND_COLOR;
		if (!_backgroundColor.equals(c)) {
			_backgroundColor = c;
			_redrawer.redraw();
		}
	}

	/**
	 * Returns the background color of the progress bar.
	 */
	public Color getBackgroundColor() {
		return _backgroundColor;
	}

	/**
	 * Sets the foreground color of the progress bar; the color of the portion that's "filled".
	 * @param c the new foreground color
	 */
	public void setForegroundColor(Color c) {
		if (c == null)
			c = DEFAULT_FOREGROUND_COLOR;
		if (!_foregroundColor.equals(c)) {
			_foregroundColor = c;
			_redrawer.redraw();
		}
	}

	/**
	 * Returns the foreground color of the progress bar.
	 */
	public Color getForegroundColor() {
		return _foregroundColor;
	}

	/**
	 * Layout function that resets the cached values.
	 */
	public void didSizeBy(int dw, int dh) {
		super.didSizeBy(dw, dh);
		_progress = -1;
	}

	private int _getNormalizedValue(int max) {
		if (max <= 0)
			return 0;
		int val = (int)((double)max * _value / _maxValue + .5);
		if (val < 0)
			val = 0;
		else if (val > max)
			val = max;
		return val;
	}

	/**
	 * Returns the current progress bar value normalized to the width of the progress bar's interior width,
	 * in pixels.
	 */
	public int getProgress() {
		if (_progress == -1) {
			int width = bounds.width;
			if (_border != null)
				width -= _border.widthMargin();
			if (width < 1)
				_progress = 0;
			else
				_progress = _getNormalizedValue(width);
		}
		return _progress;
	}

	/**
	 * Returns the current progress bar value as a percentage of the maximum value.
	 */
	public int getPercent() {
		if (_percent == -1)
			_percent = _getNormalizedValue(100);
		return _percent;
	}

	/**
	 * Draws the progress bar.
	 */
	public void drawView(Graphics g) {
		System.out.println("%%% " + _value + "/" + _maxValue);

		g.setPaintMode();

		Rect r = null;
		if (_border != null) {
			_border.drawInRect(g, 0, 0, bounds.width, bounds.height);
			r = _border.interiorRect(0, 0, bounds.width, bounds.height);
		} else
			r = new Rect(0, 0, bounds.width, bounds.height);

		int progress = getProgress();
		if (progress < r.width) {
			g.setColor(_backgroundColor);
			g.fillRect(r.x + progress, r.y, r.width - progress, r.height);
		}
		g.setColor(_foregroundColor);
		if (progress > 0)
			g.fillRect(r.x, r.y, progress, r.height);
	}
}
