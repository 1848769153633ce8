/*
 * Splits a version string into a name before the first '/', a major and a minor number, and orders
 * versions by the numbers alone, while equality also needs the names to match. So versions with
 * different names and the same numbers are neither earlier, later nor equal.
 */
package welrovik.util;

/**
 * A protocol version such as "WDP/0.87": name, major and minor number.
 */
public class ProtoVersion {
  String name;
  int major;
  int minor;
  String text;

  public ProtoVersion(String v) {
    text = v.trim();
    int slash = text.indexOf('/');
    name = (slash < 0) ? "" : text.substring(0, slash);
    // With no '/' slash is -1, so the whole text is the number: "0.87" gives major 0 and minor 87,
    // and a part that is no int becomes 0.
    String num = text.substring(slash + 1);
    int dot = num.indexOf('.');
    major = toInt((dot < 0) ? num : num.substring(0, dot));
    minor = (dot < 0) ? 0 : toInt(num.substring(dot + 1));
  }

  private static int toInt(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private int compare(ProtoVersion o) {
    return (major != o.major) ? major - o.major : minor - o.minor;
  }

  public boolean earlierThan(ProtoVersion o) {
    return compare(o) < 0;
  }

  public boolean laterThan(ProtoVersion o) {
    return compare(o) > 0;
  }

  public boolean equals(Object o) {
    if (!(o instanceof ProtoVersion)) return false;
    ProtoVersion p = (ProtoVersion) o;
    return name.equals(p.name) && major == p.major && minor == p.minor;
  }

  public int hashCode() {
    return name.hashCode() ^ (major << 16) ^ minor;
  }

  public String toString() {
    return text;
  }
}
