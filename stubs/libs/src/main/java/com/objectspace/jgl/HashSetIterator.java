// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

import java.util.NoSuchElementException;

/**
 * Steps over the elements of a HashSet as they were when it was made. Two iterators are equal
 * when they stand on the same element, or both at the end.
 */
public class HashSetIterator implements ForwardIterator {
  private final HashNode[] nodes;
  private int index;

  HashSetIterator(HashNode[] nodes, int index) {
    this.nodes = nodes;
    this.index = index;
  }

  HashNode node() { return index < nodes.length ? nodes[index] : null; }

  public boolean atEnd() { return index >= nodes.length; }

  public void advance() { index++; }

  public Object get() { return nodes[index].key; }

  public boolean hasMoreElements() { return index < nodes.length; }

  public Object nextElement() {
    if (index >= nodes.length) throw new NoSuchElementException("HashSetIterator");
    return nodes[index++].key;
  }

  public boolean equals(Object o) {
    return o instanceof HashSetIterator && ((HashSetIterator) o).node() == node();
  }

  public int hashCode() { return System.identityHashCode(node()); }
}
