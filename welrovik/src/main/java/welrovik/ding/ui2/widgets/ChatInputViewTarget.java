package welrovik.ding.ui2.widgets;

/**
 * Receives what the user types into a ChatInputView.
 */
public interface ChatInputViewTarget
{
	/** A line the user finished with Return. */
	public void inputLineCompleted(ChatInputView input, String message);

	/** The user rang the bell (Ctrl-G). */
	public void inputBell(ChatInputView input);
}
