package welrovik.ding.whodp.datamodel;

import welrovik.ding.client.PeerVizCard;
import welrovik.ding.util.RepliDelta;
import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.VizCard;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.HashMap;
import com.objectspace.jgl.Pair;

import java.util.Enumeration;

/** Holds static methods and final variables for parsing the replicated
    data dictionary that all WhoDP Entities have.
 */
public class PersonalPresence {
    /** Key for the entity's full name. */
    public static final String NAME = "cn";
    /** key for the main e-mail address. */
    public static final String EMAIL = "mail";
    /** Key for the alias of the entity. */
    public static final String ALIAS ="alias";
    /** Holds a busy flag the account-holder can set on himself.*/
    public static final String DOING = "doing";
    
    /** Holds small note the account-holder can set on himself. */
    public static final String NOTE = "note";
    /** Key for the entity's PeerCP address, if it has one. */
    public static final String PEERCP = "pcp";

    /** Timestamp, in seconds, of the moment the entity became unavailable.*/
    public static final String AWAY_SINCE = "asince";

    /** Timestamp of the moment the entity went offline. */
    public static final String OFFLINE_SINCE = "osince";
    
    /** Boolean flag marking this presence state as authoritative. */
    public static final String IS_AUTHORITATIVE = "auth";

    /** Boolean flag set while the entity is online. */  
    public static final String IS_ONLINE = "on";
    
    /** Key for the entity's web page URL. */
    public static final String WEB_PAGE ="http";
    /** URL of the icon graphic shown for the entity. */
    public static final String ICON = "icon";
    /** URL of the icon shown for the entity when it is not connected. */
    public static final String UNCONNECTED_ICON =
    "uicon";
    /** Key for the capabilities supported by the entity's agent. */
    public static final String CAPABILITIES = "cap";
    /** A WhoDP URL pointing to the user agent that forwards messages
        for the entity.
    */
    public static final String FORWARDING_AGENT = "fwd" ;
    
    /** Key for the list of the entity's accounts on other services. */
    public static final String SWITCH_LIST = "switchlist";
    /** Alias the user has set locally for the entity. */
    public static final String LOCAL_ALIAS = "localalias";
    /** internal flag should never appear in externally produced PersonalPresences 
    */
    public static final String ACCESS = "access";
    /** the URL of the WhoDP provider for a guest.*/
    public static final String WHODP_URL = "whodpUrl";

    /** Keys a switchboard requires in a presence dump. */
    public static final Array SWITCHBOARD_REQUIRED;
    /** Further keys a switchboard accepts in a presence dump. */
    public static final Array SWITCHBOARD_ALLOWED;
    /** Keys whose changes may be uploaded to a switchboard. */
    public static final Array SWITCHBOARD_UPLOADABLE;

    /** Keys a user agent requires in a presence dump. */
    public static final Array USERAGENT_REQUIRED;
    /** Further keys a user agent accepts in a presence dump. */  
    public static final Array USERAGENT_ALLOWED;
    /** Keys kept when a user agent stores a presence to disk. */
    public static final Array USERAGENT_PERSISTENT;

    /** Keys that are stripped before a presence is stored. */
    public static final Array NONPERSISTENT;
    /** <P>
        A list of keys which should be send back up a WhoDP tube the instant
        a preference is changed.
    * </P>
    */
    public static final Array UPLOAD_IMMEDIATELY;
    /** <P>
        A list of keys which should be send back up a WhoDP tube when
        the user confirms the change.
    *</P>
    */
    public static final Array UPLOAD_ON_CONFIRM;

    /** Key for the space-separated group list URLs of an entity. */
    public static final String GROUP_LIST_URLS = "groupURLs";
static {
    SWITCHBOARD_REQUIRED = new Array();
    SWITCHBOARD_REQUIRED.add(ALIAS);
    SWITCHBOARD_REQUIRED.add(IS_ONLINE);
    SWITCHBOARD_REQUIRED.add(IS_AUTHORITATIVE);
    SWITCHBOARD_REQUIRED.add(OFFLINE_SINCE);
    SWITCHBOARD_ALLOWED  = new Array();
    SWITCHBOARD_ALLOWED.add(NAME);
    SWITCHBOARD_ALLOWED.add(EMAIL);
    SWITCHBOARD_ALLOWED.add(DOING);
    SWITCHBOARD_ALLOWED.add(PEERCP);
    SWITCHBOARD_ALLOWED.add(WEB_PAGE);
    SWITCHBOARD_ALLOWED.add(ICON);
    SWITCHBOARD_ALLOWED.add(SWITCH_LIST);
    SWITCHBOARD_ALLOWED.add(FORWARDING_AGENT);
    SWITCHBOARD_ALLOWED.add(GROUP_LIST_URLS);
    SWITCHBOARD_UPLOADABLE   = new Array();
    SWITCHBOARD_UPLOADABLE.add(NAME);
    SWITCHBOARD_UPLOADABLE.add(ALIAS);
    SWITCHBOARD_UPLOADABLE.add(EMAIL);
    SWITCHBOARD_UPLOADABLE.add(WEB_PAGE);
    SWITCHBOARD_UPLOADABLE.add(SWITCH_LIST);
    SWITCHBOARD_UPLOADABLE.add(FORWARDING_AGENT);


    USERAGENT_PERSISTENT = new Array();
    USERAGENT_PERSISTENT.add(NAME);
    USERAGENT_PERSISTENT.add(EMAIL);
    USERAGENT_PERSISTENT.add(WEB_PAGE);
    USERAGENT_PERSISTENT.add(NOTE);
    USERAGENT_PERSISTENT.add(LOCAL_ALIAS);
    USERAGENT_PERSISTENT.add(ALIAS);
    USERAGENT_PERSISTENT.add(ACCESS);
    USERAGENT_PERSISTENT.add(WHODP_URL);
    USERAGENT_PERSISTENT.add(FORWARDING_AGENT);
    
    NONPERSISTENT = new Array();
    NONPERSISTENT.add(DOING);
    NONPERSISTENT.add(PEERCP);
    NONPERSISTENT.add(AWAY_SINCE);
    NONPERSISTENT.add(ICON         );
    NONPERSISTENT.add(OFFLINE_SINCE);
    NONPERSISTENT.add(IS_ONLINE);
    NONPERSISTENT.add(IS_AUTHORITATIVE);
    NONPERSISTENT.add("online"); //XXX should probably get erased someday
    NONPERSISTENT.add("host"); //XXX should probably get erased someday
    NONPERSISTENT.add("port"); //XXX should probably get erased someday
    NONPERSISTENT.add("available");//XXX should probably get erased someday
    NONPERSISTENT.add(CAPABILITIES);
    NONPERSISTENT.add(GROUP_LIST_URLS);

    USERAGENT_REQUIRED = new Array();
    USERAGENT_REQUIRED.add(ALIAS);
    USERAGENT_REQUIRED.add(IS_ONLINE);
    USERAGENT_REQUIRED.add(IS_AUTHORITATIVE);
     
    USERAGENT_ALLOWED = new Array();
    USERAGENT_ALLOWED.add(NAME);
    USERAGENT_ALLOWED.add(EMAIL);
    USERAGENT_ALLOWED.add(DOING);
    USERAGENT_ALLOWED.add(PEERCP);
    USERAGENT_ALLOWED.add(AWAY_SINCE         );
    USERAGENT_ALLOWED.add(WEB_PAGE);
    USERAGENT_ALLOWED.add(ICON         );
    USERAGENT_ALLOWED.add(NOTE);
    USERAGENT_ALLOWED.add(SWITCH_LIST);
    USERAGENT_ALLOWED.add(FORWARDING_AGENT);
    USERAGENT_ALLOWED.add(GROUP_LIST_URLS);
    
    UPLOAD_IMMEDIATELY = new Array();
    UPLOAD_IMMEDIATELY.add(NAME);
    UPLOAD_IMMEDIATELY.add(EMAIL);
    UPLOAD_IMMEDIATELY.add(WEB_PAGE);
    UPLOAD_IMMEDIATELY.add(PEERCP);
    UPLOAD_IMMEDIATELY.add(ICON);
    UPLOAD_IMMEDIATELY.add(SWITCH_LIST);
    UPLOAD_IMMEDIATELY.add(FORWARDING_AGENT);

    UPLOAD_ON_CONFIRM = new Array();
    UPLOAD_ON_CONFIRM.add(DOING);
    UPLOAD_ON_CONFIRM.add(NOTE);
}    

    // SELF-IDENTIFYING PRESENCE METHODS

    public static boolean isOnline(VizCard pp) {
    return boolFor(IS_ONLINE, pp.prezInfo());
    }

    /** is the user at his terminal
    */
    public static boolean isAvailable(VizCard pp) {
    if (pp.prezInfo().get(AWAY_SINCE) != null)
        return false;
    else return true;
    }

    public static boolean isAuthoritative(VizCard pp) {
    return boolFor(IS_AUTHORITATIVE, pp.prezInfo());
    }

    public static void becomeNonAuthoritative(HostedVizCard hvc) {
    hvc.setBoolFor(IS_AUTHORITATIVE, false);
    }

    public static void becomeUnavailable(HostedVizCard hvc) {
    hvc.setIntFor(AWAY_SINCE,
                              (int) (System.currentTimeMillis() / 1000));
    }

    public static void becomeAvailable(HostedVizCard hvc) {
    hvc.removePrezKey(AWAY_SINCE);
    }

    /**
       some RepliDeltas are only meaningful on their own host machine,
    and should not be uploadable.  this method encapsulates that logic
    */
    public static boolean appropriateForUpload(RepliDelta rd) {
    if (SWITCHBOARD_UPLOADABLE.contains(rd.key))
        return true;
    else return false;
    }
    /**
       Dominant merge: the values in the dump overwrite those in the
       card's presence info, except for the local ACCESS and LOCAL_ALIAS keys.
       @param dump The newPrefs dictionary we just parsed out of a message.
    */
    public static void applyNewStateInto(HashMap dump, PeerVizCard pvc) {
    // if the guest sent us local data, kick it out onto the floor.
    dump.remove(ACCESS);
    dump.remove(LOCAL_ALIAS);
    ReplicatedDict effectivePrefs = pvc.prezInfo();
    HashMap pensPrefs = effectivePrefs;
    effectivePrefs = (ReplicatedDict)
        mergeDictsDominant(pensPrefs, dump, true);
    pvc.setPrezInfo(effectivePrefs);
    }
    /**
       Postcondition: dynamic stuff (the NONPERSISTENT section) gone.
    */
    public static void stripDynamicFields(VizCard agent){
        ReplicatedDict persistentData = agent.prezInfo();
        persistentData = (ReplicatedDict)
            stripFields(persistentData, NONPERSISTENT, true);
        agent.setPrezInfo (persistentData);
    }
    
    /**
       Applies a seed dump to a peer that is not yet connected;
       the seed's WHODP_URL is ignored.
   */
    public static void applySeedFields(HashMap seedDump, PeerVizCard pvc) {
    // If connected to the peer, ignore the seed.
    if (pvc.isConnected())
        return;
        seedDump.remove(WHODP_URL);
        applyNewStateInto(seedDump, pvc);
    }
    
    /** Adds the keys of the dict that the card's presence info lacks,
    leaving its WHODP_URL untouched.*/
    public static void applyVizodexFields(HashMap pensDict, PeerVizCard pvc ) {
    HashMap effectivePensDict = pvc.prezInfo();
    pensDict.remove(WHODP_URL);
    effectivePensDict = mergeDictsSubmissive(effectivePensDict,
                         pensDict, false);
    }
    /**
       Copies the ACCESS field of the dict into the card's presence info,
       then adds any other keys that the presence info lacks.
    */
    public static void applyAccessFields(HashMap vizodexDict, PeerVizCard pvc) {
        HashMap persistentDict = pvc.prezInfo();
        Object pensAccess = vizodexDict.get(ACCESS);
        if (pensAccess != null)
        persistentDict.put(ACCESS, pensAccess);
        vizodexDict.remove(WHODP_URL);
        persistentDict = mergeDictsSubmissive
        (persistentDict, vizodexDict, false);
    }

    public static HashMap extractStoreDict(PeerVizCard source) {
        HashMap pensPrefs = new HashMap();
        HashMap prefs = (HashMap) source.prezInfo();
        Array keys =  PersonalPresence.USERAGENT_PERSISTENT;
        Enumeration keyEnum =keys.begin();
        while(keyEnum.hasMoreElements()) {
        String key = (String) keyEnum.nextElement();
        Object value = prefs.get(key);
        if (value != null)
            pensPrefs.put(key, value);
        }
        pensPrefs.add(WHODP_URL, source.getWhodpURL().toString());
        return pensPrefs;
    }
    
    // GENERIC DICTIONARY MANIPULATORY HELPY METHODS
    /**
       Submissive merge: keys of the dict that the card's presence info
       lacks are added, except for the local and NONPERSISTENT keys.
    */
    public static void applySuggestedFields(HashMap dict,
                                            PeerVizCard pvc) {
    ReplicatedDict suggestedDict = pvc.prezInfo();
        dict.remove(ACCESS);
        dict.remove(LOCAL_ALIAS);
        dict = stripFields(dict, NONPERSISTENT, false);
        suggestedDict = (ReplicatedDict)
            mergeDictsSubmissive(suggestedDict, dict, true);
        pvc.setPrezInfo(suggestedDict);
    }
    
    public static HashMap extractSuggestedFields(VizCard pp) {
    HashMap dict = new HashMap();
    String cn = pp.stringFor(NAME);
    if (cn != null)
        dict.add(NAME, cn);
    String alias = pp.stringFor(ALIAS);
    if (alias != null)
        dict.add(ALIAS, alias);
    String mail = pp.stringFor(EMAIL);
    if (mail != null)
        dict.add(EMAIL, mail);
    String pcp = pp.stringFor(PersonalPresence.PEERCP);
    if (pcp != null)
        dict.add(PersonalPresence.PEERCP, pcp);
    Object capabilities = pp.prezInfo().get(CAPABILITIES);
    if (capabilities != null)
        dict.add(CAPABILITIES, capabilities);
    return dict;
    }
    
/** Add into recip any adds in the source that do not exist in the recipient's
 * set.
 */
    public static HashMap mergeDictsSubmissive(HashMap pensPrefs,
                                               HashMap suggestedDict,
                                               boolean reify) {
      if (reify)
          pensPrefs = (HashMap) pensPrefs.clone();
      Enumeration pairEnum = suggestedDict.begin();
      while (pairEnum.hasMoreElements()) {
          Pair pair = (Pair) pairEnum.nextElement();
          if (pensPrefs.get( pair.first) == null)
          pensPrefs.add ( pair);
      }
      return pensPrefs;
    }
    public static HashMap mergeDictsSubmissive(HashMap pensPrefs,
                                               HashMap suggestedDict) {
    return mergeDictsSubmissive(pensPrefs, suggestedDict, false);
}

/** Add into recip any adds in the source that either do not exist in the recipient's, or
    have a different value. (arbitrary precedence to we who issued the
    source dict)
 */
public static HashMap mergeDictsDominant(HashMap pensPrefs,
                                         HashMap suggestedDict, boolean reify) {
    if (reify)
        pensPrefs = (HashMap) pensPrefs.clone();
    Enumeration pairEnum = suggestedDict.begin();
    while (pairEnum.hasMoreElements()) {
        Pair pair = (Pair) pairEnum.nextElement();
        pensPrefs.put(pair.first, pair.second);
    }
  return pensPrefs;
}

public static HashMap stripFields(HashMap pensPrefs, Array strippees, boolean reify) {
        if (reify)
            pensPrefs = (HashMap) pensPrefs.clone();
        Enumeration keyEnum = strippees.begin();
        while (keyEnum.hasMoreElements()) {
            Object value = keyEnum.nextElement();
            pensPrefs.remove(value);
        }
        return pensPrefs;
    }
 
  // DICT FIELD ABSTRACTORY METHODS

  public static boolean boolFor(String key, HashMap dict) {
    Object result = dict.get(key);
    if(result == null)
        return false;
    try {
        return ((Boolean) result).booleanValue();
    } catch (ClassCastException e) {
        return false;
    }
}

public static String stringFor(String key, HashMap pensPrefs) {
    Object value = pensPrefs.get(key);
    try {
        return (String) value;
    } catch (ClassCastException e) {
        return null;
    }
}
private static String compatibilityStringFor(String newKey, String oldKey, HashMap dict){
    try{
        Object result = dict.get(oldKey);
        if (result != null)
        return (String) result;
        result = dict.get(newKey);
        if (result != null)
        return (String) result;
    } catch (ClassCastException e) { }
    return null;
}

private static boolean compatibilityBoolFor(String newKey, String oldKey, HashMap dict){
    try{
        Object result = dict.get(oldKey);
        if (result != null)
        return ((Boolean) result).booleanValue();
        result = dict.get(newKey);
        if (result != null) return
        "Y".equals(result);
    } catch (ClassCastException e) { }
    return false;
}

public static void setBoolFor(String key, boolean value, HashMap dict) {
    dict.put(key, new Boolean(value));
}
  
public static void setStringFor(String key, String value, HashMap dict) {
    dict.put (key, value);
}
private static void compatibilitySetStringFor(String newKey, String oldKey,
                                             String value, HashMap dict){
    dict.put(newKey,value);
    dict.put(oldKey, value);
}
}
