package welrovik.ding.ui2.widgets;

import welrovik.util.PlatformUtils;

import netscape.application.Color;
import netscape.application.MouseEvent;

/**
 * A text field that, when clickable, shows its value as a link and opens it on a click: the
 * click value if one is set (such as "mailto:" + address), else the text itself.
 */
public class ClickableTextField extends DingTextField
{
	private boolean _clickable;
	private String _clickValue;

	public ClickableTextField(int x, int y, int w, int h)
	{
		super(x, y, w, h);
	}

	public void setClickable(boolean clickable)
	{
		_clickable = clickable;
		setTextColor(clickable ? Color.blue : Color.black);
	}

	public void setClickValue(String value)
	{
		_clickValue = value;
	}

	public boolean mouseDown(MouseEvent event)
	{
		if (_clickable && stringValue().length() > 0)
		{
			PlatformUtils.displayURL(_clickValue != null ? _clickValue : stringValue());
			return false;
		}
		return super.mouseDown(event);
	}
}
