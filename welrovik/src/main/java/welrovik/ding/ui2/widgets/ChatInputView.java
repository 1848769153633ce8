package welrovik.ding.ui2.widgets;

import netscape.application.KeyEvent;

/**
 * The one-line input box of a chat window. Return hands the typed line to the target and empties
 * the box; Ctrl-G rings the bell.
 */
public class ChatInputView extends DingTextField
{
	/** The key code of Ctrl-G. */
	static final int BELL_KEY = 7;

	private ChatInputViewTarget _target;

	public ChatInputView(int x, int y, int w, int h)
	{
		super(x, y, w, h);
	}

	public void setInputTarget(ChatInputViewTarget target)
	{
		_target = target;
	}

	public void keyDown(KeyEvent event)
	{
		if (_target != null && event.isReturnKey())
		{
			String line = stringValue();
			setStringValue("");
			if (line.length() > 0)
				_target.inputLineCompleted(this, line);
			return;
		}
		if (_target != null && event.key == BELL_KEY)
		{
			_target.inputBell(this);
			return;
		}
		super.keyDown(event);
	}
}
