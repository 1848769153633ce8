package welrovik.security.interfaces;

import java.security.PrivateKey;

/**
 * The private half of a Diffie-Hellman key pair.
 */
public interface DiffieHellmanPrivateKey extends DiffieHellmanKeyBase, PrivateKey {
}
