package welrovik.security.provider;

import java.security.Provider;

/**
 * The provider under the name Authenticator registers: the services of
 * ElGamalProvider (which is final).
 */
public class Welrovik extends Provider
{
    public Welrovik() {
        super( "Welrovik", 0.9, ElGamalProvider.DESCRIPTION );
        putAll( new ElGamalProvider() );
    }
}
