// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

import java.util.NoSuchElementException;

/** Steps over the entries of a HashMap as they were when it was made. */
public class HashMapIterator implements ForwardIterator {
  static final int PAIRS = 0, KEYS = 1, VALUES = 2;
  private final HashNode[] nodes;
  private final int mode;
  private int index;

  HashMapIterator(HashNode[] nodes, int mode) {
    this.nodes = nodes;
    this.mode = mode;
  }

  public boolean atEnd() { return index >= nodes.length; }

  public void advance() { index++; }

  public Object key() { return nodes[index].key; }

  public Object value() { return nodes[index].value; }

  public Object get() {
    HashNode n = nodes[index];
    return mode == KEYS ? n.key : mode == VALUES ? n.value : new Pair(n.key, n.value);
  }

  public boolean hasMoreElements() { return index < nodes.length; }

  public Object nextElement() {
    if (index >= nodes.length) throw new NoSuchElementException("HashMapIterator");
    Object o = get();
    index++;
    return o;
  }
}
