package welrovik.ding.ui2.widgets;

import netscape.application.Bitmap;
import netscape.application.ContainerView;
import netscape.application.EmptyBorder;

/**
 * Shows one bitmap at its own size, as the splash screen does.
 */
public class BitmapView extends ContainerView
{
	public BitmapView(Bitmap bitmap)
	{
		super(0, 0, 0, 0);
		setBorder(EmptyBorder.emptyBorder());
		if (bitmap != null)
		{
			setImage(bitmap);
			sizeTo(bitmap.width(), bitmap.height());
		}
	}
}
