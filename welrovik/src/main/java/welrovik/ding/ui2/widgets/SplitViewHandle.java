/*
 * A draggable divider that resizes its two neighbouring views by the same amount in opposite
 * directions, then asks the SplitView that contains it to lay out again and repaint. Both
 * neighbours must be set before a drag starts, because mouseDown declines to track the mouse
 * otherwise. Mouse positions are kept in superview coordinates, so the handle moving under the
 * pointer does not distort the drag distance.
 */
package welrovik.ding.ui2.widgets;

import netscape.application.Color;
import netscape.application.Graphics;
import netscape.application.MouseEvent;
import netscape.application.View;

/**
 * The bar between two panes of a SplitView: orientation 0 is a horizontal bar (panes above and
 * below), 1 a vertical bar. Dragging it moves the boundary, keeping both panes at least at their
 * minimum sizes.
 */
public class SplitViewHandle extends View
{
	private static final int THICKNESS = 5;
	private int _orientation;
	private View _lesser;
	private View _greater;
	private int _lastPos;

	public SplitViewHandle(int orientation)
	{
		super(0, 0, THICKNESS, THICKNESS);
		_orientation = orientation;
	}

	public void setLesserView(View v)
	{
		_lesser = v;
	}

	public void setGreaterView(View v)
	{
		_greater = v;
	}

	/**
	 * Adds the handle's own origin to the event position to get superview coordinates;
	 * handle-local values would shift every time the handle itself moves.
	 */
	private int _pos(MouseEvent e)
	{
		return (_orientation == 0) ? e.y + y() : e.x + x();
	}

	public boolean mouseDown(MouseEvent event)
	{
		_lastPos = _pos(event);
		return _lesser != null && _greater != null;
	}

	public void mouseDragged(MouseEvent event)
	{
		int d = _pos(event) - _lastPos;
		boolean vert = (_orientation == 0);
		int lesser = vert ? _lesser.height() : _lesser.width();
		int greater = vert ? _greater.height() : _greater.width();
		// Clamps the move so neither pane drops below its minimum size: with lesser 100 (min 40),
		// greater 80 (min 30) and a drag of -70, the next line gives max(-70, -60) = -60, then
		// min(-60, 50) = -60, so lesser ends at 40.
		d = Math.max(d, (vert ? _lesser.minSize().height : _lesser.minSize().width) - lesser);
		d = Math.min(d, greater - (vert ? _greater.minSize().height : _greater.minSize().width));
		if (d == 0)
			return;
		// Advances only by the part of the move that was applied, so the bar waits at a limit
		// until the mouse comes back to it.
		_lastPos += d;
		if (vert)
		{
			_lesser.sizeBy(0, d);
			_greater.sizeBy(0, -d);
		}
		else
		{
			_lesser.sizeBy(d, 0);
			_greater.sizeBy(-d, 0);
		}
		((SplitView)superview()).layoutSubviews();
		superview().setDirty(true);
	}

	public void drawView(Graphics g)
	{
		// Light gray face with a white top or left edge and a gray bottom or right edge, which
		// gives a raised look.
		g.setColor(Color.lightGray);
		g.fillRect(0, 0, width(), height());
		g.setColor(Color.white);
		g.drawLine(0, 0, _orientation == 0 ? width() - 1 : 0, _orientation == 0 ? 0 : height() - 1);
		g.setColor(Color.gray);
		if (_orientation == 0)
			g.drawLine(0, height() - 1, width() - 1, height() - 1);
		else
			g.drawLine(width() - 1, 0, width() - 1, height() - 1);
	}
}
