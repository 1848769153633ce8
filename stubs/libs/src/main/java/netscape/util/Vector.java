// Replacement for Netscape IFC (netscape.util), written for this project from its callers.
package netscape.util;

import java.util.ArrayList;

/** A growable array of objects, backed by java.util.ArrayList. Synchronized like IFC's. */
public class Vector implements Cloneable {
  private ArrayList<Object> _list;

  public Vector() {
    _list = new ArrayList<Object>();
  }

  public Vector(int capacity) {
    _list = new ArrayList<Object>(capacity);
  }

  public synchronized int size() { return _list.size(); }
  public synchronized int count() { return _list.size(); }
  public synchronized boolean isEmpty() { return _list.isEmpty(); }
  public synchronized Object elementAt(int i) { return _list.get(i); }
  public synchronized Object firstElement() { return _list.isEmpty() ? null : _list.get(0); }
  public synchronized Object lastElement() { return _list.isEmpty() ? null : _list.get(_list.size() - 1); }
  public synchronized void addElement(Object o) { _list.add(o); }
  public synchronized void addElementIfAbsent(Object o) { if (!_list.contains(o)) _list.add(o); }
  public synchronized void insertElementAt(Object o, int i) { _list.add(i, o); }
  public synchronized void setElementAt(Object o, int i) { _list.set(i, o); }
  public synchronized Object removeElementAt(int i) { return _list.remove(i); }
  public synchronized boolean removeElement(Object o) { return _list.remove(o); }
  public synchronized void removeAllElements() { _list.clear(); }
  public synchronized boolean contains(Object o) { return _list.contains(o); }
  public synchronized int indexOf(Object o) { return _list.indexOf(o); }
  public synchronized int indexOfIdentical(Object o) {
    for (int i = 0; i < _list.size(); i++) if (_list.get(i) == o) return i;
    return -1;
  }
  public synchronized boolean removeElementIdentical(Object o) {
    int i = indexOfIdentical(o);
    if (i < 0) return false;
    _list.remove(i);
    return true;
  }
  public synchronized Object[] elementArray() { return _list.toArray(); }

  /** Enumerates a snapshot, so the vector may change while it is walked. */
  public Enumeration elements() {
    final Object[] a = elementArray();
    return new Enumeration() {
      int i = 0;
      public boolean hasMoreElements() { return i < a.length; }
      public Object nextElement() { return a[i++]; }
    };
  }

  public synchronized Object clone() {
    Vector v = new Vector(_list.size());
    v._list.addAll(_list);
    return v;
  }

  public synchronized String toString() { return _list.toString(); }
}
