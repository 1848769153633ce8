package welrovik.ding.util;

/**
 * Information objects that can be watched (see Watchable).
 * "wise" notices carry replication deltas, plain ones UI aspects.
 */
public interface WatchableI {
	public void inform();
	public void inform(String type);
	public void inform(String type, Object data);
	public void wiseInform(String type, Object data);
	public void addWatcher(WatcherI w);
	public void removeWatcher(WatcherI w);
}
