/*
 * Joins the ElGamal key operations with the platform PrivateKey type, adding no methods.
 */
package welrovik.security.interfaces;

import java.security.PrivateKey;

public interface ElGamalPrivateKeyBase extends ElGamalKeyBase, PrivateKey {
}
