package welrovik.ding.util;

/**
 * A watcher that ignores every notice; subclasses override what they need.
 */
public class Watcher implements WatcherI {
	public void notice(WatchableI source) { }

	public void notice(WatchableI source, String type) { notice(source); }

	public void notice(WatchableI source, String type, Object data) { notice(source, type); }

	public void wiseNotice(WatchableI source, String type, Object data) { }

	public void watch(WatchableI w) { w.addWatcher(this); }

	public void ignore(WatchableI w) { w.removeWatcher(this); }
}
