package welrovik.security.provider;

/** The name ElGamalProvider loads; the implementation is ElGamalKeyPairGenerator2. */
public class ElGamalKeyPairGenerator extends ElGamalKeyPairGenerator2 {}
