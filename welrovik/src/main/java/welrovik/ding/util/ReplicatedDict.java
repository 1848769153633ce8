package welrovik.ding.util;

import welrovik.util.Debug;

import com.objectspace.jgl.HashMap;
import com.objectspace.jgl.Pair;

import java.util.Dictionary;
import java.util.Enumeration;

/******** REPLICATING DICTIONARIES ********/

/**
 * ReplicatedDict implements a replicating dictionary.  Any changes to it generate
 * "repli" events.  "nest" events are interpreted as replication deltas
 * coming from replicating objects that are this dictionary's values.
 *
 * ReplicatedDict extends WatchableDict by automatically watching any dictionary
 * values it may contain.
 */

public class ReplicatedDict extends WatchableDict implements Replicant, WatcherI {
	/**
	 * The key whose value in a watched sub-dictionary identifies that
	 * sub-dictionary in outgoing "nest" replication deltas.
	 */
	public String primaryKey;

	public ReplicatedDict() { }

	/**
	 * Creates a ReplicatedDict, automatically watching any dictionary values.
	 * Copies the entries of the given map.
	 */
	public ReplicatedDict(HashMap initialData) {
		// Entries go through add() so that dictionary values get watched.
		Enumeration p = initialData.begin();	
		while (p.hasMoreElements()) { 
			Pair np = (Pair) p.nextElement();
			add(np.first, np.second);
		}
	}

	public synchronized Object put(Object key, Object value) {
		// Watch the new value first, then stop watching the value it replaced.
		Object t = super.put(key, value);
		if (value instanceof WatchableDict) watch((WatchableI) value);
		if (t instanceof WatchableDict) ignore((WatchableI) t);
		return t;
	}

	public synchronized Object add(Object p) {
		Object t = super.add(p);
		Object v = ((Pair) p).second;
		// Watch only when add() actually inserted, signalled by a null return.
		if ((t == null) && (v instanceof WatchableDict)) watch((WatchableI) v);
		return t;
	}

	public synchronized Object add(Object key, Object value) {
		Object t = super.add(key, value);
		if ((t == null) && (value instanceof WatchableDict)) watch((WatchableI) value);
		return t;
	}

	public synchronized Object remove(Object key) {
		// Values are taken before removal so they can be unwatched afterwards.
		Enumeration t = (this.values(key));
		Object u = super.remove(key);
		if (u != null) {
			while (t.hasMoreElements()) {
				Object v = t.nextElement();
				if (v instanceof WatchableI) ignore((WatchableI) v);
			} 
		}
		return u;
	}

	/**
	 * Plain watchers are notified first, then replication watchers get a "repli" delta.
	 */
	public void dictInform(String type, Object data) {
		super.dictInform(type, data);
		repliInform(type, data);
	}

	public void repliInform(String type, Object data) {
		RepliDelta d = new RepliDelta();
		d.type = type;
		// data must be a Pair; for "remove" its second element is the removed value.
		d.key = ((Pair) data).first;
		d.value = ((Pair) data).second;
		wiseInform("repli", d);
	}

	/**
	 * Applying a put, add or remove goes through the overridden methods, so it emits the delta
	 * again to this dictionary's watchers. For "nest", d.key must name a ReplicatedDict value
	 * here.
	 */
	public void applyRepli(RepliDelta d) {
		if (d.type.equals("nest")) { 
			((ReplicatedDict) get(d.key)).applyRepli((RepliDelta) d.value); 
		} else if (d.type.equals("put")) {
			put(d.key, d.value);
		} else if (d.type.equals("add")) {
			add(d.key, d.value);
		} else if (d.type.equals("remove")) {
			remove(d.key);
		} else { 
			if (Debug.on) Debug.println("@@@ ReplicatedDict::applyRepli bad type: " + d.type);
		} 
	}

	public void applyRepli(Replicant sender, RepliDelta d) {
		applyRepli(d);
	}

	/**
	 * Plain notices from watched sub-dictionaries are ignored; only wiseNotice relays changes.
	 */
	public void notice(WatchableI source) { }

	public void notice(WatchableI source, String type) { notice(source); }

	public void notice(WatchableI source, String type, Object data) { notice(source, type); }

	public void wiseNotice(WatchableI source, String type, Object data) { 
		noticeFromSubdict(source, type, data); 
	}

	public void watch(WatchableI w) { w.addWatcher(this); }

	public void ignore(WatchableI w) {  w.removeWatcher(this); }

	/**
	 * The sub-dictionary is identified by its primaryKey value, so for applyRepli to find it, that
	 * value must equal its key in this dictionary. data must be a RepliDelta.
	 */
	public void noticeFromSubdict(WatchableI source, String type, Object data) { 
		RepliDelta d = new RepliDelta();
		d = new RepliDelta();
		d.type = "nest";
		d.key = ((Dictionary) source).get(primaryKey); 
		d.value = (RepliDelta) data;
		wiseInform("repli", d);
	}

	/**
	 * Values are shared rather than copied, and sub-dictionaries end up watched by both
	 * dictionaries. Watchers and primaryKey are not copied.
	 */
	public synchronized Object clone() {
		ReplicatedDict rd = new ReplicatedDict();
		Enumeration t = begin();
		while (t.hasMoreElements()) {
			Pair p = (Pair) t.nextElement();
			rd.add(p.first, p.second);	
		}
		return rd;
	}

}
