package welrovik.ding.ui2.widgets;

import netscape.application.KeyEvent;
import netscape.application.Target;
import netscape.application.TextView;

/**
 * A plain-text view that tells its target about Tab ("nextView") and, when Return is
 * suppressed, about Return ("returnKey") instead of inserting them. Other keys go through its
 * filter, or through UnicodeTextFilter.defaultFilter when it has none.
 */
public class DingTextView extends TextView
{
	public static final String RETURN_KEY_CMD = "returnKey";
	public static final String NEXT_VIEW_CMD = "nextView";

	private Target _target;
	private boolean _suppressReturnKey;

	public DingTextView(int x, int y, int w, int h)
	{
		super(x, y, w, h);
	}

	public void setTarget(Target target)
	{
		_target = target;
	}

	public void setSuppressReturnKey(boolean suppress)
	{
		_suppressReturnKey = suppress;
	}

	public void keyDown(KeyEvent event)
	{
		if (_target != null && (event.isTabKey() || event.isBackTabKey()))
		{
			_target.performCommand(NEXT_VIEW_CMD, this);
			return;
		}
		if (_suppressReturnKey && event.isReturnKey())
		{
			if (_target != null)
				_target.performCommand(RETURN_KEY_CMD, this);
			return;
		}
		if (filter() != null
		    || ((DingTextFilter)UnicodeTextFilter.defaultFilter).acceptsEvent(this, event, null))
			super.keyDown(event);
	}
}
