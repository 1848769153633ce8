/*
 * A container view that renders one list row by drawing its subviews. It links back to the
 * ViewRootItem wrapping it to learn whether it is selected. When installed in an ActiListView, it
 * becomes a subview of the list and takes the rectangle that the list computes for its item. It is
 * detached again when the item is removed.
 */
package welrovik.ding.ui2.list;

import netscape.application.Graphics;
import netscape.application.ListView;
import netscape.application.MouseEvent;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;
import netscape.util.Vector;

public class ItemView extends View {
	protected ViewRootItem _wrappingItem;
	
	public void setWrappingItem(ViewRootItem item) {
		_wrappingItem = item;
	}

	public void drawView(Graphics g) {
		drawSubviews(g);
	} 
	
	/**
	 * The view is laid out at the origin first. Its size is then the furthest right and bottom
	 * edge of any child. Children ending at (40,12) and (25,30) give a size of 40 by 30.
	 */
	public Size subviewsSize() {
		Size size = new Size();
		int maxX, maxY;
		View childView;
		
		Vector subviews = subviews();
		
		maxX = 0;
		maxY = 0;
		
		layoutView(0, 0);
		
		int count = subviews.count();
		for (int index = 0; index < count; index++) {
			childView = (View) subviews.elementAt(index);
			if (childView.bounds().maxX() > maxX) {
				maxX = childView.bounds().maxX();
			}
			if (childView.bounds().maxY() > maxY) {
				maxY = childView.bounds().maxY();
			}
		}
		size.width = maxX;
		size.height = maxY;
		
		return size;
	}
	
	public boolean isSelected() {
		if(_wrappingItem != null) {
			if(_wrappingItem.isSelected()) {
				return true;
			}
		}

		return false;
	}
	
 	// Graphics are only available while installed in a superview.
  	public Graphics createGraphics() {
  		if(superview() != null)
  		    return super.createGraphics();
  		else
  		    return null;
  	} 
	
	// -------------------- Serious overrides --------------------
	
	public boolean doubleClick() {
		return false;
	}
	
	public void rightClickDown(MouseEvent event) {
	}
	
	// -------------------- Public API -------------------------------------------

	public void noteInstallationInListView(ActiListView lview) {
		// The view is added as a subview before its bounds are set. Without a superview,
		// createGraphics returns null.
		lview.addSubview(this);
		updateBoundsIn(lview);
		setDirty(true);
	}

	public void noteRemovalFrom(ActiListView lview) {
		removeFromSuperview();
	}
	
	public void updateBoundsIn(ListView lview) {
		Rect bounds = lview.rectForItem(_wrappingItem);
		// Bounds are replaced and the view marked dirty only when the list's rectangle for the
		// item has changed.
		if(!bounds.equals(bounds())) {
			setBounds(bounds);
			setDirty(true);
		}
	}
}
