/*
 * A jgl Array that tells its watchers after each add, insert or remove, passing the element with
 * the type "add" or "remove". inform calls notice and wiseInform calls wiseNotice on every
 * registered watcher.
 */
package welrovik.ding.util;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.HashSet;

import java.util.Enumeration;

/******** WATCHABLE ARRAYS ********/

/***
 * A WatchableArray is a watchable com.objectspace.jgl.Array.
 */

public class WatchableArray extends Array implements WatchableI {
	public static final String ADD = "add";
	public static final String REMOVE = "remove";

	public synchronized Object add(Object o) { 
		Object r = super.add(o); 
		inform(ADD, o);
		return r;
	}

	/**
	 * REMOVE is sent even when the count from super.remove is zero.
	 */
	public synchronized int remove(Object o) {
		int i = super.remove(o);
		inform(REMOVE, o);
		return i;
	}

	/**
	 * An insert is reported the same way as an add, and the index is not passed on.
	 */
	public synchronized void insert(int index, Object o) {
		super.insert(index, o);
		inform(ADD, o);
	}

	/**
	 * The set matches watchers by identity, so removeWatcher drops only that same object.
	 */
	HashSet watchers = Watchable.newWatcherSet();

	public void inform() { inform(null); }

	public void inform(String type) { inform(type, null); }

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
