/*
 * Base item for ActiListView: it carries its own vertical origin so that items of differing
 * heights can be stacked, and it offers empty hooks that subclasses override.
 */
package welrovik.ding.ui2.list;

import netscape.application.ListItem;
import netscape.application.MouseEvent;
import netscape.application.View;

public class ActiListItem extends ListItem {
	/**
	 * Set by ActiListView.updateOriginsFromIndex, which adds the heights of all earlier items.
	 */
	public int yOrigin;

	public void setYOrigin(int newYOrigin) {
		yOrigin = newYOrigin;
		noteBounds();
	}

	public int getYOrigin() {
		return yOrigin;
	}

	public int getBottom() {
		// An item at origin 20 with minHeight 15 ends at 35. The next item starts there.
		return yOrigin + minHeight();
	}

	// -------------------- Serious overrides --------------------

	public View viewForMouse(int x, int y) {
		// Returning null lets ActiListView.viewForMouse fall back to its superclass lookup.
		return null;
	}

	public void noteInstallationInListView(ActiListView aListView) {
	}

	public void noteRemovalFrom(ActiListView aListView) {
	}

	public void noteBounds() {
	}

	public boolean doubleClick() {
		return false;
	}

	public void rightClickDown(MouseEvent event) {
	}
}
