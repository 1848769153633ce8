package welrovik.ding.ui2;

import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.Size;

/**
 * A menu row that opens a child PopupMenu to its right while it is highlighted. The parent's
 * pull-right arrow is drawn at its right edge.
 */
public class PopupMenuSubmenuItem extends PopupMenuItem {
	private PopupMenu _submenu;

	/** Loads this class; PopupMenu calls it from its static initializer. */
	public static void include() {
	}

	public PopupMenuSubmenuItem(PopupMenu parent, DynamicBitmap icon, String label,
			PopupMenu submenu) {
		super(parent, icon, label);
		_submenu = submenu;
	}

	private DynamicBitmap _arrow() {
		return (getParent() != null) ? getParent().getPullRight() : null;
	}

	public Size minimumSize() {
		Size s = super.minimumSize();
		if (_arrow() != null) {
			s.width += _arrow().width() + HORIZ_INSET;
		}
		return s;
	}

	public void draw(Graphics g) {
		super.draw(g);
		DynamicBitmap arrow = _arrow();
		if (arrow != null) {
			Rect b = getBounds();
			arrow.draw(g, b.maxX() - HORIZ_INSET - arrow.width(),
					b.y + (b.height - arrow.height()) / 2, isEnabled());
		}
	}

	protected void mouseTrack(MouseEvent event) {
		// Exit events at (-1,-1) keep the highlight and the open submenu.
		if (event.x == -1 && event.y == -1) {
			return;
		}
		super.mouseTrack(event);
		if (isHighlighted()) {
			if (!_submenu.isUp()) {
				// Submenu coordinates are relative to the parent menu.
				Rect b = getBounds();
				_submenu.popup(b.maxX(), b.y);
				getParent().setActiveSubmenu(_submenu);
			}
		} else if (_submenu.isUp()) {
			_submenu.popdown();
			getParent().setActiveSubmenu(null);
		}
	}

	public PopupMenuItem itemNamed(String command) {
		return _submenu.itemNamed(command);
	}
}
