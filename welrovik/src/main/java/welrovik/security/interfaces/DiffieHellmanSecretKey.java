package welrovik.security.interfaces;

/**
 * The provider's name for a DiffieHellmanPrivateKey.
 */
public interface DiffieHellmanSecretKey extends DiffieHellmanPrivateKey {
}
