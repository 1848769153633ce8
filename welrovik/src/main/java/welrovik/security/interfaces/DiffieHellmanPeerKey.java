package welrovik.security.interfaces;

/**
 * The provider's name for a DiffieHellmanPublicKey.
 */
public interface DiffieHellmanPeerKey extends DiffieHellmanPublicKey {
}
