package welrovik.ding.ui2.widgets;

/**
 * Sizes of one pane while a SplitView lays itself out.
 */
public class SplitViewLayoutInfo
{
	public int w, h, minW, minH;
	public boolean resizable;

	public SplitViewLayoutInfo(int w, int h, int minW, int minH, boolean resizable)
	{
		this.w = w;
		this.h = h;
		this.minW = minW;
		this.minH = minH;
		this.resizable = resizable;
	}
}
