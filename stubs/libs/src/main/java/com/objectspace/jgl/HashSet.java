// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

import com.objectspace.jgl.predicates.IdenticalTo;
import java.util.Enumeration;

/**
 * A hashed set, synchronized on itself. Elements match by equals(), or by the given predicate;
 * an IdenticalTo set also hashes by identity. With duplicates allowed it is a multiset.
 * Enumerations work on a copy of the element list, so the set may change while they run.
 */
public class HashSet implements Set {
  private final BinaryPredicate comparator;
  private final boolean allowDuplicates;
  private final float ratio;
  private HashNode[] buckets;
  private int count;

  public HashSet() { this(null, false, 257, 0.75F); }

  public HashSet(BinaryPredicate comparator, boolean allowDuplicates, int capacity, float loadRatio) {
    this.comparator = comparator;
    this.allowDuplicates = allowDuplicates;
    this.ratio = loadRatio;
    buckets = new HashNode[Math.max(1, capacity)];
  }

  private int hash(Object o) {
    return comparator instanceof IdenticalTo ? System.identityHashCode(o) : o.hashCode();
  }

  private boolean matches(HashNode n, Object o, int h) {
    return n.hash == h && (comparator == null ? o.equals(n.key) : comparator.execute(n.key, o));
  }

  private HashNode node(Object o) {
    int h = hash(o);
    for (HashNode n = buckets[HashNode.index(h, buckets.length)]; n != null; n = n.next) {
      if (matches(n, o, h)) return n;
    }
    return null;
  }

  /** Adds o and returns null; without duplicates, returns the element already there instead. */
  public synchronized Object add(Object o) {
    if (!allowDuplicates) {
      HashNode n = node(o);
      if (n != null) return n.key;
    }
    HashNode.link(buckets, new HashNode(o, null, hash(o)));
    if (++count > (int) (buckets.length * ratio)) buckets = HashNode.grow(buckets);
    return null;
  }

  public synchronized Object get(Object o) {
    HashNode n = node(o);
    return n == null ? null : n.key;
  }

  /** Removes every element matching o; returns how many went. */
  public synchronized int remove(Object o) {
    int h = hash(o), removed = 0;
    int i = HashNode.index(h, buckets.length);
    for (HashNode n = buckets[i], prev = null; n != null; n = n.next) {
      if (matches(n, o, h)) {
        if (prev == null) buckets[i] = n.next;
        else prev.next = n.next;
        removed++;
      } else {
        prev = n;
      }
    }
    count -= removed;
    return removed;
  }

  /** Removes the one element at the position of an iterator of this set. */
  public synchronized Object remove(Enumeration pos) {
    HashNode n = ((HashSetIterator) pos).node();
    if (n == null || !HashNode.unlink(buckets, n)) return null;
    count--;
    return n.key;
  }

  public synchronized HashSetIterator find(Object o) {
    HashNode[] s = HashNode.snapshot(buckets, count);
    HashNode n = node(o);
    int i = 0;
    while (i < s.length && s[i] != n) i++;
    return new HashSetIterator(s, i);
  }

  public synchronized HashSetIterator end() { return new HashSetIterator(new HashNode[0], 0); }

  public synchronized HashSetIterator begin() { return new HashSetIterator(HashNode.snapshot(buckets, count), 0); }

  public ForwardIterator start() { return begin(); }

  public Enumeration elements() { return begin(); }

  public synchronized int size() { return count; }

  public synchronized boolean isEmpty() { return count == 0; }

  public synchronized void clear() {
    buckets = new HashNode[buckets.length];
    count = 0;
  }

  public synchronized Object clone() {
    HashSet s = new HashSet(comparator, allowDuplicates, buckets.length, ratio);
    s.buckets = HashNode.copy(buckets);
    s.count = count;
    return s;
  }
}
