package welrovik.ding.ui2.widgets;

import netscape.application.Graphics;
import netscape.application.Image;

/**
 * What follows the mouse while a node is dragged: the node's image and text in a box of the
 * given size.
 */
public class TreeNodeDragImage extends Image
{
	private TreeNode _node;
	private int _width;
	private int _height;

	public TreeNodeDragImage(TreeNode node, int width, int height)
	{
		_node = node;
		_width = width;
		_height = height;
	}

	public int width()
	{
		return _width;
	}

	public int height()
	{
		return _height;
	}

	public void drawAt(Graphics g, int x, int y)
	{
		int textX = x + 2;
		Image image = _node.getImage();
		if (image != null)
		{
			image.drawAt(g, textX, y + (_height - image.height()) / 2);
			textX += image.width() + 4;
		}
		g.setFont(_node.getFont());
		g.setColor(_node.getColor());
		g.drawStringInRect(_node.getText(), textX, y, x + _width - textX, _height, 0);
	}
}
