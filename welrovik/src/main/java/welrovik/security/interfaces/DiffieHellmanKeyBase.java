package welrovik.security.interfaces;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyException;

/**
 * A key that takes part in a Diffie-Hellman exchange.
 */
public interface DiffieHellmanKeyBase extends Key {
    public BigInteger getDHSharedSecret(DiffieHellmanKeyBase other) throws KeyException;
}
