/*
 * Represents a remote peer, identified by its WhoDP URL and interned in a static map so that each
 * URL string maps to one shared card. Subscription to the peer runs through a replaceable
 * SubscribingSession: the begin, retry and redirect methods install a new session, status queries
 * delegate to it, and noteStatus reports changes to observers through inform. Incoming Dinglets
 * wait in a queue, and each change to that queue is announced under DING_ASPECT. Timestamped
 * subscribed-to and published-to IP addresses let ipIsValid accept a source address that matches
 * the peer's home host or a current or recent address.
 */
package welrovik.ding.client;

import welrovik.ding.security.Authenticator;
import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.whodp.EntityManager;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.entities.HostedVizCard;
import welrovik.ding.whodp.entities.Subscribable;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.ding.whodp.messages.DepublishMessage;
import welrovik.ding.whodp.messages.DesubscribeMessage;
import welrovik.ding.whodp.messages.PingMessage;
import welrovik.ding.whodp.messages.RelinquishMessage;
import welrovik.ding.whodp.messages.ResumeMessage;
import welrovik.ding.whodp.messages.SubscribeMessage;
import welrovik.ding.whodp.messages.UnsubscribeMessage;
import welrovik.ding.whodp.messages.UpdateMessage;
import welrovik.ding.whodp.messages.VerifyMessage;
import welrovik.ding.whodp.messages.WhoDPMessage;
import welrovik.ding.whodp.sessions.Session;
import welrovik.ding.whodp.sessions.SubscribingSession;
import welrovik.util.Debug;
import welrovik.util.Logger;

import com.objectspace.jgl.HashMap;
import com.objectspace.jgl.HashSet;
import com.objectspace.jgl.HashSetIterator;
import com.objectspace.jgl.predicates.EqualTo;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Vector;

public class PeerVizCard extends VizCard
implements Subscribable {

	/**
	 * Maps the string of each card's WhoDP URL to its card; cardFor fills it and cardIfExists
	 * reads it.
	 */
	protected static HashMap InternedPeers
		= new HashMap();

	// Bring in the states from the WhoDP statemachine
	public static Object NOT_SUBSCRIBED
		= SubscribingSession.NOT_SUBSCRIBED;
	public static Object SUBSCRIBED
		= SubscribingSession.SUBSCRIBED;
	public static Object SUBSCRIBING
		= SubscribingSession.SUBSCRIBING;
	public static Object LOST_SUBSCRIPTION
		= SubscribingSession.LOST_SUBSCRIPTION;
	public static Object UNABLE_TO_SUBSCRIBE
		= SubscribingSession.UNABLE_TO_SUBSCRIBE;

	// aspect names passed to inform() by PeerVizCards
	public static final String DING_ASPECT = "ding";
	public static final String NEW_SUBSCRIBER_ASPECT = "newSub";
	public static final String END_SUBSCRIBER_ASPECT = "endSub";

	/**
	 * retrySubscriptionThrough and redirectSubscription refuse only when the counter is above this
	 * value, so after a reset to 0 five attempts (counts 0 through 4) are allowed.
	 */
	public static int MAX_RETRIES = 4;

	// count of errors without a successful subscription
	public int retriesWithoutSuccess;
	// local identification number
	public Integer localID;

	public EntityManager entityManager;

	public String relocationUrlString;

	// temporary local storage for pending Dinglets
	protected Vector eventQueue = new Vector();

	protected SubscribingSession session;

	/**
	 * Hosted cards this peer is subscribed to; whether it is empty decides whether the
	 * published-to IP counts as current.
	 */
	HashSet subscribedTo = new HashSet(new EqualTo(), true, 4, 0.75f);

	/**
	 * Parses the string through java.net.URL so the lookup key has the same form that _intern
	 * stores; a null argument gives null, and a malformed one throws.
	 */
	public static PeerVizCard cardFor(String whodpURLStr)
		throws MalformedURLException {

		if (whodpURLStr == null) { return null; }

		String canonString = new URL(whodpURLStr).toString();

		PeerVizCard result = (PeerVizCard) InternedPeers.get(canonString);
		if (result != null) { return result; }

		result = new PeerVizCard(canonString);
		_intern(result);
		return result;
	}

	protected static void _intern(PeerVizCard card) {
		InternedPeers.add(card.getWhodpURL().toString(), card);
	}

	/**
	 * Swallows MalformedURLException and returns null instead.
	 */
	public static PeerVizCard cardFor(URL url) {
		try {
			return cardFor(url.toString());
		} catch (MalformedURLException ex) { return null; }
	}

	protected PeerVizCard(String url) throws MalformedURLException {
		this.pInfoURL = new URL(url);
	}

	protected PeerVizCard(URL url) {
		this.pInfoURL = url;
	}


	public Authenticator getAuthenticator() {
		return _auth;
	}

	/**
	 * Does no URL parsing and never creates a card, so the string must already match the form
	 * stored by cardFor.
	 */
	public static PeerVizCard
	cardIfExists(String url) {
		if (url == null) { return null; }
		return (PeerVizCard) InternedPeers.get(url);
	}

	public static PeerVizCard
	cardIfExists(URL url) {
		return cardIfExists(url.toString());
	}

	static boolean cardExists(String url) {
		if (cardIfExists(url) == null) {
			return false;
		}
		return true;
	}

	static boolean cardExists(URL url) {
		return cardExists(url.toString());
	}

	/**
	 * Besides recording the subscriber, this marks the published-to IP current and restamps its
	 * update time.
	 */
	public void noteSubscribedTo(HostedVizCard card) {
		subscribedTo.add(card);
		inform(NEW_SUBSCRIBER_ASPECT, card);
		_setHasCurrentPubIP(true);
	}

	/**
	 * find returns end() when the card is absent, so removal is skipped but observers are still
	 * informed; when the last subscriber goes, the published-to flag is cleared and its age starts
	 * counting.
	 */
	public synchronized void noteEndedSubscriptionTo(HostedVizCard card) {
		HashSetIterator el = subscribedTo.find(card);
		if (! el.equals(subscribedTo.end())) {
			subscribedTo.remove(el);
		}
		inform(END_SUBSCRIBER_ASPECT, card);
		if (subscribedTo.size() == 0) {
			_setHasCurrentPubIP(false);
		}
	}

	public boolean isSubscribedTo(HostedVizCard peerVC) {
		if (subscribedTo.get(peerVC) == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Needs a session with a peer address; the new state is applied first and then patched with
	 * that address's IP.
	 */
	public void acceptStateDict(ReplicatedDict dict) {
		PersonalPresence.applyNewStateInto(dict, this);
		patchPeerCPFrom(session.getPeerAddress().ip);
	}

	public void setSession(SubscribingSession sess) {
		session = sess;
	}

	public void markAllowed() {
		setBoolFor("access", true);
	}

	public void markDenied() {
		setBoolFor("access", false);
	}

	// Standard Protocol Methods
	// # # # # # # # # # # # # # # #

	public boolean isSubscribable() {
		if (pInfoURL == null) { return false; }
		else { return true; }
	}

	public boolean isSubscribed() {
		if (session == null) { return false; }
		else { return session.isSubscribed(); }
	}

	public void clearErrors() {
		retriesWithoutSuccess = 0;
		if (session == null) { return; }
		else { session.clearErrors(); }
	}

	public boolean retriesExceeded() {
		if (peerErrorCode() != 906) {
			return false;
		} else {
			return true;
		}
	}

	public int peerErrorCode() {
		if (session == null) { return 0; }
		else { return session.peerErrorCode; }
	}

	public String errorMessage() {
		return peerErrorMessage();
	}

	public String peerErrorMessage() {
		if (session == null) { return null; }
		else { return session.peerErrorMessage; }
	}

	/**
	 * Only a card still SUBSCRIBING is retried; other states leave the session untouched.
	 */
	public
	void considerDeferredSubscriptionRetry() {
		if (this.status() == SUBSCRIBING) {
			this.intentionalSupercede();
		} else if (this.status() == SUBSCRIBED
			   || this.status() == NOT_SUBSCRIBED) {
		}
	}

	/**
	 * Needs a non-null session; lowering the counter keeps a deliberate retry from using up room
	 * under MAX_RETRIES.
	 */
	public void intentionalSupercede() {

		if (Debug.on) { Debug.debugln("intentionalSupercede; retries = "
				      + retriesWithoutSuccess); }

		boolean wasRetried = session.retrySubscription();

		retriesWithoutSuccess--;
		if (Debug.on) { Debug.debugln("was retried: " + wasRetried); }
	}

	public void communicationDeath(Session session) {
		// nothing so far
	}

	public void sessionConcluded(Session session) { /* nothing yet */ }

	public void setEntityManager(EntityManager manager) {
		entityManager = manager;
	}

	public Integer localID() {
		return localID;
	}

	public void setLocalID(Integer identifier) {
		localID = identifier;
	}

	public String localURI() {
		if (pInfoURL == null) { return null; }
		return pInfoURL.getFile();
	}

	public Object status() {
		if (session == null) {
			return NOT_SUBSCRIBED;
		} else { return session.status(); }
	}

	/**
	 * Reaching SUBSCRIBED resets the retry count, and any other status strips the dynamic presence
	 * fields; the null call then refreshes the subscribed-to IP from the session and restamps it.
	 */
	public void noteStatus(Object status) {
		if (status == SUBSCRIBED) { retriesWithoutSuccess = 0; }
		else { PersonalPresence.stripDynamicFields(this);
		}
		setSubscribedToIP(null);
		if (Debug.on) { Debug.debugln("STATUS " + this.localURI()
					      + " == " + status);
		}
		inform("status", status);
	}

	/**
	 * A new session is built only when not already SUBSCRIBED or SUBSCRIBING, so a repeat call
	 * keeps the existing session.
	 */
	public void beginSubscriptionThrough(WhoDPService sService) {
		retriesWithoutSuccess = 0;
		if (this.status() != SUBSCRIBED
		    && this.status() != SUBSCRIBING) {
			session = new SubscribingSession(this,
							 sService,
							 whodpURL());

			session.beginSubscribing();
		} else {
			if (Debug.on) { Debug.debugln("Redundant attempt to subscribe for "
					      + this.localURI());
			}
		}
	}

	/**
	 * Refuses when there is no session in progress, when the count is above MAX_RETRIES (for
	 * example 5 > 4), or for the listed error codes; otherwise it counts the attempt and replaces
	 * the session.
	 */
	public boolean retrySubscriptionThrough(WhoDPService sService) {

		if (this.status() == NOT_SUBSCRIBED) { return false; }

		if (retriesWithoutSuccess > MAX_RETRIES) { return false; }

		// if it was denied or not subscribable, don't try again
		if ((peerErrorCode() >= 400
		     && peerErrorCode() <= 410)
			|| peerErrorCode() == 301) {
			return false;
		}

		retriesWithoutSuccess++;
		session = new SubscribingSession(this, sService, whodpURL());
		session.beginSubscribing();
		return true;
	}

	/**
	 * Subscribes to the URL named in the message and through the message's service rather than
	 * this card's own URL; an unparsable URL is logged and refused.
	 */
	public boolean redirectSubscription(WhoDPMessage msg) {

		if (retriesWithoutSuccess > MAX_RETRIES) {
			return false; }

		URL peerURL = null;
		try { peerURL = new URL(msg.getWhodpCurrent()); }
		catch (MalformedURLException ex) {
			Logger.getLogger().logException("whodpMisc", ex);
			return false;
		}

		retriesWithoutSuccess++;
		session = new SubscribingSession(this, msg.service, peerURL);
		session.beginSubscribing();
		return true;
	}

	/**
	 * An erroneous or unsubscribed card just drops its session and reports NOT_SUBSCRIBED itself;
	 * otherwise the live session performs the unsubscribe.
	 */
	public void unsubscribe() {
		retriesWithoutSuccess = 0;
		if (isErroneous() || status() == NOT_SUBSCRIBED) {
			session = null;
			inform("status", NOT_SUBSCRIBED);
		} else {
			session.unsubscribe();
		}
	}

	// ============================================================
	// begin temporary queue methods
	// ============================================================

	public void addPendingEvent(Dinglet event) {
		// The event is queued before any storing, so a failed history write still leaves it
		// pending and observers are still informed.
		eventQueue.addElement(event);
		event.setIncoming(true);

		if (event.isToBeKeptOnReceipt()) {
			try {
				event.storeOn(HistoryStore.getHistoryFile(this));
			} catch (RuntimeException rex) {
				if (Debug.on) {
					Debug.println("### Corrupted history file for "
						+ this.getLocalName());
				}
			}
		}

		inform(DING_ASPECT, event);
	}

	/**
	 * Callers should check hasPendingEvents first, since Vector.firstElement throws on an empty
	 * queue.
	 */
	public Dinglet nextPendingEvent() {
		Dinglet retval = (Dinglet) eventQueue.firstElement();
		eventQueue.removeElement(eventQueue.firstElement());
		inform(DING_ASPECT, retval);
		return retval;
	}

	public Dinglet peekPendingEvent() {
		if (eventQueue.isEmpty()) { return null; }
		else { return (Dinglet) eventQueue.firstElement(); }
	}

	/**
	 * Returns a pending Dinglet that's equal to 'event'
	 * (if such an event has arrived but not yet been handled)
	 * and removes it from the peer's list of pending events.
	 * <P> returns null if no such event is found
	 */
	public Dinglet getDinglet(Dinglet event) {

		// removeElement matches by equals and removes only the first match; the argument itself is
		// returned, not the stored instance.
		if (eventQueue.removeElement(event)) {
			inform(DING_ASPECT, event);
			return event;
		} else { return null; }
	}

	public boolean hasPendingEvents() {
		if (eventQueue.isEmpty()) {
			return false;
		} else { return true; }
	}

	/**
	 * Clears all pending events from this card
	 */
	public void clearPendingEvents() {
		eventQueue.removeAllElements();
	}
	// ============================================================

	public boolean isConnected() { return this.isSubscribed(); }

	public boolean isConnecting() {
		if (status() != SUBSCRIBING) {
			return false;
		} else { return true; }
	}

	public boolean isErroneous() {
		if (status() == LOST_SUBSCRIPTION
		    || status() == UNABLE_TO_SUBSCRIBE) {
			return true;
		} else { return false; }
	}

	/**
	 * True only for an erroneous status combined with one of the two codes checked.
	 */
	public boolean isDenied() {
		if (!isErroneous()) { return false; }
		if (peerErrorCode() == 403
		    || peerErrorCode() == 401) {
			return true;
		}
		else { return false; }
	}

	/**
	 * Message handlers do nothing by default.
	 */
	public void subscribeMessage(SubscribeMessage event) { }

	public void unsubscribeMessage(UnsubscribeMessage event) { }

	public void updateMessage(UpdateMessage event) { }

	public void pingMessage(PingMessage event) { }

	public void desubscribeMessage(DesubscribeMessage event) { }

	public void relinquishMessage(RelinquishMessage event) { }

	public void resumeMessage(ResumeMessage event) { }

	public void depublishMessage(DepublishMessage event) { }

	public void verifyMessage(VerifyMessage event) { }


	private void makeSubscribable() {
		if (isSubscribable()) { return; }
	}



	/**
	 * Compared with IP ages, which are whole seconds.
	 */
	public final static int IP_OBSOLESCENCE_INTERVAL = 180;	// in seconds


	// state used for keeping track of subscription IP addresses
	private boolean _hasCurrentSubIP = false;	// necessarily true if subscribed
	private boolean _hasCurrentPubIP = false;


	/**
	 * Resolved lazily from the WhoDP URL's host; if resolution fails it stays null and is tried
	 * again on the next call.
	 */
	private InetAddress _homeIP;	// don't have to check *every* time

	private InetAddress _subIP;
	private InetAddress _pubIP;

	// millis value recorded when last set
	private long _subIPUpdateMillis;
	private long _pubIPUpdateMillis;



    // estimate is good if we know for sure whether it's current or not
	public boolean currentIPKnown()
	{
		if (_hasCurrentSubIP || _hasCurrentPubIP) return true;
		if (getSubscribedToIPAge() > IP_OBSOLESCENCE_INTERVAL
				&& getPublishedToIPAge() > IP_OBSOLESCENCE_INTERVAL)
			return false;
		return true;
	}


	/**
	 * The timestamp moves whenever an IP is given, the card is subscribed, or it was subscribed
	 * until now, so the moment a subscription is lost is recorded. A given IP is stored only while
	 * unsubscribed; otherwise the session's peer address is used.
	 */
	public synchronized void setSubscribedToIP(InetAddress ip) {
		boolean isSubscribed = this.isSubscribed();
		if (ip != null || isSubscribed || _hasCurrentSubIP)
			_subIPUpdateMillis = (new Date()).getTime();
		if (!isSubscribed && ip != null)
			_subIP = ip;
		else if (session != null && session.getPeerAddress() != null)
			_subIP = session.getPeerAddress().ip;
		_hasCurrentSubIP = isSubscribed;
	}


	/**
	 * Null is ignored, and no timestamp is set here; the published-to age is stamped by
	 * _setHasCurrentPubIP.
	 */
	public synchronized void setPublishedToIP(InetAddress ip)
	{
		if (ip != null)
			_pubIP = ip;
	}


	/**
	 * Stamps only when the flag was or becomes true, so a false-to-false call keeps the older age.
	 */
	private void _setHasCurrentPubIP(boolean ifCurrent)
	{
		if (_hasCurrentPubIP || ifCurrent)
			_pubIPUpdateMillis = (new Date()).getTime();
		_hasCurrentPubIP = ifCurrent;
	}
	

	// allow match if home, subscribed, or published
	public synchronized boolean ipIsValid(InetAddress ip)
	{
		if (Debug.on)
			Debug.debug("+++ PVC(" + getLocalName() + ").ipIsValid(" + ip + ") "
				+ "\n      _subIP=(" + _subIP + ", " + _hasCurrentSubIP + ") "
				+ "\n      _pubIP=(" + _pubIP + ", " + _hasCurrentPubIP + ") "
				+ "\n       --> ");

		if (_homeIP == null)
			try {
				_homeIP = InetAddress.getByName(whodpURL().getHost());
			} catch (UnknownHostException ex) {}
		if (ip.equals(_homeIP))
			return true;

		// check the subscribed-to IP if subscribed or recently so
		if (!isSubscribed() && !_hasCurrentSubIP
				&& getSubscribedToIPAge() > IP_OBSOLESCENCE_INTERVAL )
			;
		else
		{
			// Fills a missing subscribed-to IP from the session's peer address before comparing.
			if (_subIP == null)
				setSubscribedToIP(null);
			if (_subIP != null && _subIP.equals(ip))
			{
				if (Debug.on)
					Debug.debugln(" (sub) true");
				return true;
			}
			// avoid further checks if authenticated
			if (boolFor("auth"))
			{
				if (Debug.on)
					Debug.debugln("(sub) false");
				return false;
			}
		}
		
		// The published-to IP counts while subscribers exist or for up to 180 seconds after the
		// last one ended.
		if ((_hasCurrentPubIP || getPublishedToIPAge() <= IP_OBSOLESCENCE_INTERVAL)
				&& _pubIP != null && _pubIP.equals(ip))
		{
			if (Debug.on)
				Debug.debugln("(pub) true");
			return true;
		}
		else
		{
			if (Debug.on)
				Debug.debugln("false");
			return false;
		}
	}


	public synchronized long getSubscribedToIPAge()
	{
		if (_hasCurrentSubIP)
			return 0;
		// If the time was never stamped, the field is 0 and the age is seconds since the epoch,
		// far beyond the interval.
		return ((new Date()).getTime() - _subIPUpdateMillis) / 1000;
	}


	public synchronized long getPublishedToIPAge()
	{
		if (_hasCurrentPubIP)
			return 0;
		return ((new Date()).getTime() - _pubIPUpdateMillis) / 1000;
	}

	private Authenticator _auth;
}
// End PeerVizCard
