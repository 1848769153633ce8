package welrovik.ding.ldap;

import welrovik.util.Debug;

import java.util.Dictionary;

import netscape.application.Bitmap;
import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPModification;
import netscape.ldap.LDAPModificationSet;
import netscape.ldap.LDAPReferralException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPUrl;
import netscape.ldap.util.DN;

/**
 * Represents a LDAP v3 compliant directory service, and performs search
 * operations agains this service.
 */
public class DirectoryService implements Runnable
{
    /**
     * The standard LDAP port, used by the two-argument constructor.
     */
    public static final int LDAP_PORT = 389;
    public static final int MAX_RESPONSES = 100;
    /**
     * 30 * 1000 ms is 30 seconds, and it is passed as the search time limit.
     */
    public static final int MAX_SEARCH_MILLIS = 30 * 1000;

    // LDAP search types
    private static final boolean ATTRS_ONLY = true;
    /**
     * Passed as the attributes-only flag, so searches return attribute values as well as names.
     */
    private static final boolean ATTRS_AND_VALUES = false;
    
    // New users will be added automatically to this search base
    // object in the directory.
    public static final String NEW_USER_DN = "o=Ding Users, c=US";

    //
    // members
    //
    
    /** hostname of the directory server */
    String /* IP->hostname */  _host;
    /** DN of LDAP search/lookup base */
    String                      _searchBase;
    /** port (typically 389) */
    int                         _port = LDAP_PORT;

    /** logo image that may be associated with DN */
    Bitmap                      _logoImage;
    /** URL associated with server and directory */
    String                      _url;    

    /** the dn used to hold the "name" token for the following password */
    private String      _privDN = "";
    /** the password for privDN */
    private String      _privPW = "";

    /** keep instance of LD around because we need the ref for disconnects */
    private LDAPConnection ld;
    /** set while cancel() disconnects, so the resulting error is ignored */
    private boolean _cancelled = false;

    /** for asynch lookups */
    private DirectorySearchParams _doCrit;
    private DirectorySearchHandler _doHandler;
    
    public DirectoryService(String host, String searchBase) {
        this(host, LDAP_PORT, searchBase);
    }
    
    public DirectoryService(String host, int port, String searchBase) {
        _host = host;
        _port = port;
        
        _searchBase = searchBase;
    }

    // create with passwords
    public DirectoryService(String host, int port, String searchBase,
                            String pdn, String ppw)
    {
        _host = host;
        _port = port;
        
        _searchBase = searchBase;
        
        _privDN = pdn;
        _privPW = ppw;
    }

    // image that may be associated with directory
    public void setLogo(Bitmap logo) {
        _logoImage = logo;
    }

    public Bitmap getLogo() {
        return _logoImage;
    }

    // URL that may be associated with directory
    public void setURL(String url) {
        _url = url;
    }

    public String getURL() {
        return _url;
    }
    
    /**
     * This is the top level search request. When async is set, the search
     * runs in its own thread, after any pending asynch lookup has finished;
     * otherwise it runs in the calling thread.
     */
    public void lookup(DirectorySearchParams crit, DirectorySearchHandler handler,
        boolean async) {
        
        if (async) {
            // pend if there's another lookup in progress
            Thread t = new Thread(this, "LDAP lookup");
            
            // The check, the wait and the store all hold the lock, so no other caller or run()
            // changes the pending request in between.
            synchronized (this) {
                if ((_doCrit != null) && (_doHandler != null)) {
                    if (Debug.on) Debug.println("waiting...");
                    // run() notifies once it has cleared the pending request. The wait is
                    // repeated until then, as a wakeup or an interrupt may end it earlier.
                    while ((_doCrit != null) && (_doHandler != null)) {
                        try {
                            this.wait();
                        } catch (InterruptedException ie) {
                            if (Debug.on) Debug.printException(ie);
                        }
                    }
                    if (Debug.on) Debug.println("awake");
                }
                
                // Both fields are set before start(), so the new thread's run() sees the request.
                _doCrit = crit;
                _doHandler = handler;
            }
            t.start();            
        } else {
            lookup(crit, handler);
        }
    }
    
    // perform async lookup
    public void run() {
        if ((_doCrit != null) && (_doHandler != null)) {
            if (Debug.on) Debug.println("doing async lookup");
            lookup(_doCrit, _doHandler);
            if (Debug.on) Debug.println("done");
            // Cleared only after the search returns, so a second async caller waits for the whole
            // search, not just its start; under the lock, so a caller never sees one field cleared.
            synchronized (this) {
                _doCrit = null;
                _doHandler = null;
            }
        }
        // run() always notifies, even when nothing was pending, so a caller blocked in the async
        // lookup is woken up.
        synchronized(this) {
            notify();
        }
    }
    
    // synchronization -- needed for lookup
    public synchronized void lookup(DirectorySearchParams crit, DirectorySearchHandler handler)
    {
        try {
            // Stored in the field rather than a local so that cancel(), which is not synchronized,
            // can disconnect it from another thread while this search holds the monitor.
            ld = new LDAPConnection();
            ld.connect(_host, _port);
            
            if (! ld.isConnected()) {
                handler.searchFailed("Couldn't connect to the directory server " + _host);
                return;
            } else if (Debug.on) {
                Debug.println("DirSvc: connected and bound to "+_host);
            }
                
            // create the search contraints
            LDAPSearchConstraints cons = ld.getSearchConstraints();
            
            // return all results at once
            cons.setBatchSize(0);
            
            cons.setTimeLimit(MAX_SEARCH_MILLIS); // per-server time
            // The same limit as MAX_RESPONSES, written as a literal.
            cons.setMaxResults(100);
                                    
            // perform the search (synch)
            if (Debug.on) Debug.println("DirSvc: searching @ "+_searchBase+" for "+crit.toString());
            
            // A null attribute list asks for all attributes. SCOPE_SUB covers the base entry and
            // everything below it.
            LDAPSearchResults results = ld.search(
                _searchBase, LDAPConnection.SCOPE_SUB,
                crit.toString(), null, ATTRS_AND_VALUES, cons);
            
            if (Debug.on) Debug.println("DirSvc: search complete");

            // disconnect as soon as the results are in
            if (ld != null && ld.isConnected()) {
                try { ld.disconnect(); } catch (LDAPException lde) { }
            }
            // Clearing the field makes a later cancel() a no-op and keeps the finally block from
            // disconnecting twice.
            ld = null;
                                
            // Batch size 0 makes the search wait for every result before returning, so the handler
            // can walk the results after the connection is already closed.
            handler.searchComplete(results);
        } catch (LDAPReferralException lre) {
            // search completed, but only referrals URLs returned (no entries)            
            LDAPUrl[] referrals = lre.getURLs();
            if (referrals != null) {
                for (int i=0; i < referrals.length; i++) {                    
                    if (Debug.on) Debug.println("referral "+i+": "+referrals[i]);
                }
            }
            
            // Referral URLs are only logged and never followed. A result made only of referrals is
            // reported as no match.
            handler.searchFailed("No matches.");
        } catch (LDAPException lde) {
            // if we cancel, the ld.disconnect call will cause the LDAPException
            // below to fire, even though we intended to do the disconnect. So
            // errors are not reported while a cancel is in progress.
            if (! _cancelled) {
                // This line is reached for every LDAP error except the one caused by cancel().
                if (Debug.on) Debug.printException(lde, true);
                handler.searchFailed(ldapErrorForCode(lde.getLDAPResultCode()));
            } else {
                // The flag is used up by the single exception the cancel produced, so the next
                // real error is reported again.
                _cancelled = false;
            }
        } finally {
            if (Debug.on) Debug.println("%%% Closing LDAP connection.");

            // Always disconnect.
            if (ld != null && ld.isConnected()) {
                try {
                    ld.disconnect();
                } catch (LDAPException lde) {
                    // ignored
                }
            }
        }
    }

    /**
     * This acts only while a search connection is live, meaning after lookup() stored it and
     * before it cleared it.
     */
    public void cancel()
    {
        if (ld != null && ld.isConnected()) {
            try { 
                // HACK: we set cancelled to true here because
                // we want to ignore LDAPExceptions that get fired
                // from the disconnect of the current search
                _cancelled = true;
                // The flag must be set before disconnecting, so that the search thread already
                // sees it when its exception arrives.
                ld.disconnect(); 
            } catch (LDAPException lde) {
                if (Debug.on) Debug.printException(lde, true);
            }
        }
    }
    
    /**
     * Enters a new set of values for the given fields. WARNING: WE ASSUME ONLY ONE VALUE
     * IN THE LEFT HAND SIDE
     */
    public boolean add(String info_dn, String userName, String full_name,
        String addr, String id)
    {
        String [] objectclasses = {
            "top",
            "person",
            "organizationalPerson",
            "inetOrgPerson"
        };

        LDAPAttributeSet set = new LDAPAttributeSet();
        LDAPAttribute oc = new LDAPAttribute ("objectclass");

        for (int i = 0; i < objectclasses.length; i++) {
            oc.addValue (objectclasses[i]);
        }
        set.add (oc);
        
        if (full_name != null) {    
            LDAPAttribute fullName = new LDAPAttribute ("cn");
            fullName.addValue(full_name);
            set.add(fullName);
            
            LDAPAttribute lastName = new LDAPAttribute ("sn");
            // sn is only set when a full name is given, and it is derived from that name.
            lastName.addValue(_surNameFromRealName(full_name));
            set.add(lastName);
        }
        
        if (userName != null) {
            LDAPAttribute uid = new LDAPAttribute ("uid");
            uid.addValue (userName);
            set.add (uid);
        }
        
        if (addr != null) {
            LDAPAttribute mail = new LDAPAttribute ("mail");
            mail.addValue (addr);
            set.add (mail);
        }
        
        if (id != null) {
            // WARNING: WE ASSUME ONLY ONE VALUE IN THE LEFT HAND SIDE
            LDAPAttribute whodp = new LDAPAttribute (DirectorySearchParams.WHODP_FLD[0]);
            whodp.addValue (id);
            set.add (whodp);
        }
        
        // "cn=" + full name + "," + info_dn; without a full name there is nothing to name it by
        if (full_name == null) {
            System.err.println("Error adding " + userName + ": no full name to name the entry");
            return false;
        }
        String dn = "cn=" + _escapeDNValue(full_name) + ',' + info_dn;
        LDAPEntry entry = new LDAPEntry(dn, set);

        LDAPConnection ld = null;
        
        try {
            ld = new LDAPConnection ();
            ld.connect(_host, _port); // v3 
            // A bind with the privileged DN is needed before writing. Its failure comes back as an
            // LDAPException with the security message.
            ld.authenticate(_privDN, _privPW);
            
            ld.add (entry);
            System.out.println("Entry added");
            
            return true;
        } catch (LDAPException e) {
            System.err.println("Error adding " + userName +
                     ":" + full_name + ":" + addr + ":" + id);
            System.err.println("Error: " + ldapErrorForCode(e.getLDAPResultCode()));

            // Failures are only printed, and the caller sees just false.
            return false;
        } finally {
            // Always disconnect.
            if (ld != null && ld.isConnected()) {
                try {
                    ld.disconnect();
                } catch (LDAPException lde) {
                    // ignored
                }
            }
        }
    }

    /**
     * Enters a new set of values for the given ID.
     */
    public boolean modify(String id, String userName, String full_name, String addr)
    { 
        // The entry is located by its whodpURL value. If nothing is found, or the search fails,
        // nothing is changed and false is returned.
        String dn = _searchByWhoDP(id);
        if (dn != null) {
            LDAPModificationSet mods = new LDAPModificationSet();
            LDAPAttribute attr = null;
        
            if (addr != null) {
                // REPLACE discards every existing value of the attribute and keeps only the one
                // given.
                attr = new LDAPAttribute("mail", addr); // WARNING: WE ASSUME ONLY ONE VALUE IN THE LEFT HAND SIDE
                mods.add(LDAPModification.REPLACE, attr);
            }
            
            if (userName != null) {
                attr = new LDAPAttribute ("uid", userName); 
                mods.add (LDAPModification.REPLACE, attr);
            }
            
            if (full_name != null) {
                // WARNING: WE ASSUME ONLY ONE VALUE IN THE LEFT HAND SIDE
                attr = new LDAPAttribute("cn", full_name);
                mods.add(LDAPModification.REPLACE, attr);

                // also replace last name when we do updates
                attr = new LDAPAttribute("sn", _surNameFromRealName(full_name));
                mods.add(LDAPModification.REPLACE, attr);
            }
            
            LDAPConnection ld = null;
            
            try {
                ld = new LDAPConnection();
                ld.connect(_host, _port); // v3 
                ld.authenticate(_privDN, _privPW);
                
                // The entry is named by its cn, and servers refuse a REPLACE that drops the
                // naming value (error 67), so a new full name renames the entry first.
                String rdn = (full_name != null) ? "cn=" + _escapeDNValue(full_name) : null;
                if (rdn != null && !dn.startsWith(rdn + ",")) {
                    ld.rename(dn, rdn, true);
                    dn = rdn + ',' + new DN(dn).getParent();
                }
                ld.modify(dn, mods);
                System.out.println("Entry modified");
                
                return true;
            } catch (LDAPException e) {
                System.err.println("Error modifying " + userName + ":" + full_name + ":" + addr + ":" + id);
                System.err.println("Error: " + ldapErrorForCode(e.getLDAPResultCode()));

                return false;
            } finally {
                // Always disconnect.
                if (ld != null && ld.isConnected()) {
                    try {
                        ld.disconnect();
                    } catch (LDAPException lde) {
                        // ignored
                    }
                }
            }
        } else { // dn == null
            if (Debug.on) Debug.println("No values were returned.");
            return false;
        }
    }

    /** return the surname from the full name */
    private String _surNameFromRealName(String full_name)
    {
        // The surname is the text after the last space, so "Pat Example" gives "Example". A name
        // with no space is returned whole.
        int spacept = full_name.lastIndexOf(' ');
        
        if (spacept == -1) {
            return full_name;
        } else {
            return full_name.substring(spacept+1);
        }
    }

    /** escape the characters that have a meaning in a DN's attribute value */
    private static String _escapeDNValue(String value)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash goes before each separator or quoting character, and before a '#' or
            // space that starts the value or a space that ends it, so "Doe, Pat" gives
            // "Doe\, Pat".
            if (",+\"\\<>;".indexOf(c) >= 0 || (i == 0 && (c == '#' || c == ' '))
                || (i == value.length() - 1 && c == ' ')) {
                buf.append('\\');
            }
            buf.append(c);
        }
        return buf.toString();
    }

    /** escape the characters that have a meaning in LDAP search filters */
    private static String _escapeFilterValue(String value)
    {
        if (value == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '*' || c == '(' || c == ')' || c == '\0') {
                // Each special character becomes a backslash and two hex digits. OR-ing with 0x100
                // forces a three-digit hex string, and dropping its first digit keeps a leading
                // zero. For example '*' (0x2a) gives "12a", then "\2a", and '\0' gives "100", then
                // "\00".
                buf.append('\\').append(Integer.toHexString(0x100 | c).substring(1));
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }
    
    /** 
     * TODO: return JClass instead of String. Warning: we assume only one
     * whodpURL field. "Search for this field and value."
     */
    private String /* of DN */ _searchByWhoDP(String s)
    {
        LDAPConnection ld = null;
        
        try {
            ld = new LDAPConnection();
            
            // create directory service connection and test params            
            ld.connect(_host, _port);

            // The bind is skipped when either credential is null, and the search then runs over an
            // anonymous connection.
            if ((_privDN != null) && (_privPW != null)) {
                ld.authenticate(_privDN, _privPW);
            }
            if (Debug.on) Debug.println("DirSvc: connected and bound to "+_host);

            LDAPSearchConstraints cons = ld.getSearchConstraints();
            
            // return all results at once
            cons.setBatchSize(0);

            // The same 30 seconds as MAX_SEARCH_MILLIS, written as a literal.
            cons.setTimeLimit(30000);
            // Only one DN is wanted, since only the first entry found is used.
            cons.setMaxResults(1);

            // The id is escaped so that '*', '(' or ')' in it match literally instead of changing
            // the filter.
            String crit = "(whodpURL=" + _escapeFilterValue(s) + ")";

            // perform the search
            String[] attrs = { "dn" };

            if (Debug.on) Debug.println("DirSvc: searching @ "+_searchBase+" for "+crit);

            LDAPSearchResults results = ld.search(
                _searchBase, LDAPConnection.SCOPE_SUB, crit, attrs, ATTRS_AND_VALUES, cons);

            if (Debug.on) Debug.println("DirSvc: search complete");

            // A missing result set or an empty one both mean no entry has this whodpURL.
            if (results == null || !results.hasMoreElements()) {
                return null;
            }

            LDAPEntry entry = null;
            
            if ((entry = results.next()) != null) {
                String dn = entry.getDN();
                
                return dn; // TODO: return JClass instead of String
            } else {
                return null;
            }
        } catch (LDAPException lde) {
            System.err.println("Error on search for " + s);
            System.err.println("Error: " + ldapErrorForCode(lde.getLDAPResultCode()));

            return null;
        } finally {
            // Always disconnect.
            if (ld != null && ld.isConnected()) {
                try {
                    ld.disconnect();
                } catch (LDAPException lde) {
                    // ignored
                }
            }
        }
    }

    public static String ldapErrorForCode(int lcode)
    {
        String lError = null;
        
        switch (lcode) {
        case 1: // LDAPException.OPERATION_ERROR
            lError = "That operation is not allowed in this part of the directory.";
            break;
        case 2: // LDAPException.PROTOCOL_ERROR
        case 21: // LDAPException.INVALID_SYNTAX
            lError = "That server is not compatible with this client.";
            break;
        case 3: // LDAPException.TIME_LIMIT_EXCEEDED
            lError = "That search would take too long to complete. Try a more specific search.";
            break;
        case 4: // LDAPException.SIZE_LIMIT_EXCEEDED
            lError = "That search would return too many entries. Try a more specific search.";
            break;
        case 8: // LDAPException.STRONG_AUTH_REQUIRED
        case 48: // LDAPException.INAPPROPRIATE_AUTHENTICATION:
        case 49: // LDAPException.INVALID_CREDENTIALS:
        case 50: // LDAPException.INSUFFICIENT_ACCESS_RIGHTS:
            lError = "The operation failed due to security restrictions.";
            break;
        case 32: // LDAPException.NO_SUCH_OBJECT:
            lError = "There is no such location in the directory.";
            break;
        case 34: // LDAPException.INVALID_DN_SYNTAX: 
            lError = "The server doesn't understand the searchbase given. Check the settings for this directory service.";
            break;
        case 51: // LDAPException.BUSY:
            lError = "The server was too busy to respond.";
            break;
        case 52: // LDAPException.UNAVAILABLE: 
            lError = "The server is currently unavailable.";
            break;
        case 53: // LDAPException.UNWILLING_TO_PERFORM: 
            lError = "The server will not serve this request for unknown reasons.";
            break;
        case 68: // LDAPException.ENTRY_ALREADY_EXISTS:
            lError = "There is already an entry in the directory at that location.";
            break;
        // Any code not listed, including 0, maps to the generic message.
        default:
            lError = "An unknown error occurred with the search.";
            break;
        }

        // The numeric code is always appended. For example, 49 gives "The operation failed due to
        // security restrictions. [LDAPError:49]".
        return lError + " [LDAPError:" + lcode + "]";
    }

    private Dictionary lookup(DirectorySearchParams crit, String ds)
    {
        return null;
    }
    
    public static void main(String args[]) {
        
        DirectoryService ds = new DirectoryService("ldap.directory.example",
            389, "" /* search base */,
            "cn=Directory Manager,o=Sample Org,c=US", "PASSWORD");
        
        // o=Ding Users, c=US
        ds.add(NEW_USER_DN, "sampleuser", "Pat Example", "user@mail.example", "whodp://peer.example/user");
        
        // change the entry's user name, full name and mail address
        ds.modify("whodp://peer.example/user", "otheruser", "Lee Sample", "other@mail.example");
    }
}
