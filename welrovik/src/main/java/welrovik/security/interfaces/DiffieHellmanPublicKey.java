package welrovik.security.interfaces;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * The public half of a Diffie-Hellman key pair: the public value y.
 */
public interface DiffieHellmanPublicKey extends DiffieHellmanKeyBase, PublicKey {
    public BigInteger getY();
}
