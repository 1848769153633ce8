package welrovik.ding.peercp;

/**
 * Constants used in the PeerCP protocol: version, default port, header names,
 * methods and response codes.
 */

public abstract class PeerCPConstants
{
    /**
     * The protocol version.
     */
    public static final String VERSION = "PeerCP/0.91";

    /**
     * The default port where PeerCP requests are listened to by peers.
     */
    public static final int DEFAULT_PEERCP_PORT = 2222;

    /**
     * The Content-Length header.
     */
    public static final String CONTENT_LENGTH = "Content-Length";

    /**
     * The Requestor header: the WhoDP URL of the sender.
     */
    public static final String REQUESTOR = "Requestor";

    /**
     * The Target-WhoDP-URL header: the WhoDP URL of the recipient.
     */
    public static final String TARGET_WHODP = "Target-WhoDP-URL";

    /**
     * The Target-PeerCP-URL header: the PeerCP URL of the recipient.
     */
    public static final String TARGET_PEERCP = "Target-PeerCP-URL";

    /**
     * The Date header.
     */
    public static final String DATE = "Date";

    /**
     * The Challenge header, carrying a challenge in an ID request.
     */
    public static final String CHALLENGE = "Challenge";

    /**
     * The Response header, carrying the answer to a challenge.
     */
    public static final String RESPONSE = "Response";

    /**
     * The Session-ID header.
     */
    public static final String SESSION_ID = "Session-ID";

    /**
     * The ID command. Used to verify identity.
     */
    public static final String ID = "ID";

    /**
     * The OPTIONS command. Used to propose options for the other side to
     * accept or deny.
     */
    public static final String OPTIONS = "OPTIONS";

    /**
     * The START command.
     */
    public static final String START = "START";

    // Response codes

    /**
     * Protocol transition: the connection continues with another protocol.
     */
    public static final int XITION_PROTO = 101; // used for protocol upgrade

    /**
     * OK response.
     */
    public static final int OK = 200;

    /**
     * OK, connection done. Same value as OK.
     */
    public static final int OK_DONE = 200;

    /**
     * OK, keep the connection open.
     */
    public static final int OK_KEEP_OPEN = 201;

    /**
     * Request accepted.
     */
    public static final int ACCEPTED = 202;

    /**
     * Not a valid PeerCP request.
     */
    public static final int BAD_REQUEST = 400;

    /**
     * Request or vizcard doesn't match our records.
     */
    public static final int BAD_CREDENTIALS = 402;

    /**
     * The challenge failed.
     */
    public static final int FORBIDDEN = 403;

    /**
     * Document not found at URL.
     */
    public static final int NOT_FOUND = 404;

    /**
     * OPTIONS request was denied.
     */
    public static final int NOT_ACCEPTED = 406;

    /**
     * The peer was unable to complete the request because of an internal error.
     */
    public static final int INTERNAL_SERVER_ERROR = 500;
}
