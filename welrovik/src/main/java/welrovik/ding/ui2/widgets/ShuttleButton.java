package welrovik.ding.ui2.widgets;

import welrovik.ding.ui2.DialogView;
import welrovik.ding.ui2.DingRootView;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.Image;
import netscape.application.Rect;
import netscape.application.RootView;
import netscape.application.Size;

/**
 * A subclass of DingButton that sets the default button of the button's dialog.
 */
public class ShuttleButton extends DingButton {
    public ShuttleButton(int x, int y, int w, int h) {
	super(x, y, w, h);
	setTitleColor(Color.black);  // handle black button title text
    }

    private Image
	_leftEndCap = Bitmap.bitmapNamed("style/buttonCap-l.gif"),
	_rightEndCap = Bitmap.bitmapNamed("style/buttonCap-r.gif"),
	_leftEndCapDown = Bitmap.bitmapNamed("style/buttonCap-cl.gif"),
	_rightEndCapDown = Bitmap.bitmapNamed("style/buttonCap-cr.gif"),
	_leftEndCapDisabled = Bitmap.bitmapNamed("style/buttonCap-gl.gif"),
	_rightEndCapDisabled = Bitmap.bitmapNamed("style/buttonCap-gr.gif");

    /**
     * Returns the minimum size required to display the button.
     * @return the minimum size required to display the button
     */
    public Size minSize() {
	FontMetrics metrics = new FontMetrics(font());
	int width = _leftEndCap.width() + _rightEndCap.width() + metrics.stringWidth(title()) + 4;
	int height = _leftEndCap.height();
	return new Size(width, height);
    }

    /**
     * Draws the interior of the button.
     * @param graphics the graphics context to draw with
     * @param title the title of the button
     * @param image the button image
     * @param interiorRect the rect in which the interior is required to fit.
     */
    public void drawViewInterior(Graphics graphics, String title, Image image, Rect interiorRect) {
	graphics.setColor(raisedColor());
	graphics.fillRect(interiorRect);
	drawViewTitleInRect(graphics, title, font(), interiorRect, 1);
    }

    /**
     * Draws the title of the button.
     * @param graphics the graphics context to draw with
     * @param title the title of the button
     * @param font the font to draw the title with
     * @param interiorRect the rect in which the interior is required to fit.
     * @param alignment one of the alignment values
     */
    public void drawViewTitleInRect(Graphics graphics, String title, Font font, Rect interiorRect, int alignment) {
	if (title == null || title.length() == 0)
	    return;

	graphics.setFont(font);
	if (isEnabled())
	    graphics.setColor(titleColor());
	else
	    graphics.setColor(disabledTitleColor());
	graphics.drawStringInRect(title, interiorRect, alignment);
    }

    /**
     * Draws the background and frame of an unselected button.
     * Assumes that there is no frame and accordingly concentrates the UI in the background.
     * @param graphics the graphics context to draw with
     * @param interiorRect the rect in which to draw the button background
     * @param isPressed true if the button is currently pressed
     */
    public void drawViewBackground(Graphics graphics, Rect interiorRect, boolean isPressed) {
	boolean down = isPressed;
	Image leftEndCap, rightEndCap;

	if (!isEnabled()) {
	    leftEndCap = _leftEndCapDisabled;
	    rightEndCap = _rightEndCapDisabled;
	} else if (down) {
	    leftEndCap = _leftEndCapDown;
	    rightEndCap = _rightEndCapDown;
	} else {
	    leftEndCap = _leftEndCap;
	    rightEndCap = _rightEndCap;
	}

	Rect r = interiorRect;
	r.sizeTo(r.width, 16);
	leftEndCap.drawAt(graphics, r.x, r.y);
	rightEndCap.drawAt(graphics, r.maxX() - 8, r.y);
	r.width -= 16;
	r.x += 8;
	graphics.setColor(Color.white);
	graphics.drawLine(r.x, r.y, r.maxX() - 1, r.y);
	graphics.setColor(Color.black);
	graphics.drawLine(r.x, r.maxY() - 1, r.maxX() - 1, r.maxY() - 1);
	r.y++;
	r.height -= 2;
    }

    /**
     * Sets the emphasis of the button to the given value.
     * Assumes that the given value has changed from the current one.
     */
    public void setEmphasis(boolean emphasis) {
	Font currentFont = font();
	// style 1 is bold, 0 is plain
	setFont(Font.fontNamed(currentFont.family(), emphasis ? 1 : 0, currentFont.size()));
	draw();
    }

    /**
     * Sets this button as the default for its pane.
     */
    public void willBecomeSelected() {
	DialogView dialogView = getDialogView();
	if (dialogView != null)
	    dialogView.setDefaultButton(this);
	super.willBecomeSelected();
    }

    /**
     * Allows the selection of a new default button if this button currently is it, and if
     * it is about to become invisible.
     */
    public void willBecomeUnselected() {
	RootView rootView = rootView();
	if (rootView instanceof DingRootView && ((DingRootView)rootView).getNavigation() == 1) {
	    DialogView dialogView = getDialogView();
	    if (dialogView != null && dialogView.getDefaultButton() == this) {
		dialogView.setDefaultButton(dialogView.nextButton(this, true));
	    }
	}
	super.willBecomeUnselected();
    }
}
