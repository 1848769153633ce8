package welrovik.ding.whodp.datamodel;

/** 
    Holds the names of the Peer Lists defined by WhoDP.
    These Strings give the keys used in WhoIsTable HashMaps among other 
    things to get at Peer List objects in different places.
*/
public class PeerLists {
// constants
    /** Central user directory for a DING service. Active Peers */
    public static final String ACCOUNT_TAG = "DING";
    /** Peer Groups */
    public static final String GROUP_TAG = "GROUP";
    
    /** Direct, 1-to-1 record of WhoDP entity URL */
    public static final String WHODP_KEY = "WHODP";
    /** Direct, 1-to-1 record of alias for Guest */
    public static final String ALIAS_KEY = "ALIAS";
    /** Direct, 1-to-1 record of PGP Key for entity */
    public static final String PGPKEY_KEY = "PGPKEY";
    /** Direct, 1-to-1 vCard URL */
    public static final String VCARDURL_KEY = "VCARDURL";
    /** Direct, 1-to-1 record of full name for entity */
    public static final String NAME_KEY = "NAME";
    /** Direct, yes/no. Indicates whether or not an aquaintance knows he has 
                       an account at the host WhoDP machine.*/
    public static final String BASEWHODP_KEY = "BASEWHODP";

}
