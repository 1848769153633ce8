package welrovik.security.interfaces;

import java.math.BigInteger;
import java.security.Key;

/**
 * An ElGamal key: its group and the encoding of (a, b) pairs.
 */
public interface ElGamalKeyBase extends Key {
    public ElGamalGroupParams getParams();
    public byte[] encodeAB(BigInteger a, BigInteger b);
    public BigInteger[] decodeAB(byte[] bytes);
}
