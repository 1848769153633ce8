/*
 * Holds one replication change as a type, a key and a value, and converts it to and from a
 * dictionary with "type", "key" and "value" entries. A "nest" delta carries another RepliDelta as
 * its value, so both conversions recurse through the nesting.
 */
package welrovik.ding.util;

import com.objectspace.jgl.HashMap;

import java.util.Dictionary;

/******** REPRESENTATIONS OF REPLICATION DELTAS ********/

/**
 * RepliDelta represents change deltas in Replicants.
 */

public class RepliDelta { 
	public Object type; 
	public Object key;
	public Object value;

	/**
	 * A null field matches only a null field in the other delta; those checks run first, so the
	 * later equals calls never run on null.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RepliDelta)) return false;
		RepliDelta d = (RepliDelta) o;
		if ((type == null) && (type != d.type)) return false;
		if ((key == null) && (key != d.key)) return false;
		if ((value == null) && (value != d.value)) return false;
		if ((type != null) && !type.equals(d.type)) return false;
		if ((key != null) && !key.equals(d.key)) return false;
		if ((value != null) && !value.equals(d.value)) return false;
		return true;
	}

	public RepliDelta() { }

	/**
	 * The "type" entry must be present, or the equals call throws. For "nest" the "value" entry
	 * must be a Dictionary, and a HashMap value is wrapped as a ReplicatedDict.
	 */
	public RepliDelta(Dictionary d) {
		type = d.get("type");
		key = d.get("key");
		if (type.equals("nest")) { 
			value = new RepliDelta((Dictionary) d.get("value")); 
			return; 
		}
		value = d.get("value");
		if (value instanceof HashMap) 
			value = new ReplicatedDict((HashMap) value);
	}

	/**
	 * A ReplicatedDict value is stored as is; it is a HashMap, so the constructor above can read
	 * it back.
	 */
	public Dictionary toDeltaFrame() {
		HashMap d = new HashMap();
		d.put("type", type);
		d.put("key", key);
		if (type.equals("nest")) {
			d.put("value", ((RepliDelta) value).toDeltaFrame()); 
		} else {
			d.put("value", value);
		}
		return d;
	}
}
