package welrovik.ding.util;

/**
 * A unit of deferred work: WhoDPService runs doIt() when the action comes
 * off its queue, unless it was cancelled first.
 */
public abstract class QueuedAction {
	boolean _cancelled = false;

	public QueuedAction() { }

	public abstract void doIt();

	public void cancel() { _cancelled = true; }

	public boolean cancelled() { return _cancelled; }
}
