package welrovik.util;

/**
 * A bare (unquoted) word read by the Phrame parser.
 */
public class Symbol {
  private String _name;

  public Symbol(String name) {
    _name = name;
  }

  public String toString() {
    return _name;
  }

  public boolean equals(Object o) {
    return (o instanceof Symbol) && _name.equals(((Symbol) o)._name);
  }

  public int hashCode() {
    return _name.hashCode();
  }
}
