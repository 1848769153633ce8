// Replacement for Netscape IFC (netscape.util), written for this project from its callers.
package netscape.util;

/** A synchronized key/value table, backed by java.util.Hashtable. */
public class Hashtable implements Cloneable {
  private java.util.Hashtable<Object, Object> _table;

  public Hashtable() {
    _table = new java.util.Hashtable<Object, Object>();
  }

  public Hashtable(int capacity) {
    _table = new java.util.Hashtable<Object, Object>(Math.max(capacity, 1));
  }

  public int count() { return _table.size(); }
  public int size() { return _table.size(); }
  public boolean isEmpty() { return _table.isEmpty(); }
  public Object get(Object key) { return _table.get(key); }
  public Object put(Object key, Object value) { return _table.put(key, value); }
  public Object remove(Object key) { return _table.remove(key); }
  public boolean containsKey(Object key) { return _table.containsKey(key); }
  public boolean contains(Object value) { return _table.contains(value); }
  public void clear() { _table.clear(); }

  public Enumeration keys() { return wrap(_table.keys()); }
  public Enumeration elements() { return wrap(_table.elements()); }

  private static Enumeration wrap(final java.util.Enumeration<Object> e) {
    return new Enumeration() {
      public boolean hasMoreElements() { return e.hasMoreElements(); }
      public Object nextElement() { return e.nextElement(); }
    };
  }

  public Object clone() {
    Hashtable h = new Hashtable();
    h._table.putAll(_table);
    return h;
  }

  public String toString() { return _table.toString(); }
}
