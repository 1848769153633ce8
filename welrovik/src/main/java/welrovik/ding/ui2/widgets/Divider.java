/*
 * Draws two 1-pixel lines along a view 2 pixels thick across the line, one white and one gray;
 * their order makes the etch look raised or lowered.
 */
package welrovik.ding.ui2.widgets;

import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.View;

/**
 * A 2-pixel etched separator line, raised (light over dark) or lowered (dark over light).
 */
public class Divider extends View
{
	private boolean _horizontal;
	private boolean _raised;

	public Divider(int x, int y, int length, boolean horizontal, boolean raised)
	{
		super(x, y, horizontal ? length : 2, horizontal ? 2 : length);
		_horizontal = horizontal;
		_raised = raised;
	}

	public static Divider loweredDivider()
	{
		// A horizontal, lowered divider only 2 pixels long, placed at the origin.
		return new Divider(0, 0, 2, true, false);
	}

	public static Divider raisedDivider(int x, int y, int width)
	{
		return new Divider(x, y, width, true, true);
	}

	public void drawView(Graphics g)
	{
		for (int i = 0; i < 2; i++)
		{
			g.setColor((i == 0) == _raised ? Color.white : Color.gray);
			if (_horizontal)
				g.drawLine(0, i, width() - 1, i);
			else
				g.drawLine(i, 0, i, height() - 1);
		}
	}
}
