// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl.predicates;

import com.objectspace.jgl.BinaryPredicate;

public class IdenticalTo implements BinaryPredicate {
  public boolean execute(Object first, Object second) { return first == second; }
}
