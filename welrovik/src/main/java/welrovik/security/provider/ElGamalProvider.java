/*
 * Registers algorithms with the JCA under the provider name Welrovik: an HMAC message digest,
 * ElGamal signatures with SHA or MD5 prehash, and an ElGamal key pair generator, plus aliases.
 * Each implementation class is loaded by name and cached in a static field, and only its class
 * name goes into the provider table.
 */
package welrovik.security.provider;

import java.security.Provider;

public final class ElGamalProvider extends Provider
{
    /**
     * Provider description.
     */
    public final static String DESCRIPTION =
	"Welrovik provider v0.9, implementing ElGamal signatures with MD5 or SHA-1 prehash, ElGamal and Diffie-Hellman key generation";

    /**
     * Format string that the ElGamal keys return from getFormat.
     */
    public final static String FORMAT = "ding/0.70";
    
    public ElGamalProvider() {
		super( "Welrovik", 0.9, DESCRIPTION );
		put("MessageDigest.HMAC", ( hmacClass == null? (hmacClass = loadClass("welrovik.security.provider.HMAC")): hmacClass).getName());
		put("Signature.SHA/ElGamal", (shaSignatureClass == null? (shaSignatureClass = loadClass("welrovik.security.provider.ElGamalSHASignatureImpl")):shaSignatureClass).getName());
		put("Signature.MD5/ElGamal", (md5SignatureClass == null? (md5SignatureClass = loadClass("welrovik.security.provider.ElGamalMD5SignatureImpl")):md5SignatureClass).getName());
		put("Alg.Alias.Signature.SHA-1/ElGamal", "SHA/ElGamal" );
		put("KeyPairGenerator.ElGamal", (
		     keyPairGeneratorClass == null?
		           (keyPairGeneratorClass = loadClass("welrovik.security.provider.ElGamalKeyPairGenerator")): keyPairGeneratorClass).getName());
		// Diffie-Hellman, DH and both signature names resolve to the same ElGamal key pair
		// generator.
		put("Alg.Alias.KeyPairGenerator.SHA/ElGamal", "ElGamal" );
		put("Alg.Alias.KeyPairGenerator.MD5/ElGamal", "ElGamal" );
		put("Alg.Alias.KeyPairGenerator.Diffie-Hellman", "ElGamal" );
		put("Alg.Alias.KeyPairGenerator.DH", "ElGamal" );
    }
    
    static Class hmacClass;
    static Class shaSignatureClass;
    static Class md5SignatureClass; 
    static Class keyPairGeneratorClass;
        
    /**
     * A missing class becomes NoClassDefFoundError, an Error, so provider construction fails
     * rather than registering the entry.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException classnf)
        {
            throw new NoClassDefFoundError(classnf.getMessage());
        }
    }
}
