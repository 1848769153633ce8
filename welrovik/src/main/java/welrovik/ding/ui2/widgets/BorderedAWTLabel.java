/*
 * An AWT canvas that draws one line of text, padded by 3 pixels, inside a 1-pixel black frame;
 * getPreferredSize fits the canvas to the text in its current font.
 */
package welrovik.ding.ui2.widgets;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * The AWT text of a tooltip: padded, with a 1-pixel black border, sized by its font.
 */
public class BorderedAWTLabel extends Canvas
{
	private static final int PAD = 3;
	private String _text = "";

	public void setText(String text)
	{
		_text = (text == null) ? "" : text;
		repaint();
	}

	public String getText()
	{
		return _text;
	}

	public Dimension getPreferredSize()
	{
		FontMetrics fm = getFontMetrics(getFont());
		// The width is the text width plus padding on both sides plus the two border pixels, so
		// 60-pixel text gives 60 + 6 + 2 = 68. The height adds only the padding.
		return new Dimension(fm.stringWidth(_text) + 2 * PAD + 2, fm.getHeight() + 2 * PAD);
	}

	public void paint(Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(java.awt.Color.black);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		g.setFont(getFont());
		// The text starts just inside the border plus the padding, with its baseline the font's
		// ascent below the top padding.
		g.drawString(_text, PAD + 1, PAD + g.getFontMetrics().getAscent());
	}
}
