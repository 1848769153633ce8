// Replacement for Netscape IFC (netscape.application), written for this project from its callers.
package netscape.application;

/** A run of characters: index and length. */
public class Range {
  public int index, length;

  public Range() { }

  public Range(int index, int length) { this.index = index; this.length = length; }

  public Range(Range r) { this(r.index, r.length); }

  public int index() { return index; }
  public int length() { return length; }
  public int lastIndex() { return index + length - 1; }
  public boolean isNullRange() { return index < 0 || length < 0; }

  public boolean equals(Object o) {
    return o instanceof Range && ((Range) o).index == index && ((Range) o).length == length;
  }

  public int hashCode() { return index * 31 + length; }

  public String toString() { return "Range(" + index + ", " + length + ")"; }
}
