/*
 * A jgl HashSet that tells its watchers after each add or remove, passing the element with the
 * type "added" or "removed". These are different strings from WatchableArray's "add" and "remove".
 */
package welrovik.ding.util;

import com.objectspace.jgl.HashSet;

import java.util.Enumeration;

public class WatchableSet extends HashSet implements WatchableI {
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

	/**
	 * Reports "added" after every call, whatever super.add returned.
	 */
	public synchronized Object add(Object o) {
		Object t = super.add(o);
		inform("added", o);
		return t;
	}

	/**
	 * "removed" is sent even when the count is zero.
	 */
	public synchronized int remove(Object o) {
		int i = super.remove(o);
		inform("removed", o);
		return i;
	}
}
