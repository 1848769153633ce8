// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

import java.util.Enumeration;

/**
 * A growable sequence, synchronized on itself. Its enumerations are index-based and live, so
 * removing during a loop skips elements instead of failing.
 */
public class Array implements Sequence {
  private Object[] data;
  private int count;

  public Array() { data = new Object[10]; }

  public Array(Object[] a) {
    data = new Object[Math.max(10, a.length)];
    System.arraycopy(a, 0, data, 0, a.length);
    count = a.length;
  }

  public Array(Array a) {
    synchronized (a) {
      data = new Object[Math.max(10, a.count)];
      System.arraycopy(a.data, 0, data, 0, a.count);
      count = a.count;
    }
  }

  public synchronized Object clone() { return new Array(this); }

  public synchronized int size() { return count; }

  public synchronized boolean isEmpty() { return count == 0; }

  public synchronized Object at(int index) {
    check(index, count);
    return data[index];
  }

  public synchronized void put(int index, Object o) {
    check(index, count);
    data[index] = o;
  }

  public synchronized Object front() {
    if (count == 0) throw new InvalidOperationException("Array is empty");
    return data[0];
  }

  public synchronized Object back() {
    if (count == 0) throw new InvalidOperationException("Array is empty");
    return data[count - 1];
  }

  public synchronized Object add(Object o) {
    grow();
    data[count++] = o;
    return null;
  }

  public synchronized void insert(int index, Object o) {
    check(index, count + 1);
    grow();
    System.arraycopy(data, index, data, index + 1, count - index);
    data[index] = o;
    count++;
  }

  public synchronized Object remove(int index) {
    check(index, count);
    Object o = data[index];
    System.arraycopy(data, index + 1, data, index, count - index - 1);
    data[--count] = null;
    return o;
  }

  /** Removes every element equal to o; returns how many went. */
  public synchronized int remove(Object o) {
    int n = 0;
    for (int i = 0; i < count; i++) {
      if (o == null ? data[i] == null : o.equals(data[i])) n++;
      else data[i - n] = data[i];
    }
    for (int i = count - n; i < count; i++) data[i] = null;
    count -= n;
    return n;
  }

  /** Removes the one element at the position of an iterator of this Array. */
  public synchronized Object remove(Enumeration pos) {
    return remove(((ArrayIterator) pos).index);
  }

  public synchronized void clear() {
    for (int i = 0; i < count; i++) data[i] = null;
    count = 0;
  }

  public synchronized int indexOf(Object o) {
    for (int i = 0; i < count; i++) {
      if (o == null ? data[i] == null : o.equals(data[i])) return i;
    }
    return -1;
  }

  public boolean contains(Object o) { return indexOf(o) >= 0; }

  public Enumeration elements() { return new ArrayIterator(this, 0); }

  public ArrayIterator begin() { return new ArrayIterator(this, 0); }

  public ForwardIterator start() { return begin(); }

  public synchronized String toString() {
    StringBuffer b = new StringBuffer("Array( ");
    for (int i = 0; i < count; i++) b.append(i == 0 ? "" : ", ").append(data[i]);
    return b.append(" )").toString();
  }

  private void grow() {
    if (count == data.length) {
      Object[] d = new Object[data.length * 2];
      System.arraycopy(data, 0, d, 0, count);
      data = d;
    }
  }

  private static void check(int index, int limit) {
    if (index < 0 || index >= limit) {
      throw new IndexOutOfBoundsException("Array index " + index + " out of range");
    }
  }
}
