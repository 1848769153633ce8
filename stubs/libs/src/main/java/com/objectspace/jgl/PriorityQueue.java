// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

/**
 * A heap ordered by a "less than" predicate; top and pop give the greatest element. Synchronized
 * on itself.
 */
public class PriorityQueue {
  private final java.util.PriorityQueue heap;

  public PriorityQueue(final BinaryPredicate lessThan) {
    heap = new java.util.PriorityQueue(11, (a, b) -> lessThan.execute(b, a) ? -1 : lessThan.execute(a, b) ? 1 : 0);
  }

  public synchronized void push(Object o) { heap.add(o); }

  public synchronized Object top() {
    if (heap.isEmpty()) throw new InvalidOperationException("PriorityQueue is empty");
    return heap.peek();
  }

  public synchronized Object pop() {
    if (heap.isEmpty()) throw new InvalidOperationException("PriorityQueue is empty");
    return heap.poll();
  }

  public synchronized boolean isEmpty() { return heap.isEmpty(); }

  public synchronized int size() { return heap.size(); }

  public synchronized void clear() { heap.clear(); }
}
