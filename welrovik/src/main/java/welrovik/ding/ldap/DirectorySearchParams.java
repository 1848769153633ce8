package welrovik.ding.ldap;

/**
 * Search criteria for DirectoryService.lookup. toString() gives the LDAP filter:
 * entries that carry a WhoDP URL and contain every given value in one of the
 * attributes of its field, e.g. (&(whodpURL=*)(|(cn=*pat*)(uid=*pat*))).
 */
public class DirectorySearchParams
{
    /** attributes searched for a name */
    public static final String[] NAME_FLD = { "cn", "uid" };
    /** attributes searched for an e-mail address */
    public static final String[] EMAIL_FLD = { "mail" };
    /** attribute that holds a WhoDP URL; index 0 is the one written when adding entries */
    public static final String[] WHODP_FLD = { "whodpURL" };

    private String _name;
    private String _email;

    public DirectorySearchParams(String name, String email)
    {
        _name = name;
        _email = email;
    }

    public String toString()
    {
        StringBuffer filter = new StringBuffer("(&(" + WHODP_FLD[0] + "=*)");
        _addTerm(filter, NAME_FLD, _name);
        _addTerm(filter, EMAIL_FLD, _email);
        return filter.append(')').toString();
    }

    private static void _addTerm(StringBuffer filter, String[] attrs, String value)
    {
        if (value == null || value.trim().length() == 0) {
            return;
        }
        String escaped = _escape(value.trim());
        filter.append("(|");
        for (int i = 0; i < attrs.length; i++) {
            filter.append('(').append(attrs[i]).append("=*").append(escaped).append("*)");
        }
        filter.append(')');
    }

    /** filter characters become a backslash and two hex digits */
    private static String _escape(String value)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ("\\*()\0".indexOf(c) >= 0) {
                buf.append(c < 16 ? "\\0" : "\\").append(Integer.toHexString(c));
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
