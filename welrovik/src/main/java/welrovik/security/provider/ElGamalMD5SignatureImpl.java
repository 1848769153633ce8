package welrovik.security.provider;

/** The name ElGamalProvider loads; the implementation is ElGamalMD5SignatureImpl2. */
public class ElGamalMD5SignatureImpl extends ElGamalMD5SignatureImpl2 {}
