// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl.algorithms;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.BinaryPredicate;
import com.objectspace.jgl.Sequence;

/**
 * Sorting in place. A merge sort that only asks lessThan(later, earlier), so predicates that are
 * not strict or not consistent give some order but never an exception.
 */
public final class Sorting {
  private Sorting() { }

  public static void sort(Sequence seq, BinaryPredicate lessThan) {
    Array a = (Array) seq;
    synchronized (a) {
      Object[] v = new Object[a.size()];
      for (int i = 0; i < v.length; i++) v[i] = a.at(i);
      mergeSort(v, new Object[v.length], 0, v.length, lessThan);
      for (int i = 0; i < v.length; i++) a.put(i, v[i]);
    }
  }

  private static void mergeSort(Object[] v, Object[] tmp, int from, int to, BinaryPredicate lessThan) {
    if (to - from < 2) return;
    int mid = (from + to) / 2;
    mergeSort(v, tmp, from, mid, lessThan);
    mergeSort(v, tmp, mid, to, lessThan);
    System.arraycopy(v, from, tmp, from, to - from);
    int i = from, j = mid, k = from;
    while (i < mid && j < to) v[k++] = lessThan.execute(tmp[j], tmp[i]) ? tmp[j++] : tmp[i++];
    while (i < mid) v[k++] = tmp[i++];
    while (j < to) v[k++] = tmp[j++];
  }
}
