package welrovik.ding.util;

import com.objectspace.jgl.HashSet;
import com.objectspace.jgl.predicates.IdenticalTo;

import java.util.Enumeration;

/******** WATCHABLES AND WATCHERS ********/

/**
 * Watchable represents information objects that can be watched.
 * WatchableI is the corresponding Java 'interface'.
 * Watchable is a class so that it can be subclassed by objects that need to
 * be watchable.
 */

public class Watchable implements WatchableI {
	public static HashSet newWatcherSet() {
		// Comparison by identity, so watchers that are equals() to each other are all kept.
		// Duplicates are off, so adding the same watcher twice keeps one entry.
		return new HashSet(new IdenticalTo(), false, 5, 0.9f);
	}

	HashSet watchers = newWatcherSet();

	protected HashSet getWatchers() { return watchers; }

	public void inform() { inform(null); }

	public void inform(String type) { inform(type, null); }

	/**
	 * Delivery order follows hash-set iteration, not registration order.
	 */
	public void inform(String type, Object data) {
		Enumeration e = watchers.elements();
		while (e.hasMoreElements()) {
			((WatcherI) e.nextElement()).notice(this, type, data);
		} 
	}

	public void wiseInform(String type, Object data) {
		Enumeration e = watchers.elements();
		while (e.hasMoreElements()) {
			((WatcherI) e.nextElement()).wiseNotice(this, type, data);
		} 
	}

	public void addWatcher(WatcherI w) { watchers.add(w); }

	public void removeWatcher(WatcherI w) { watchers.remove(w); }

}
