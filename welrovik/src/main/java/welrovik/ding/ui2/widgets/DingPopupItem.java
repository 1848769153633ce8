package welrovik.ding.ui2.widgets;

import netscape.application.PopupItem;

/**
 * A row of a DingPopup.
 */
public class DingPopupItem extends PopupItem
{
	public DingPopupItem()
	{
		super();
	}
}
