// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl.adapters;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.ForwardIterator;
import com.objectspace.jgl.InvalidOperationException;
import com.objectspace.jgl.Sequence;
import java.util.Enumeration;

/** A fixed-size Sequence over a Java array; the array is shared, not copied. */
public class ObjectArray implements Sequence {
  private final Object[] array;

  public ObjectArray(Object[] array) { this.array = array; }

  public Object add(Object o) { throw new InvalidOperationException("ObjectArray has a fixed size"); }

  public Object clone() { return new ObjectArray(array.clone()); }

  public int size() { return array.length; }

  public int indexOf(Object o) {
    for (int i = 0; i < array.length; i++) {
      if (o == null ? array[i] == null : o.equals(array[i])) return i;
    }
    return -1;
  }

  public boolean contains(Object o) { return indexOf(o) >= 0; }

  public Enumeration elements() { return start(); }

  public ForwardIterator start() { return new Array(array).begin(); }
}
