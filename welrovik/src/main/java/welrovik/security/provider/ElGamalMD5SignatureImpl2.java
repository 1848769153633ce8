/*
 * Supplies MD5 as the prehash for the ElGamal signature base class, whose constructor calls
 * createDigest once.
 */
package welrovik.security.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** 
 * Uses an MD5 hash function.
 */

public class ElGamalMD5SignatureImpl2 extends AbstractElGamalSignature {

    public ElGamalMD5SignatureImpl2() {
        super( "MD5/ElGamal" );
    }
    
    protected MessageDigest createDigest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance( "MD5" );
    }
}
