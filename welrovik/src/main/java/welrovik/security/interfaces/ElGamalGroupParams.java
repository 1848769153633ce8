package welrovik.security.interfaces;

import java.math.BigInteger;

/**
 * ElGamal group parameters: getP() is the prime modulus and getG()
 * the generator.
 */
public interface ElGamalGroupParams {
    public BigInteger getP();
    public BigInteger getG();
    /** length of the modulus in bits */
    public int getModLength();
}
