package welrovik.ding.security;

import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;

import com.objectspace.jgl.HashMap;

/**
 * Hashtable of all authenticators known to the system.
 * Keyed by WhoDP URL strings.  Used as a central store.
 */
public class AuthenticatorManager {

	private static HashMap _map = new HashMap();

	/**
	 * Returns the Authenticator that corresponds to the given VizCard.
	 */
	public static Authenticator getAuthenticator( VizCard vc) {
		return getAuthenticator( vc.getWhodpURL().toString() );
	}

	/**
	 * Returns the Authenticator that corresponds to the given String.
	 */
	public static Authenticator getAuthenticator(
		String whodpURIStr) {

		if ( Debug.on )
			Debug.println(
				new StringBuffer( "getting auth for " ).
					append( whodpURIStr ).
					toString() );
		return
			(Authenticator) _map.get( whodpURIStr );
	} // getAuthenticator

	/**
	 * Maps the given VizCard to the given Authenticator.
	 */
	public static void setAuthenticator(
		VizCard vc,
		Authenticator a) {

		setAuthenticator( vc.getWhodpURL().toString(), a );
	}

	/**
	 * Maps the given String to the given Authenticator.
	 */
	public static void setAuthenticator(
		String whodpURIStr,
		Authenticator a )
	{
		if ( Debug.on )
			Debug.println(
				new StringBuffer( "setting auth for " ).
					append( whodpURIStr ).
					append( " to " ).
					append( a ).
					toString() );
		_map.put( whodpURIStr, a );
	}

	/**
	 * Removes the given VizCard from consideration.
	 */
	public static void forget( VizCard vc) {
		forget( vc.getWhodpURL().toString() );
	}

	/**
	 * Removes the given String from consideration.
	 */
	public static void forget(
		String whodpURIStr) {

		_map.remove( whodpURIStr );
	}

}
