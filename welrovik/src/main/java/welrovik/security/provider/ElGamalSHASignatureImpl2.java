/*
 * Supplies SHA-1, requested under the JCA name "SHA", as the prehash for the ElGamal signature
 * base class.
 */
package welrovik.security.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Uses a SHA hash function.
 */

public class ElGamalSHASignatureImpl2 extends AbstractElGamalSignature {

    public ElGamalSHASignatureImpl2() {
		super( "SHA/ElGamal" );
    }

    protected MessageDigest createDigest() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance( "SHA" );
    }

}
