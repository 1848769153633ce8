package welrovik.ding.ui2;

import netscape.application.BezelBorder;
import netscape.application.Border;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.Size;

/**
 * One row of a PopupMenu. The menu assigns its bounds, and the row paints itself inside them. The
 * highlight follows mouse tracking.
 */
public class PopupMenuItem {
	public static final int HORIZ_INSET = 5;
	public static final int VERT_INSET = 2;

	public static final Size ICON_SIZE = new Size(16, 16);

	// Whether this menu item responds to mouse clicks
	protected boolean _enabled = true;

	// Whether this menu item is currently highlighted
	protected boolean _highlighted = false;

	// The text of the menu item
	protected String _label = "";

	// The icon of the menu item
	protected DynamicBitmap _icon;

	// The width of the MenuItem's icon. If an icon is not available,
	// this defaults to the width of ICON_SIZE.
	protected int _iconWidth = ICON_SIZE.width;

	// The rectangle which contains the menu item
	protected Rect _bounds;

	// The offset for the text of the menu item
	protected int _labelOffset;

	// The PopupMenu menu item's parent PopupMenu menu
	protected PopupMenu _parent;

	// The menu item's command
	protected String _command;

	// The menu item's background color
	protected Color _background = Color.lightGray;

	// The menu item's foreground color;
	protected Color _foreground = Color.black;

	// The menu item's background color when highlighted
	protected Color _highlightBackground = Color.white;

	// The menu item's foreground color when highlighted
	protected Color _highlightForeground = Color.black;

	protected Object _clientData;

	public PopupMenuItem() {
	}

	public PopupMenuItem(PopupMenu parent, DynamicBitmap icon, String label) {
		// The label is also used as the command, so isNamed matches the same text either way.
		this(parent, icon, label, label);
	}

	public PopupMenuItem(
			PopupMenu parent,
			DynamicBitmap icon,
			String label,
			String command) {

		_parent = parent;
		_label = label;
		_icon = icon;

		// The label starts 10 pixels past the icon. With a 16-wide icon, text begins at x + 26.
		// Without an icon it begins at x + 10, but _iconWidth still reserves ICON_SIZE width when
		// draw sizes the text box.
		if (_icon != null) {
			_iconWidth = _icon.width();
			_labelOffset = 10 + _iconWidth;
		}
		else {
			_labelOffset = 10;
			_iconWidth = ICON_SIZE.width;
		}

		_command = command;

		// Giving a parent registers the item with it at once.
		if (_parent != null) {
			_parent.add(this);
		}
	}

	public void setClientData(Object data) {
		_clientData = data;
	}

	public Object getClientData() {
		return _clientData;
	}

	/**
	 * Example: a 16x16 icon, a 40-pixel label and a font height of 13 give width 10 + 16 + 40 + 10
	 * = 76 and height max(4 + 16, 4 + 13) = 20.
	 */
	public Size minimumSize() {
		int width = 2 * HORIZ_INSET;
		int height = 2 * VERT_INSET;

		boolean noIcon = true;

		if (getIcon() != null) {
			noIcon = false;
			width += _icon.width();
			height += _icon.height();
		}

		if (getLabel() != null) {
			Font f = getParent() != null ? getParent().getFont() : Font.defaultFont();
			FontMetrics fm = f.fontMetrics();

			if (2 * VERT_INSET + fm.height() > height) {
				height = 2 * VERT_INSET + fm.height();
			}
			if (noIcon) {
				// Text-only rows get 2 extra pixels of height.
				height += 2;
			}
			width += fm.stringWidth(getLabel()) + 2 * HORIZ_INSET;
		}

		return new Size(width, height);
	}

	public PopupMenu getParent() {
		return _parent;
	}

	public void setParent(PopupMenu parent) {
		_parent = parent;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public boolean isHighlighted() {
		return _highlighted;
	}

	protected void setHighlighted(boolean highlighted) {
		_highlighted = highlighted;
	}

	public Rect getBounds() {
		return _bounds;
	}

	protected void setBounds(int x, int y, int width, int height) {
		_bounds = new Rect(x, y, width, height);
	}

	public int getLabelOffset() {
		return _labelOffset;
	}

	protected void setLabelOffset(int labelOffset) {
		_labelOffset = labelOffset;
	}

	public String getLabel() {
		return _label;
	}

	public void setLabel(String label) {
		_label = label;
	}

	public DynamicBitmap getIcon() {
		return _icon;
	}

	public void setIcon(DynamicBitmap icon) {
		_icon = icon;
		_iconWidth = _icon != null ? _icon.width() : ICON_SIZE.width;
		_labelOffset = Math.max(_labelOffset, _icon != null ? 10 + _iconWidth : 10);
	}

	public String getCommand() {
		return _command;
	}

	public void setCommand(String command) {
		_command = command;
	}

	public Color getBackground() {
		return _background;
	}

	public void setBackground(Color background) {
		_background = background;
	}

	public Color getForeground() {
		return _foreground;
	}

	public void setForeground(Color foreground) {
		_foreground = foreground;
	}

	public Font getFont() {
		if (getParent() != null) {
			return getParent().getFont();
		}
		else {
			return Font.defaultFont();
		}
	}

	/**
	 * Bounds must be set before drawing. A non-null label also needs a parent, because getEtched
	 * is asked of it.
	 */
	public void draw(Graphics g) {
		Rect b = getBounds();
		int x = b.x;
		int y = b.y;
		Color bkg, fg;
		if (isHighlighted()) {
			bkg = _highlightBackground;
			fg = _highlightForeground;
		}
		else {
			bkg = _background;
			fg = getForeground();
		}

		g.setColor(bkg);
		g.fillRect(b);

		if (getIcon() != null) {
			getIcon().draw(g, x + HORIZ_INSET, y + VERT_INSET, isEnabled());
		}

		if (getLabel() != null) {
			Rect r = new Rect(getBounds());
			// Text box width is the bounds minus inset, gap and icon width. Example: 100 - 5 - 10
			// - 16 = 69.
			r.width -= HORIZ_INSET + 10 + _iconWidth;
			r.height -= 2 * VERT_INSET;

			g.setFont(getFont());

			// The white copy, offset by one pixel, is drawn first so the real label sits over it
			// as an etched shadow.
			if (getParent().getEtched()) {
				g.setColor(Color.white);
				g.drawStringInRect(getLabel(),
						x + _labelOffset + 1,
						y + VERT_INSET + 1,
						r.width,
						r.height,
						0);
			}

			if (isEnabled()) {
				g.setColor(fg);
			}
			else {
				// Disabled labels are gray whatever the foreground color is.
				g.setColor(Color.gray);
			}

			g.drawStringInRect(getLabel(),
					x + _labelOffset,
					y + VERT_INSET,
					r.width,
					r.height,
					0);
		}
	}

	protected void drawBezel(Graphics g) {
		Border bb = BezelBorder.groovedBezel();
		Rect r = new Rect(getBounds());
		r.x++;
		r.y++;
		r.width--;
		r.height--;
		bb.drawInRect(g, r);
	}

	protected void mouseClick(MouseEvent event) {
		// The highlight is cleared before the command is dispatched, so the row is not left
		// highlighted if the menu closes.
		setHighlighted(false);

		if (_parent != null) {
			_parent.performCommand(getCommand(), this);
		}
	}

	protected void mouseTrack(MouseEvent event) {
		// A row highlights only while enabled and while the pointer is inside its bounds.
		setHighlighted(isEnabled() && getBounds().contains(event.x, event.y));
	}

	protected void mouseExited(MouseEvent event) {
		setHighlighted(false);
	}

	public String toString() {
		return getCommand();
	}

	////
	//// Search API
	////

	public boolean isNamed(String command) {
		// Either the command or the label counts as a match.
		if (_command.equals(command) || _label.equals(command)) {
			return true;
		}

		return false;
	}

	/*
	 * Dig down recursively searching for a descendant (possibly this)
	 * whose command is command. The search is depth first, parents before children.
	 */
	public PopupMenuItem itemNamed(String command) {
		// Default version is not a container, so look no further
		return null;
	}
}
