package welrovik.ding.ui2.widgets;

import netscape.application.Bitmap;
import netscape.application.Graphics;
import netscape.application.Image;

/**
 * Draws a background image with the menu cue icon at its top right corner.
 */
public class MenuCueImage extends Image
{
	public static final Image MENUCUE =
			Bitmap.bitmapNamed("iconmenucue.gif");
			
	Image background;
	
	public MenuCueImage(Image stringImage)
	{
		background = stringImage;
	}

	public int height()
	{
		return (background.height());
	}

	public int width()
	{
		return (background.width());
	}

	public void drawAt(Graphics g, int x, int y)
	{
		background.drawAt(g, x, y);
		
     	MenuCueImage.MENUCUE.drawAt(g, x+background.width()-MenuCueImage.MENUCUE.width(), y);
	}

}
