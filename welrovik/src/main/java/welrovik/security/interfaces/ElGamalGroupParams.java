package welrovik.security.interfaces;

import java.math.BigInteger;

/**
 * ElGamal group parameters.  Note: getG() is the prime modulus and getP()
 * the generator, everywhere in the provider.
 */
public interface ElGamalGroupParams {
    public BigInteger getG();
    public BigInteger getP();
    /** length of the modulus in bits */
    public int getModLength();
}
