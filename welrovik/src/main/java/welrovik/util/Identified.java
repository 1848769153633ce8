package welrovik.util;

/**
 * Objects that have an OID.
 */
public interface Identified {
  public OID getOID();
}
