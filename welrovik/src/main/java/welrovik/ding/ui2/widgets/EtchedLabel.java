package welrovik.ding.ui2.widgets;

import netscape.application.Color;
import netscape.application.EmptyBorder;
import netscape.application.Font;
import netscape.application.FontMetrics;
import netscape.application.Graphics;
import netscape.application.Size;

/**
 * A static text label: not editable or selectable, transparent, without border, sized to its
 * text. The text is drawn etched, over a white copy one pixel down and right. Tips work as in
 * DingTextField.
 */
public class EtchedLabel extends DingTextField
{
	public EtchedLabel()
	{
		this("", null);
	}

	public EtchedLabel(String text)
	{
		this(text, null);
	}

	public EtchedLabel(String text, Font font)
	{
		super();
		_init();
		if (font != null)
			setFont(font);
		setStringValue(text);
	}

	public EtchedLabel(int x, int y, int w, int h)
	{
		super(x, y, w, h);
		_init();
	}

	private void _init()
	{
		setEditable(false);
		setSelectable(false);
		setTransparent(true);
		setBorder(EmptyBorder.emptyBorder());
	}

	/** The label follows its text and font in size. */
	public void setStringValue(String text)
	{
		super.setStringValue(text);
		sizeToMinSize();
	}

	public void setFont(Font font)
	{
		super.setFont(font);
		sizeToMinSize();
	}

	public Size minSize()
	{
		FontMetrics fm = font().fontMetrics();
		String text = stringValue();
		return new Size(fm.stringWidth(text == null ? "" : text) + 3, fm.height() + 2);
	}

	public void drawView(Graphics g)
	{
		String text = stringValue();
		if (text == null)
			return;
		g.setFont(font());
		g.setColor(Color.white);
		g.drawStringInRect(text, 1, 1, width() - 1, height() - 1, 0);
		g.setColor(Color.black);
		g.drawStringInRect(text, 0, 0, width() - 1, height() - 1, 0);
	}
}
