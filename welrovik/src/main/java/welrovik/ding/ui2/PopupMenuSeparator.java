/*
 * A horizontal divider in a popup menu that ignores any label, icon or command. It reports itself
 * as disabled, never highlighted and never matched by name, so it cannot be clicked or found. It
 * is always drawn as a fixed-height etched line.
 */
package welrovik.ding.ui2;

import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.Rect;
import netscape.application.Size;

public class PopupMenuSeparator extends PopupMenuItem {

	private static final int HEIGHT = 6;

	public PopupMenuSeparator(PopupMenu parent) {
		super(parent, null, null, null);
	}

	public PopupMenuSeparator() {
		super(null, null, null, null);
	}

	/**
	 * Because this is false, the inherited mouseTrack never highlights the separator.
	 */
	public boolean isEnabled() {
		return false;
	}

	public boolean isHighlighted() {
		return false;
	}

	public String getLabel() {
		return null;
	}

	public String getCommand() {
		return null;
	}

	public DynamicBitmap getIcon() {
		return null;
	}

	public Size minimumSize() {
		return new Size(2, HEIGHT);
	}

	/**
	 * Whatever height the menu layout asks for, the separator keeps HEIGHT (6) pixels. The width
	 * is taken as given, so the line spans the menu.
	 */
	protected void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, HEIGHT);
	}

	public void draw(Graphics g) {
		Rect r = new Rect(getBounds());

		g.setColor(getBackground());
		g.fillRect(r);

		g.setColor(Color.gray);
		// A gray line with a white line one pixel below it, both inset one pixel at each end,
		// draws a grooved divider.
		g.drawLine(r.x + 1, r.y + 2, r.maxX() - 1, r.y + 2);

		g.setColor(Color.white);
		g.drawLine(r.x + 1, r.y + 3, r.maxX() - 1, r.y + 3);
	}

	public boolean isNamed(String command) {
		return false;
	}

}
