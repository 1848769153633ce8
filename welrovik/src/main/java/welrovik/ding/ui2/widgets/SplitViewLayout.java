package welrovik.ding.ui2.widgets;

import netscape.application.LayoutManager;
import netscape.application.View;

/**
 * Lays a SplitView out through its own layoutSubviews.
 */
public class SplitViewLayout implements LayoutManager
{
	public void addSubview(View view)
	{
	}

	public void removeSubview(View view)
	{
	}

	public void layoutView(View view, int dw, int dh)
	{
		((SplitView)view).layoutSubviews();
	}
}
