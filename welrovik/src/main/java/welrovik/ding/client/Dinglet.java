package welrovik.ding.client;

import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPHandler;
import welrovik.ding.peercp.PeerCPMessage;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.peercp.PeerOfflineException;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;
import welrovik.util.Phrame;
import welrovik.util.ProtocolVersionMismatchException;

import com.objectspace.jgl.Container;
import com.objectspace.jgl.HashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import netscape.application.Application;
import netscape.application.Bitmap;

/**
 * Abstract class representing a dialogue Atom.  Dinglets know about
 * their peers, as well as about the message and when it was sent.
 * They can also send themselves by opening the appropriate client
 * connection.
 */
public abstract class Dinglet implements PeerCPHandler {

  //
  // Constants
  //

  // Keys used for Phrame storage
  public static final String PRIMARYPEER_KEY  = "primaryPeer";
  public static final String MESSAGETEXT_KEY  = "messageText";
  public static final String ADDRESSEE_KEY    = "addressee";
  public static final String TIMESTAMP_KEY    = "timestamp";
  public static final String ISQUEUED_KEY     = "isqueued";
  public static final String INCOMING_KEY     = "in";
  public static final String SEND_ERROR_KEY   = "sendError";
  public static final String PROPERTIES_KEY   = "properties";

  // Prefix we use for message headers corresponding to Dinglet properties
  public static final String PROPERTY_HEADER_PREFIX = "Dinglet-Property-";

  // Values used for Phrame storage
  public static final String INCOMING_VALUE = "y";
  public static final String OUTGOING_VALUE = "n";
  public static final String ERROR_VALUE    = "e";

  // PeerCPClientConnection read timeout used for Dinglets
  public static final int READ_TIMEOUT = 15;

  //
  // Members
  //

  protected DingletHarness  parent;
  protected String          messageText;
  /**
   * Defaults to the time the Dinglet was created.
   */
  protected Date            timeStamp = new Date();
  protected boolean         isQueued = false;
  /**
   * Empty means no failed send; sendFailedError() sets ERROR_VALUE.
   */
  protected String          sendError = "";
  protected Phrame          errorPhrame = new Phrame();
  protected PeerVizCard     primaryPeer;
  /**
   * Counts as authenticated until setAuthenticated(false) is called.
   */
  private boolean           _authenticated = true; // trust it initially

  // Format used for timestamps in stored Phrames.
  public static final SimpleDateFormat DATE_FORMATTER
      = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
  static {
    // Same pattern as Date.toString(); toPhrame() and fromPhrame() must share it for timestamps to
    // round-trip.
    DATE_FORMATTER.setCalendar(Calendar.getInstance());
  }

  private HashMap _properties = new HashMap();

  private boolean _reconstituted = false;
  private boolean _incoming = false;

  protected PeerCPClientConnection _conn;

  private static DingletHarness _mainInstance;


  static {
    // Runs once at class load, so the running Application must already exist and implement
    // DingletHarness, or loading Dinglet fails. fromPhrame() uses this instance.
    _mainInstance = (DingletHarness) Application.application();
  }

  public Dinglet() {
    // Nothing to do.
  }

  /**
   * Constructor for expressly-created Dinglets.
   */
  public Dinglet(DingletHarness h) {
    parent = h;
  }

  /**
   * Sets backlink to owning harness.  fromPhrame() uses this to set a
   * non-null backlink.
   */
  public void setParent(DingletHarness h) {
    parent = h;
  }

  public DingletHarness parent() {
    return parent;
  }

  /**
   * Sets up a Dinglet that wishes to compose a new message to the given
   * peer.
   */
  public abstract void initiate(VizCard c);

  public abstract void initiate(Container c);

  //
  // Abstract Dinglet-specific methods
  //

  /** Sends off equivalent of |this|, waits for response, completes it. */
  public abstract void send();

  /**
   * Handles incoming request for Dinglet.  Default impl returns null.
   */
  public PeerCPResponse handleRequest(PeerCPRequest request) {
    return null;
  }

  /** Receives request for Dinglet. */
  public abstract PeerCPResponse handleStartRequest(PeerCPRequest request);

  /**
   * Handles incoming OPTIONS request for Dinglet.  Default impl is to
   * disclaim support for option negotiation.
   */
  public PeerCPResponse handleOptionsRequest(PeerCPRequest request) {
    // Unless overridden, OPTIONS is answered with status 400.
    return makeBadRequestResponse("OPTIONS negotiation not supported.");
  }

  /**
   * Returns whether this Dinglet wants to receive the message in the
   * PeerCPRequest.  The default impl returns |true| so long as any
   * Target-WhoDP-URL header matches the local user's WhoDP URL and this
   * Dinglet has a primary peer set.
   */
  public boolean wantsMessage(PeerCPRequest request) {
    // If a Target-WhoDP-URL header exists, make sure it matches the local
    // user's WhoDP URL.
    String addressee = request.getHeader("Target-WhoDP-URL");
    // With no header any addressee is accepted. When it is present, parent must be non-null.
    if (addressee != null &&
        !addressee.equals(parent.hostedVizCard().getWhodpURL().toString())) {
      return false;
    }
    // A Dinglet with no primary peer never accepts a message.
    if (primaryPeer == null) {
      return false;
    }
    return true;
  }


  /** Returns the first peer associated with this inbound/outbound message. */
  public PeerVizCard primaryPeerCard() {
    return primaryPeer;
  }

  /** Sets the first peer associated with this inbound/outbound message. */
  public void setPrimaryPeer(PeerVizCard pv) {
    primaryPeer = pv;
  }


  /**
   * Hook for composing with the given harness and Dinglets.
   */
  public void compose(DingletHarness parent, Vector dinglets) {
    // Nothing to do by default.
  }


  /**
   * Returns a more user-friendly name than the {@link
   * PeerCPHandler#dingletType dinglet type} for this dinglet.
   * The default impl is just "[anon dinglet]".
   */
  public String dingletKind() {
    return "[anon dinglet]";
  }

  /**
   * Returns a label that should be appropriate for letting the user know
   * what facet of Dinglet this is.  Default impl is "Message:".
   */
  public String messageLabel() {
    return "Message:";
  }

  /**
   * Returns a label for the ok button.  Default impl is "Send".
   */
  public String okButtonLabel() {
    return "Send";
  }


  /** Returns main textual content of Dinglet. */
  public String messageText() {
    return messageText;
  }

  /** Applies new textual content to Dinglet. */
  public void setMessageText(String msg) {
    messageText = msg;
  }


  /**
   * Returns an indication as to whether this Dinglet could not be
   * sent off on a previous attempt; "e" marks a general error.
   */
  public String sendError() {
    return sendError;
  }

  /**
   * Applies a new status indicator after an attempt to send this Dinglet.
   */
  public void setSendError(String sendError) {
    this.sendError = sendError;
  }


  /**
   * Returns the error Phrame of this Dinglet.
   */
  public Phrame errorPhrame() {
    return errorPhrame;
  }

  /**
   * Sets the error Phrame.  {@link #toPhrame} stores its result here.
   */
  public void setErrorPhrame(Phrame newPhrame) {
    errorPhrame = newPhrame;
  }


  /** Fetches timestamp for this message. */
  public Date getTimeStamp() {
    return timeStamp;
  }

  /** Applies timestamp for this message. */
  public void setTimeStamp(Date timeStamp) {
    this.timeStamp = timeStamp;
  }


  /** Returns the property of this Dinglet for the given |key|. */
  public String getProperty(String key) {
    return (String) _properties.get(key);
  }

  public HostedVizCard getHostedVizCard() {
    if (parent != null) {
      // Null when no harness is attached, and that null then reaches new client connections.
      return parent.hostedVizCard();
    }
    return null;
  }

  /** Sets the property of this Dinglet associated with the given |key|. */
  public void setProperty(String key, String prop) {
    _properties.put(key, prop);
  }


  /**
   * Returns whether this Dinglet was sent by an authenticated
   * VizCard/WhoPServer pair.
   */
  public boolean isAuthenticated() {
    return _authenticated;
  }

  /**
   * Sets whether this Dinglet was sent by an authenticated
   * VizCard/WhoPServer pair.
   */
  public void setAuthenticated(boolean authenticated) {
    _authenticated = authenticated;
  }


  /** Returns the isQueued flag, indicating if Dinglet is awaiting sending. */
  public boolean isQueued() {
    return isQueued;
  }

  /** Sets the isQueued flag which indicates if Dinglet is awaiting sending. */
  public void setIsQueued(boolean q) {
    isQueued = q;
  }


  /**
   * Obtains an icon suitable for display in contexts like pending
   * messages and details bins.
   */
  public abstract Bitmap getIcon();


  /**
   * Opens this Dinglet.  Default impl marks the given Dinglet as handled.
   *
   * @param dinglet The dinglet to open from.
   */
  public void openFrom(Dinglet dinglet) {
    considerHandled(dinglet);
  }

  /**
   * Handles this Dinglet without opening it.
   *
   * @param dinglet The dinglet to handle this from.
   */
  public void handleWithoutOpening(Dinglet dinglet) {
    considerHandled(dinglet);
  }

  /**
   * Passes the given Dinglet to the primary peer and tells the harness it
   * was handled.
   *
   * @param dinglet The Dinglet to handle this one from.
   */
  protected void considerHandled(Dinglet dinglet) {
    // Both the primary peer and parent must be set before this is called.
    primaryPeer.getDinglet(dinglet);
    parent.handledDinglet(dinglet);
  }


  /**
   * Returns one-line text for display.  Default impl returns {@link
   * #messageText} with newlines replaced by spaces.
   */
  public String displayText() {
    // Requires message text to be set; only line breaks become spaces, and carriage returns stay.
    return messageText().replace('\n', ' ');
  }


  /**
   * Adds this Dinglet, in its current pending state, to the given
   * harness for later takeup.
   */
  public void addPendingTo(DingletHarness target) {
    target.addPending(this);
  }


  /**
   * Returns whether this Dinglet was reconstituted through
   * {@link #newDingletFromPhrame(Phrame)}.
   */
  public boolean isReconstituted() {
    return _reconstituted;
  }


  /**
   * Sets whether this Dinglet is incoming (received) rather than
   * outgoing.
   */
  public void setIncoming(boolean y) {
    _incoming = y;
  }

  public boolean isIncoming() {
    return _incoming;
  }


  /**
   * Returns the type of Dinglet this is.
   *
   * @return The Dinglet type.
   */
  public abstract String dingletType();

  /**
   * Returns a Phrame to be stored in the history bin.  When overriding
   * this method, do implement the inverse behaviour in
   * {@link #fromPhrame(Phrame)}.
   */
  public Phrame toPhrame() {
    Phrame dingPhrame = new Phrame();
    // This keyless entry must come first: newDingletFromPhrame() reads the dinglet type back as
    // element 0.
    dingPhrame.set(dingletType());
    dingPhrame.set(TIMESTAMP_KEY, DATE_FORMATTER.format(getTimeStamp()));
    // Written as "true" or "false"; fromPhrame() only acts on "true".
    dingPhrame.set(ISQUEUED_KEY, new Boolean(isQueued()).toString());
    dingPhrame.set(MESSAGETEXT_KEY, messageText());
    // Requires a primary peer; both this and the next line dereference it.
    dingPhrame.set(PRIMARYPEER_KEY, primaryPeerCard().whodpURL().toString());
    dingPhrame.set(ADDRESSEE_KEY, primaryPeerCard().getLocalName());
    dingPhrame.set(INCOMING_KEY, _incoming ? INCOMING_VALUE : OUTGOING_VALUE);
    dingPhrame.set(SEND_ERROR_KEY, sendError());
    // Properties are nested as a sub-Phrame and copied back key by key in fromPhrame().
    dingPhrame.set(PROPERTIES_KEY, new Phrame((Dictionary) _properties));
    // Every call, including the one from storeOn(), replaces errorPhrame with the Phrame just
    // built.
    setErrorPhrame(dingPhrame);
    return dingPhrame;
  }

  /**
   * Stores this Dinglet into the given history store.
   */
  public void storeOn(HistoryStore historyFile) {
    historyFile.append(toPhrame());
  }


  /**
   * Returns whether to keep on receipt, rather than spill immediately
   * to history bin.  Default impl is false.
   */
  public boolean isToBeKeptOnReceipt() {
    return false;
  }


  //
  // Static methods
  //

  /**
   * Rebuilds a Dinglet from a Phrame made by {@link #toPhrame}.  Gets a
   * handler for the stored dinglet type from
   * {@link PeerCPRegistry#getReceivingHandler} for incoming messages or
   * {@link PeerCPRegistry#getSendingHandler} otherwise, then fills it via
   * {@link #fromPhrame}.  Returns null if no handler is found or parsing
   * fails.
   */
  public static Dinglet newDingletFromPhrame(Phrame dingPhrame) {
    String componentName = (String) dingPhrame.get(0);
    boolean incoming = false;
    String incomingStr = null;
    // A missing or non-"y" flag counts as outgoing, so the sending handler is used.
    if ((incomingStr = (String) dingPhrame.get(INCOMING_KEY)) != null) {
      if (incomingStr.equals(INCOMING_VALUE)) {
        incoming = true;
      }
    }
    Dinglet result;
    if (incoming) {
      // The registered handler is cast outside the try, so a non-Dinglet handler throws instead of
      // yielding null.
      result = (Dinglet) PeerCPRegistry.getReceivingHandler(componentName);
    } else {
      result = (Dinglet) PeerCPRegistry.getSendingHandler(componentName);
    }
    if (result != null) {
      // Set before fromPhrame() so overrides can already see isReconstituted() as true.
      result._reconstituted = true;
      try {
        // Any exception here, runtime ones included, makes the result null; details are printed
        // only when Debug.on.
        result.fromPhrame(dingPhrame);
      } catch (Exception e) {
        if (Debug.on) {
          Debug.debugln("### Error parsing Dinglet from Phrame " + dingPhrame);
        }
        if (Debug.on) {
          Debug.printException(e, true);
        }
        result = null;
      }
    }
    return result;
  }

  /**
   * Populates this Dinglet from the specified Phrame.  Default impl
   * places into |primaryPeer| the PeerVizCard corresponding to the
   * PRIMARYPEER_KEY.
   */
  public void fromPhrame(Phrame dingPhrame) {
    PeerVizCard card = null;
    try {
      // A malformed URL leaves the primary peer null rather than failing the rebuild.
      card = _mainInstance.findPeer(new URL((String) dingPhrame.get(PRIMARYPEER_KEY)));
    } catch (MalformedURLException mue) {
      // Card stays null.
    }
    setPrimaryPeer(card);
    String str = null;
    if ((str = (String) dingPhrame.get(TIMESTAMP_KEY)) != null) {

      try {
        setTimeStamp(DATE_FORMATTER.parse(str));
      } catch (ParseException ex) {
        // An unparsable timestamp becomes null, while a missing one keeps the creation time.
        setTimeStamp(null);
      }
    }
    if ((str = (String) dingPhrame.get(ISQUEUED_KEY)) != null) {
      // Only an exact "true" sets the flag; nothing here ever clears it.
      if (str.equals("true")) {
        setIsQueued(true);
      }
    }
    if ((str = (String) dingPhrame.get(MESSAGETEXT_KEY)) != null) {
      setMessageText(str);
    }
    Phrame props = null;
    if ((props = (Phrame) dingPhrame.get(PROPERTIES_KEY)) != null) {
      Enumeration e = props.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        // Merges into the existing properties; keys already present and not in the Phrame are
        // kept.
        _properties.put(key, props.get(key));
      }
    }
    if ((str = (String) dingPhrame.get(INCOMING_KEY)) != null &&
        str.equals(INCOMING_VALUE)) {
      // Only ever sets the flag; an outgoing Phrame leaves an earlier true in place.
      _incoming = true;
    }
    // Always replaces any parent set before, with the harness captured at class load.
    setParent(_mainInstance);
  }


  protected PeerCPClientConnection makeClientConnection(PeerVizCard who,
      int flags)
      throws IOException, MalformedURLException, PeerOfflineException,
        ProtocolVersionMismatchException
  {
    // The dinglet type goes with each connection so the peer can pick the matching handler.
    return new PeerCPClientConnection(who, flags, getHostedVizCard(),
        dingletType());
  }

  protected PeerCPClientConnection makeClientConnection(PeerVizCard who)
      throws IOException, MalformedURLException, PeerOfflineException,
        ProtocolVersionMismatchException
  {
    // Flags default to 0 whenever none are given.
    return makeClientConnection(who, 0);
  }

  protected PeerCPClientConnection makeClientConnection(int flags)
      throws IOException, MalformedURLException, PeerOfflineException,
        ProtocolVersionMismatchException
  {
    return makeClientConnection(primaryPeerCard(), flags);
  }

  protected PeerCPClientConnection makeClientConnection()
      throws IOException, MalformedURLException, PeerOfflineException,
        ProtocolVersionMismatchException
  {
    return makeClientConnection(primaryPeerCard(), 0);
  }


  public void addPropertiesToDictionary(Dictionary d) {
    Enumeration e = _properties.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      // Each property becomes a header, so key "color" travels as "Dinglet-Property-color".
      d.put(PROPERTY_HEADER_PREFIX + key, _properties.get(key));
    }
  }

  public void takePropertiesFromMessage(PeerCPMessage msg) {
    Dictionary d = msg.getHeaders();
    Enumeration e = d.keys();
    // 17, so "Dinglet-Property-color" is stored back under "color".
    int prefixLen = PROPERTY_HEADER_PREFIX.length();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      // Case-sensitive match; headers without the prefix are ignored and existing properties are
      // overwritten.
      if (key.startsWith(PROPERTY_HEADER_PREFIX)) {
        _properties.put(key.substring(prefixLen), d.get(key));
      }
    }
  }

  public void sendFailedError() {
    // Uses the running Application, not parent, so it works even when no parent was set.
    DingletHarness renderer = (DingletHarness) Application.application();
    renderer.alertError("Unable to send.  Has user gone offline?");
    setSendError(Dinglet.ERROR_VALUE);
  }


  //
  // Methods for response-making
  //

  public PeerCPResponse makeOKResponse(String messageText) {
    // Status numbers follow HTTP; a null text uses the constructor without a message. The makers
    // below work the same way.
    return (messageText != null) ? new PeerCPResponse(PeerCPResponse.OK, messageText)
        : new PeerCPResponse(PeerCPResponse.OK);
  }

  public PeerCPResponse makeBadRequestResponse(String messageText) {
    return (messageText != null) ? new PeerCPResponse(PeerCPResponse.BAD_REQUEST, messageText)
        : new PeerCPResponse(PeerCPResponse.BAD_REQUEST);
  }

  public PeerCPResponse makeAcceptedResponse(String messageText) {
    return (messageText != null) ? new PeerCPResponse(PeerCPResponse.ACCEPTED, messageText)
        : new PeerCPResponse(PeerCPResponse.ACCEPTED);
  }

  public PeerCPResponse makeForbiddenResponse(String messageText) {
    return (messageText != null) ? new PeerCPResponse(PeerCPResponse.FORBIDDEN, messageText)
        : new PeerCPResponse(PeerCPResponse.FORBIDDEN);
  }

  public PeerCPResponse makeNotAcceptedResponse(String messageText) {
    return (messageText != null) ? new PeerCPResponse(PeerCPResponse.NOT_ACCEPTED, messageText)
        : new PeerCPResponse(PeerCPResponse.NOT_ACCEPTED);
  }

  public PeerCPResponse makeNotFoundResponse(String messageText) {
    return (messageText != null) ? new PeerCPResponse(PeerCPResponse.NOT_FOUND, messageText)
        : new PeerCPResponse(PeerCPResponse.NOT_FOUND);
  }

  public PeerCPResponse makeXitionProtoResponse(String messageText) {
    return (messageText != null) ? new PeerCPResponse(PeerCPResponse.XITION_PROTO, messageText)
        : new PeerCPResponse(PeerCPResponse.XITION_PROTO);
  }


  /**
   * Prepares the Request-URL for a request to the associated peer pc.
   * Invokes {@link #getRequestURL(PeerVizCard) getRequestURL}(|primaryPeer|).
   */
  public String getRequestURL() {
    // Requires a primary peer; pc is dereferenced directly.
    return getRequestURL(primaryPeer);
  }

  /**
   * Prepares the Request-URL for a request to the provided peer pc.
   */
  public String getRequestURL(PeerVizCard pc) {
    // Takes the path of the peer's WhoDP URL and ensures a trailing slash. For example, "/cards/a"
    // and type "ding" give "/cards/a/ding".
    String pcloc = pc.whodpURL().getFile();
    if (!pcloc.endsWith("/")) {
      pcloc += "/";
    }
    pcloc += dingletType();
    return pcloc;
  }


  public abstract void takeOverStreams(InputStream input,
      OutputStream output);

}
