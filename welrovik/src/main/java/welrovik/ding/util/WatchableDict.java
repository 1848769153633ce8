/*
 * A jgl HashMap that tells its watchers about changes. put reports every time, add only when the
 * entry was stored, and remove only when a value came out. Every change goes through dictInform as
 * a Pair of key and value, so a subclass such as ReplicatedDict can override that one hook to send
 * more notices.
 */
package welrovik.ding.util;

import com.objectspace.jgl.HashMap;
import com.objectspace.jgl.HashSet;
import com.objectspace.jgl.Pair;

import java.util.Enumeration;

/**
 * Provides inform()ing dictionaries.  Interpret "put"
 * events as signs of changes to dictionary structure.  Null must not be used as
 * a value in a WatchableDict.
 */

class WatchableDict extends HashMap implements WatchableI {
	/**
	 * Reports even when the key already held a value that is now replaced.
	 */
	public synchronized Object put(Object key, Object value) {
		Object t = super.put(key, value);
		dictInform("put", new Pair(key, value));
		return t;
	}

	/**
	 * p is passed on unchanged as the event data; a non-null result means nothing was added, so no
	 * event is sent.
	 */
	public synchronized Object add(Object p) {
		Object t = super.add(p);
		if (t == null) dictInform("add", p);
		return t;
	}

	public synchronized Object add(Object key, Object value) {
		Object t = super.add(key, value);
		if (t == null) dictInform("add", new Pair(key, value));
		return t;
	}

	/**
	 * The Pair holds the removed value, not a new one.
	 */
	public synchronized Object remove(Object key) {
		Object t = super.remove(key);
		if (t != null) dictInform("remove", new Pair(key, t));
		return t;
	}

	/**
	 * All four mutators report only through this hook.
	 */
	public void dictInform(String type, Object data) {
		inform(type, data);
	}

	/******** Watching Things ********/

	HashSet watchers = Watchable.newWatcherSet();

	public void inform() { inform(null); }

	public void inform(String type) { inform(type, null); }

	/**
	 * Watchers run in the caller's thread while the mutating method still holds this map's lock.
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
