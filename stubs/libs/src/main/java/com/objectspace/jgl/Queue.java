// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

import java.util.LinkedList;

/** A first-in first-out queue, synchronized on itself. */
public class Queue {
  private final LinkedList items = new LinkedList();

  public Queue() { }

  public synchronized void push(Object o) { items.addLast(o); }

  public synchronized Object add(Object o) {
    push(o);
    return null;
  }

  public synchronized Object pop() {
    if (items.isEmpty()) throw new InvalidOperationException("Queue is empty");
    return items.removeFirst();
  }

  public synchronized boolean isEmpty() { return items.isEmpty(); }

  public synchronized int size() { return items.size(); }

  public synchronized void clear() { items.clear(); }
}
