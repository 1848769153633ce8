// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

import java.io.Serializable;

/**
 * A node of the hash tables of HashMap and HashSet. The tables keep JGL's layout: bucket
 * (hash & 0x7FFFFFFF) % length, new nodes at the head of their bucket, growth to 2*length+1, so
 * enumeration order is JGL's.
 */
final class HashNode implements Serializable {
  final Object key;
  Object value;
  final int hash;
  HashNode next;

  HashNode(Object key, Object value, int hash) {
    this.key = key;
    this.value = value;
    this.hash = hash;
  }

  static int index(int hash, int length) { return (hash & 0x7FFFFFFF) % length; }

  static void link(HashNode[] buckets, HashNode n) {
    int i = index(n.hash, buckets.length);
    n.next = buckets[i];
    buckets[i] = n;
  }

  static HashNode[] grow(HashNode[] old) {
    HashNode[] b = new HashNode[old.length * 2 + 1];
    for (int i = 0; i < old.length; i++) {
      HashNode next;
      for (HashNode n = old[i]; n != null; n = next) {
        next = n.next;
        link(b, n);
      }
    }
    return b;
  }

  static boolean unlink(HashNode[] buckets, HashNode node) {
    int i = index(node.hash, buckets.length);
    for (HashNode n = buckets[i], prev = null; n != null; prev = n, n = n.next) {
      if (n == node) {
        if (prev == null) buckets[i] = n.next;
        else prev.next = n.next;
        return true;
      }
    }
    return false;
  }

  /** The nodes in enumeration order, so that enumerations survive changes to the table. */
  static HashNode[] snapshot(HashNode[] buckets, int count) {
    HashNode[] s = new HashNode[count];
    int k = 0;
    for (int i = 0; i < buckets.length; i++) {
      for (HashNode n = buckets[i]; n != null; n = n.next) s[k++] = n;
    }
    return s;
  }

  static HashNode[] copy(HashNode[] buckets) {
    HashNode[] b = new HashNode[buckets.length];
    for (int i = 0; i < buckets.length; i++) {
      HashNode tail = null;
      for (HashNode n = buckets[i]; n != null; n = n.next) {
        HashNode c = new HashNode(n.key, n.value, n.hash);
        if (tail == null) b[i] = c;
        else tail.next = c;
        tail = c;
      }
    }
    return b;
  }
}
