package welrovik.ding.ldap;

import netscape.ldap.LDAPSearchResults;

/**
 * Receives the outcome of DirectoryService.lookup.
 */
public interface DirectorySearchHandler
{
    /** The search finished; the results hold every entry found. */
    public void searchComplete(LDAPSearchResults results);

    /** The search failed; message is meant for the user. */
    public void searchFailed(String message);
}
