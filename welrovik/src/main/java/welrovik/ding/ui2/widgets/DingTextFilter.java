package welrovik.ding.ui2.widgets;

import welrovik.util.PlatformUtils;

import netscape.application.KeyEvent;
import netscape.application.TextField;
import netscape.application.TextFilter;
import netscape.application.TextView;
import netscape.util.Vector;

/**
 * Key filter for text fields and views: printable ASCII keys only, optionally only from a set
 * of allowed characters, and none once the text has reached its maximum length. Editing and
 * navigation keys always pass.
 */
public class DingTextFilter implements TextFilter
{
	private int _maxLength;
	private String _allowedChars;

	/** A negative maximum length means no limit. */
	public DingTextFilter(int maxLength)
	{
		this(maxLength, null);
	}

	public DingTextFilter(int maxLength, String allowedChars)
	{
		_maxLength = maxLength;
		_allowedChars = allowedChars;
	}

	public boolean acceptsEvent(Object textObject, KeyEvent event, Vector events)
	{
		int key = event.key;
		// Backspace, Tab, Return, Escape, Delete, Home/End, Page Up/Down and the arrows.
		if (key == 8 || key == 9 || key == 10 || key == 13 || key == 27 || key == 127
		    || (key >= 1000 && key <= 1007))
			return true;
		if (PlatformUtils.isCopyKey(event) || PlatformUtils.isPasteKey(event)
		    || PlatformUtils.isCutKey(event) || PlatformUtils.isSelectAllKey(event)
		    || PlatformUtils.isUndoKey(event))
			return true;
		// Control and meta combinations would insert junk.
		if ((event.modifiers & (2 | 4)) != 0 || !isPrintable(key))
			return false;
		if (_allowedChars != null && _allowedChars.indexOf((char)key) < 0)
			return false;
		return _maxLength < 0 || _length(textObject) < _maxLength;
	}

	protected boolean isPrintable(int key)
	{
		return key >= 32 && key < 127;
	}

	private static int _length(Object textObject)
	{
		if (textObject instanceof TextField)
			return ((TextField)textObject).charCount();
		if (textObject instanceof TextView)
			return ((TextView)textObject).length();
		return 0;
	}
}
