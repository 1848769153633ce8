// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

import java.io.Serializable;
import java.util.Enumeration;

public interface Container extends Cloneable, Serializable {
  Object add(Object o);
  Object clone();
  Enumeration elements();
  int size();
  ForwardIterator start();
}
