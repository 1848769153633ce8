/*
 * Callback side of watching: inform variants arrive at notice, wiseInform at wiseNotice, and watch
 * or ignore register this watcher or drop it.
 */
package welrovik.ding.util;

/**
 * Watchers of WatchableI objects.
 */
public interface WatcherI {
	public void notice(WatchableI source);
	public void notice(WatchableI source, String type);
	public void notice(WatchableI source, String type, Object data);
	public void wiseNotice(WatchableI source, String type, Object data);
	public void watch(WatchableI w);
	public void ignore(WatchableI w);
}
