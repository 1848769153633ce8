/*
 * A popup that shows a text tip once the mouse rests on it. Entering and moving restart a TextTip
 * timer, with this popup as the timer's target and a point 20 pixels below the pointer as the
 * tip's place. The popup handles the "showTip" command in performCommand. Leaving the popup or
 * pressing the mouse closes any tip.
 */
package welrovik.ding.ui2.widgets;

import welrovik.util.ScreenUtils;

import netscape.application.MouseEvent;
import netscape.application.Popup;

/**
 * A popup with a tip shown when the mouse rests on it, as on DingButton.
 */
public class DingPopup extends Popup
{
	private String _tip;

	public DingPopup()
	{
		super();
	}

	public DingPopup(int x, int y, int w, int h)
	{
		super(x, y, w, h);
	}

	public String getTip()
	{
		return _tip;
	}

	public void setTip(String tip)
	{
		_tip = tip;
	}

	public void performCommand(String command, Object data)
	{
		if ("showTip".equals(command))
		{
			// No tip unless the popup's window is visible.
			if (rootView() == null || rootView().externalWindow() == null
			    || !rootView().externalWindow().isVisible())
				return;
			// A null tip shows nothing, and a tip that is already showing is not replaced.
			if (_tip != null && !TextTip.isTipShowing())
				TextTip.display(_tip);
			return;
		}
		super.performCommand(command, data);
	}

	private void _prepTip(MouseEvent e)
	{
		// The pointer position is converted from popup coordinates to absolute ones, 20 pixels
		// lower so the tip sits below the pointer.
		TextTip.startTimerForTarget(this, ScreenUtils.convertToAbsolute(e.x, e.y + 20, this));
	}

	public void mouseEntered(MouseEvent event)
	{
		_prepTip(event);
		super.mouseEntered(event);
	}

	public void mouseMoved(MouseEvent event)
	{
		_prepTip(event);
		super.mouseMoved(event);
	}

	public void mouseExited(MouseEvent event)
	{
		// Closing the tip on exit and on mouse press keeps it from lingering after the mouse
		// leaves or a choice begins.
		TextTip.close();
		super.mouseExited(event);
	}

	public boolean mouseDown(MouseEvent event)
	{
		TextTip.close();
		return super.mouseDown(event);
	}
}
