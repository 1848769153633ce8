// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

import java.io.Serializable;

public class Pair implements Serializable {
  public Object first;
  public Object second;

  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  public String toString() { return "Pair( " + first + ", " + second + " )"; }
}
