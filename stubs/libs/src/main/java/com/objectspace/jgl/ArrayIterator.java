// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

import java.util.NoSuchElementException;

/** A position in an Array; live, so it sees elements added or removed after it was made. */
public class ArrayIterator implements ForwardIterator {
  final Array array;
  int index;

  ArrayIterator(Array array, int index) {
    this.array = array;
    this.index = index;
  }

  public boolean atEnd() { return index >= array.size(); }

  public void advance() { index++; }

  public Object get() { return array.at(index); }

  public boolean hasMoreElements() { return index < array.size(); }

  public Object nextElement() {
    if (index >= array.size()) throw new NoSuchElementException("ArrayIterator");
    return array.at(index++);
  }
}
