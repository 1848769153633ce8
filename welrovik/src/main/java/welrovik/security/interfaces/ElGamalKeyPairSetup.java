/*
 * Declares setting up key generation from p, g, a bit length and a random source.
 */
package welrovik.security.interfaces;

import java.math.BigInteger;
import java.security.SecureRandom;

public interface ElGamalKeyPairSetup {
    public void initialize2(BigInteger p, BigInteger g, int bitLength, SecureRandom random);
}
