// Replacement for ObjectSpace JGL (com.objectspace.jgl), written for this project from its callers.
package com.objectspace.jgl;

public class InvalidOperationException extends RuntimeException {
  public InvalidOperationException(String message) { super(message); }
}
