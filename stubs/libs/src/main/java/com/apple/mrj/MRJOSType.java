// Replacement for com.apple.mrj (Macintosh Runtime for Java), written for this project from its callers.
package com.apple.mrj;

/** A four-character Mac OS type code. */
public class MRJOSType {
  private final String code;

  public MRJOSType(String code) { this.code = code; }

  public String toString() { return code; }
}
