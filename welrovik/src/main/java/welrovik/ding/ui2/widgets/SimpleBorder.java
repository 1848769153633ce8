package welrovik.ding.ui2.widgets;

import netscape.application.Border;
import netscape.application.Color;
import netscape.application.Graphics;

/**
 * A simple border with only two colors.
 */
public class SimpleBorder extends Border {
    private static final SimpleBorder
	_raised  = new SimpleBorder(Color.white, Color.gray),
	_lowered = new SimpleBorder(Color.gray, Color.white);

    /**
     * Returns the raised version of this border.
     */
    public static SimpleBorder raised() {
	return _raised;
    }

    /**
     * Returns the lowered version of this border.
     */
    public static SimpleBorder lowered() {
	return _lowered;
    }

    private Color topColor, bottomColor, rightColor, leftColor;

    /**
     * Constructs a border for both top and left side with the given color, and another color for
     * the right and bottom sides.
     */
    public SimpleBorder(Color colorTopLeft, Color colorRightBottom) {
	leftColor = topColor = colorTopLeft;
	rightColor = bottomColor = colorRightBottom;
    }

    /**
     * Tells the layout manager how much space the border needs inside of the outerRect.
     */
    public int bottomMargin() {
	return 1;
    }

    /**
     * Tells the layout manager how much space the border needs inside of the outerRect.
     */
    public int topMargin() {
	return 1;
    }

    /**
     * Tells the layout manager how much space the border needs inside of the outerRect.
     */
    public int rightMargin() {
	return 1;
    }

    /**
     * Tells the layout manager how much space the border needs inside of the outerRect.
     */
    public int leftMargin() {
	return 1;
    }

    /**
     * Renders the border relative to the outerRect.
     * For the default border, the entire one pixel at the edge of the rectangle.  You may want to
     * use it as a lower bevel, for which you would set the left and top to one color and the bottom
     * and right to another.
     */
    public void drawInRect(Graphics g, int originX, int originY, int viewWidth, int viewHeight) {
	g.setColor(topColor);
	g.drawLine(0, 0, viewWidth - 1, 0);
	g.setColor(bottomColor);
	g.drawLine(0, viewHeight - 1, viewWidth - 1, viewHeight - 1);
	g.setColor(leftColor);
	g.drawLine(0, 0, 0, viewHeight - 1);
	g.setColor(rightColor);
	g.drawLine(viewWidth - 1, 0,  viewWidth - 1, viewHeight - 1);
    }
}
