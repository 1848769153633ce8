// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

public interface Sequence extends Container {
  boolean contains(Object o);
  int indexOf(Object o);
}
