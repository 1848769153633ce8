package welrovik.ding.util;

import welrovik.util.Debug;
import welrovik.util.Phrame;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.Container;
import com.objectspace.jgl.HashMap;
import com.objectspace.jgl.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Converts data structures to and from Phrames, instances of welrovik.util.Phrame.
 * 
 * <p>Expects a dictionary prototype and a list prototype to assist in
 * reconstructing dephramed data structures.  Expects the prototypes to be of
 * class com.objectspace.jgl.Container, and for the dictionary prototype to be a
 * subclass of com.objectspace.jgl.HashMap.  Also, methods with "static" and "Static"
 * in their names are methods of <code>welrovik.ding.util.PhrameConverter</code>,
 * not aliases to one particular instance of the class.
 * 
 * <p>The method staticDephrame(Phrame) uses HashMap and Array as defaults.
 */

public class PhrameConverter {
	/**
	 * Shared defaults; every converter made with the no-argument constructor starts with these
	 * prototypes.
	 */
	static Container defaultDictProto = new HashMap();
	static Container defaultListProto = new Array();

	Container listProto = defaultListProto;
	Container dictProto = defaultDictProto;

	public PhrameConverter(Container dictProto, Container listProto) {
		this.dictProto = dictProto;
		this.listProto = listProto;
	}

	public PhrameConverter() { };

	/**
	 * Only HashMap subclasses become associative Phrames; any other Container, including sets, is
	 * enphramed as a list.
	 */
	public static Phrame enphrame(Container d) {
		if (d instanceof HashMap) return enphrameDictionary((HashMap) d);
		else return enphrameList(d);
	}

	private static Phrame enphrameDictionary(HashMap d) {
		Enumeration dElements = d.begin();
		Phrame p = new Phrame();
		Pair currentPair;
		while (dElements.hasMoreElements()) {
			currentPair = (Pair) dElements.nextElement();
			// Keys must be Strings; any other key type fails this cast.
			p.set((String) currentPair.first, phrameableValue(currentPair.second)); 
		}
		return p;
	}

	private static Phrame enphrameList(Container o) {
		Enumeration lElements = o.elements();
		Phrame p = new Phrame();
		while (lElements.hasMoreElements()) 
			p.set(phrameableValue(lElements.nextElement()));
		return p;
	}

	private static Object phrameableValue(Object o) {
		// A value of an unsupported type is stored as null, so its slot survives but its content
		// is lost.
		if (!canGoInPhrame(o)) { 
			if (Debug.on) Debug.debugln("### Can't enphrame: " + o);
			return null; 
		}
		if (o instanceof Container) return enphrame((Container) o);
		else return o;
	}

	private Object unphramedValue(Object o) {
		if (o instanceof Phrame) return dephrame((Phrame) o);
		else return o;
	}

	public static Container staticDephrame(Phrame p) {
		return (new PhrameConverter()).dephrame(p);
	}

	public Container dephrame(Phrame p) {
		if (p.isAssociative()) return dephrameIntoDictionary(p);
		else return dephrameIntoList(p);
	}

	private HashMap dephrameIntoDictionary(Phrame p) {
		// Each result is a clone of the prototype, so entries already in it carry over; dictProto
		// must be a HashMap or this cast fails.
		HashMap d = (HashMap) dictProto.clone();
		Enumeration dElements = p.pairs();
		Pair currentPair;
		while (dElements.hasMoreElements()) {
			currentPair = (Pair) dElements.nextElement();
			// Entries whose key is not a String are dropped.
			if (currentPair.first instanceof String) 
				d.put(currentPair.first, unphramedValue(currentPair.second));
			else if (Debug.on) Debug.debugln("### Dephraming lost unkeyed value");
		}
		return d;
	} 

	private Container dephrameIntoList(Phrame p) {
		Container l = (Container) listProto.clone();
		Enumeration lElements = p.elements();
		while (lElements.hasMoreElements()) 
			l.add(unphramedValue(lElements.nextElement()));
		return l;
	} 

	public static boolean canGoInPhrame(Object o) {
		// Only these types survive; a Long or Double, for example, is rejected.
		return ((o instanceof Boolean) || (o instanceof Integer) || (o instanceof Float) ||
				(o instanceof String) || (o instanceof Phrame) || (o instanceof Container));
	}

	public static Container containerFromPhramishStream(InputStream i) 
		throws IOException {
		Phrame p = new Phrame(i);
		// Uses the default HashMap and Array prototypes.
		return (new PhrameConverter()).dephrame(p);
	}	

	public static void writeContainerToPhramishStream(Container l, 
			OutputStream o)
		throws IOException {
		enphrame(l).writeToStream(o);
	}

}
