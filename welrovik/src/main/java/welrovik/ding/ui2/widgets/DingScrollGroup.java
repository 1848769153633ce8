/*
 * A ScrollGroup subclass that only passes its frame to the superclass constructor.
 */
package welrovik.ding.ui2.widgets;

import netscape.application.ScrollGroup;

/**
 * The project's scroll group.
 */
public class DingScrollGroup extends ScrollGroup
{
	public DingScrollGroup(int x, int y, int w, int h)
	{
		super(x, y, w, h);
	}
}
