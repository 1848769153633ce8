/*
 * Compares two Phrames by their Integer "timestamp", returning true unless the first is earlier.
 */
package welrovik.ding.client;

import welrovik.util.Phrame;

import com.objectspace.jgl.BinaryPredicate;

public class LoginComparator implements BinaryPredicate {

    public boolean execute( Object s1, Object s2 ) {

	// For example, timestamps 5 and 9 give false, while 9 and 5, or 7 and 7, give true.
	if ( ((Integer) ((Phrame)s1).get("timestamp")).longValue() <
	     ((Integer)((Phrame)s2).get("timestamp")).longValue() )
	    return false;
	
	return true;

    } // execute

} // LoginComparator
