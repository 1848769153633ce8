package welrovik.ding.ui2.widgets;

import netscape.application.TextFilter;

/**
 * The default key filter of every DingTextField and DingHtmlView without a filter of its own:
 * any printable character, ASCII or not, and no length limit.
 */
public class UnicodeTextFilter extends DingTextFilter
{
	public static TextFilter defaultFilter = new UnicodeTextFilter();

	public UnicodeTextFilter()
	{
		super(-1);
	}

	// Codes 1000 to 1025 are the function and navigation keys.
	protected boolean isPrintable(int key)
	{
		return key >= 32 && key != 127 && !(key >= 1000 && key <= 1025);
	}
}
