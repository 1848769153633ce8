// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

import java.util.Enumeration;

/**
 * A set kept in ascending hashCode() order, as JGL's default OrderedSet; elements whose hash codes
 * are equal count as the same element.
 */
public class OrderedSet implements Set {
  private final Array items = new Array();

  public OrderedSet() { }

  /** Adds o and returns null, or returns the element already there. */
  public synchronized Object add(Object o) {
    int h = o.hashCode(), i = 0;
    while (i < items.size() && items.at(i).hashCode() < h) i++;
    if (i < items.size() && items.at(i).hashCode() == h) return items.at(i);
    items.insert(i, o);
    return null;
  }

  public synchronized Object clone() {
    OrderedSet s = new OrderedSet();
    for (int i = 0; i < items.size(); i++) s.items.add(items.at(i));
    return s;
  }

  public Enumeration elements() { return items.elements(); }

  public int size() { return items.size(); }

  public ForwardIterator start() { return items.begin(); }
}
