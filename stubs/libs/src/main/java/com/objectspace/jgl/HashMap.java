// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

import java.util.Dictionary;
import java.util.Enumeration;

/**
 * A map with unique keys compared by equals(), synchronized on itself. put replaces, add inserts
 * only when the key is absent. Null keys and values are refused. Enumerations work on a copy of
 * the entry list, so the map may change while they run.
 */
public class HashMap extends Dictionary implements Container {
  private static final float RATIO = 0.75F;
  private HashNode[] buckets = new HashNode[257];
  private int count;

  public HashMap() { }

  private HashNode node(Object key) {
    int h = key.hashCode();
    for (HashNode n = buckets[HashNode.index(h, buckets.length)]; n != null; n = n.next) {
      if (n.hash == h && key.equals(n.key)) return n;
    }
    return null;
  }

  private void insert(Object key, Object value) {
    HashNode.link(buckets, new HashNode(key, value, key.hashCode()));
    if (++count > (int) (buckets.length * RATIO)) buckets = HashNode.grow(buckets);
  }

  public synchronized Object put(Object key, Object value) {
    if (value == null) throw new NullPointerException();
    HashNode n = node(key);
    if (n == null) {
      insert(key, value);
      return null;
    }
    Object old = n.value;
    n.value = value;
    return old;
  }

  /** Inserts only if key is absent; otherwise leaves the map alone and returns the value there. */
  public synchronized Object add(Object key, Object value) {
    if (value == null) throw new NullPointerException();
    HashNode n = node(key);
    if (n != null) return n.value;
    insert(key, value);
    return null;
  }

  /** Adds a Pair(key, value), through add(key, value). */
  public synchronized Object add(Object pair) {
    Pair p = (Pair) pair;
    return add(p.first, p.second);
  }

  public synchronized Object get(Object key) {
    HashNode n = node(key);
    return n == null ? null : n.value;
  }

  public synchronized Object remove(Object key) {
    HashNode n = node(key);
    if (n == null) return null;
    HashNode.unlink(buckets, n);
    count--;
    return n.value;
  }

  public synchronized Enumeration values(Object key) {
    Array a = new Array();
    HashNode n = node(key);
    if (n != null) a.add(n.value);
    return a.elements();
  }

  public synchronized int size() { return count; }

  public synchronized boolean isEmpty() { return count == 0; }

  public synchronized void clear() {
    buckets = new HashNode[buckets.length];
    count = 0;
  }

  public synchronized Object clone() {
    HashMap m = new HashMap();
    m.buckets = HashNode.copy(buckets);
    m.count = count;
    return m;
  }

  public synchronized Enumeration keys() { return new HashMapIterator(HashNode.snapshot(buckets, count), HashMapIterator.KEYS); }

  /** The values. */
  public synchronized Enumeration elements() { return new HashMapIterator(HashNode.snapshot(buckets, count), HashMapIterator.VALUES); }

  /** Enumerates a new Pair(key, value) per entry. */
  public synchronized HashMapIterator begin() { return new HashMapIterator(HashNode.snapshot(buckets, count), HashMapIterator.PAIRS); }

  public ForwardIterator start() { return begin(); }

  public synchronized String toString() {
    StringBuffer b = new StringBuffer("HashMap( ");
    HashNode[] s = HashNode.snapshot(buckets, count);
    for (int i = 0; i < s.length; i++) b.append(i == 0 ? "" : ", ").append("Pair( " + s[i].key + ", " + s[i].value + " )");
    return b.append(" )").toString();
  }
}
