/*
 * Popup menu entry that mirrors a TreeNode. Its label, colour and font come from the node, and its
 * icon comes from the dinglet when one is given, otherwise from the node. A click opens the
 * dinglet; without a dinglet, it sends the item's command to the parent menu with the tree node as
 * the parameter.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Dinglet;
import welrovik.ding.ui2.widgets.TreeNode;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.MouseEvent;
import netscape.application.Size;

// Icon via _dinglet, if it exists, otherwise TreeNode; label, color and font always via TreeNode

public class NodePopupMenuItem extends PopupMenuItem {
    TreeNode _treeNode;
    Dinglet _dinglet;

    public NodePopupMenuItem(PopupMenu parent, Dinglet dinglet, TreeNode treeNode, String command) {
    
    	_parent = parent;
	_treeNode = treeNode;
	_dinglet = dinglet;

	if (_dinglet != null)
	    _icon = new DynamicBitmap(dinglet.getIcon());
	else
	    _icon = new DynamicBitmap((Bitmap)_treeNode.getImage());

	_labelOffset = 10 + ICON_SIZE.width;

	_command = command;
	
	if (_parent != null)
	    _parent.add(this);
    }

    /**
     * Callers always get a zero offset, whatever _labelOffset holds, and setLabelOffset ignores
     * changes.
     */
    public int getLabelOffset()
    {
	return 0;
    }

    protected void setLabelOffset(int offset)
    {
    }

    protected void mouseClick(MouseEvent event) {
    	setHighlighted(false);
    	
    	_parent.popdown();

	if (_dinglet != null)
	{
	    _dinglet.openFrom(_dinglet);
	}
	else if (_parent != null)
	    _parent.performCommand(getCommand(), _treeNode);
    }
    
    public Size minimumSize() {
		// Width is 10 for the end gutters, plus the icon width, plus the label width and 10 more.
		// Height is the larger of icon height plus 4 and font height plus 4, plus 2 when there is
		// no icon. For example, no icon and a 12-pixel font give a height of 4 + 12 + 2 = 18.
		int minWidth = 10;	// allow for gutters on ends
		int minHeight = 4;
		int gap = 0;
		
		if (getIcon() != null) {
		    minWidth += ICON_SIZE.width;
		    minHeight += ICON_SIZE.height;
		}
			else gap = 2;	// leave a gap...
		
		if (getLabel() != null) {
		    FontMetrics fm = _treeNode.getFont().fontMetrics();

		    int labelHeight = 4 + fm.height();

		    if (labelHeight > minHeight)
			minHeight = labelHeight;

		    minHeight += gap;

		    minWidth += fm.stringWidth(getLabel()) + 10;
		}
	
		return new Size(minWidth, minHeight);
    }	

    public Dinglet getDinglet() { return _dinglet; }

    public String getLabel() {
	return _treeNode.getText(); 
    }

    public Color getForeground() {
	return _treeNode.getColor();
    }

    public Font getFont() {
	return _treeNode.getFont();
    }

}
