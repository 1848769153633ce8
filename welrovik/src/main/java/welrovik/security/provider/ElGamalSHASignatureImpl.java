package welrovik.security.provider;

/** The name ElGamalProvider loads; the implementation is ElGamalSHASignatureImpl2. */
public class ElGamalSHASignatureImpl extends ElGamalSHASignatureImpl2 {}
