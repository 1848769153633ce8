package welrovik.util;

/**
 * Base64 (RFC 1521 alphabet, '=' padding, no line breaks).
 */
public final class Base64 {
  private Base64() {}

  /** Returns the encoding as ASCII bytes. */
  public static byte[] encode(byte[] data) {
    return java.util.Base64.getEncoder().encode(data);
  }

  /** A null source gives null. */
  public static byte[] decode(String source) throws MalformedBase64SourceException {
    if (source == null) return null;
    return decode(source.getBytes());
  }

  public static byte[] decode(byte[] source) throws MalformedBase64SourceException {
    if (source == null) return null;
    try {
      return java.util.Base64.getDecoder().decode(new String(source, "ISO-8859-1").trim());
    } catch (IllegalArgumentException e) {
      throw new MalformedBase64SourceException(e.getMessage());
    } catch (java.io.UnsupportedEncodingException e) {
      throw new MalformedBase64SourceException(e.getMessage());
    }
  }
}
