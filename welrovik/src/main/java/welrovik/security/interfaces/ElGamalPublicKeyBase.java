/*
 * Joins the ElGamal key operations with the platform PublicKey type, adding no methods.
 */
package welrovik.security.interfaces;

import java.security.PublicKey;

public interface ElGamalPublicKeyBase extends ElGamalKeyBase, PublicKey {
}
