// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

import java.util.Enumeration;

public interface InputIterator extends Enumeration {
  Object get();
  boolean atEnd();
  void advance();
}
