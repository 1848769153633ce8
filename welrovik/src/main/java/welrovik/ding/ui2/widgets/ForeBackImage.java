package welrovik.ding.ui2.widgets;

import netscape.application.Graphics;
import netscape.application.Image;

/**
 * A MenuCueImage with its own cue: the foreground image is drawn over the top right corner of
 * the background (for example the logo spinner).
 */
public class ForeBackImage extends MenuCueImage
{
	private Image _fore;

	public ForeBackImage(Image fore, Image back)
	{
		super(back);
		_fore = fore;
	}

	public void drawAt(Graphics g, int x, int y)
	{
		background.drawAt(g, x, y);
		if (_fore != null)
			_fore.drawAt(g, x + width() - _fore.width(), y);
	}
}
