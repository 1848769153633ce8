package welrovik.ding.dinglet;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.peercp.PeerCPClientConnection;
import welrovik.ding.peercp.PeerCPProtocolException;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.peercp.PeerOfflineException;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.Dialog;
import welrovik.ding.ui2.EventDisplayer;
import welrovik.ding.ui2.IMComposer;
import welrovik.ding.ui2.IMDisplayer;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;
import welrovik.util.ProtocolVersionMismatchException;

import com.objectspace.jgl.Container;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Vector;

import netscape.application.Bitmap;

/**
 * Instant-message dinglet, registered for "IM" requests. It is a WatcherI so it can park the
 * calling thread until a peer card finishes subscribing or errors, and notice() wakes it.
 */
public class IMDinglet extends Dinglet implements Runnable, WatcherI
{
	public static final String DINGLET_TYPE = "IM";
	public static final String DINGLET_KIND = "Instant Message";
	public static final String REPLY_TO = "reply-to";

	public static final int READ_TIMEOUT = 30;
	Thread subscriberThread;
	int recWidth;
	int recHeight;

	/** for WatcherI.  If in the process of subscribing to primaryPeer,
				then subscription is done, so resume composition process. */
	public void notice(WatchableI thing)
	{
		// Acts only while a thread is parked, that is while subscriberThread is set. Every waiter
		// sets primaryPeer to the card it waits on, so that card is the one ignored below.
		if (thing instanceof PeerVizCard && subscriberThread != null)
		{
			// A card that is neither subscribed nor erroneous leaves the thread waiting until a
			// later notice.
			if (((PeerVizCard) thing).isSubscribed())
			{
				ignore(primaryPeer);
				synchronized (this) { notifyAll(); }
			}
			else if (((PeerVizCard) thing).isErroneous())
			{
				ignore(primaryPeer);
				Alert.notify("This peer has an errored Secretary URL.  The message could not be sent.");	
				synchronized (this) { notifyAll(); }
			}
		}
	}

	/**
	 * Property and value are not used; every variant reacts the same way.
	 */
	public void notice(WatchableI thing, String property) {notice(thing);}
	public void notice(WatchableI thing, String property, Object value) {notice(thing);}
	public void wiseNotice(WatchableI thing, String property, Object value) {notice(thing);}

	/** for WatcherI */
	public void watch(WatchableI thing){thing.addWatcher(this);}
	/** for WatcherI */
	public void ignore(WatchableI thing){thing.removeWatcher(this);}
	
	public void setRecWidth(int w)
	{
		recWidth = w;
	}

	public int getRecWidth()
	{
		return recWidth;
	}

	public void setRecHeight(int h)
	{
		recHeight = h;
	}

	public int getRecHeight()
	{
		return recHeight;
	}

	public static void install()
	{
		// The first call looks the class up and caches it in imDingletClass; later calls reuse it.
		// A missing class surfaces as NoClassDefFoundError.
		PeerCPRegistry.setHandler(DINGLET_TYPE, imDingletClass != null ?
											imDingletClass : 
											(imDingletClass = classForName("welrovik.ding.dinglet.IMDinglet")));
	}

	public String dingletType()
	{
		return DINGLET_TYPE;
	}
	
	public String dingletKind()
	{
		return DINGLET_KIND;
	}
	
	public Bitmap getIcon()
	{
		return Bitmap.bitmapNamed(DingPrefs.imImage());
	}

	// Dinglet methods
	
	public void initiate(VizCard pvc){}
	public void initiate(Container le){}
	public PeerCPResponse handleOptionsRequest(PeerCPRequest req)
	{ return makeBadRequestResponse("IM doesn't handle OPTION requests."); }

	/** Take properties and text from message, subscribing to the reply-to peer if needed. */
	public PeerCPResponse handleStartRequest(PeerCPRequest req)
	{
		// Properties are taken first so the REPLY_TO check below sees the value sent with this
		// request.
		takePropertiesFromMessage(req);
                	
		String theMsg = req.getDataAsString();
		// A request with no body sets no text and is not added to the pending list.
		if (theMsg != null)
		{
			setMessageText(theMsg);
			addPendingTo(parent);
		}
		
		//check if we need to subscribe to peer...
		if (getProperty(REPLY_TO) != null)
		{
			try
			{
				PeerVizCard candidate = PeerVizCard.cardFor(getProperty(REPLY_TO));
				setPrimaryPeer(candidate);
				if (!candidate.isSubscribed())
				{
					// Subscribe, watch, record the thread, then wait until the card is subscribed or
					// erroneous; the wait checks the card itself, so a subscription that ends before
					// the watch or the wait is not missed. Clearing subscriberThread afterwards makes
					// later notices no-ops.
					candidate.beginSubscriptionThrough(Main.getMain().getWhoDPService());
					watch(candidate);
					subscriberThread = Thread.currentThread();
					synchronized (this) { while (!candidate.isSubscribed() && !candidate.isErroneous()) wait(); }
					ignore(candidate);
					subscriberThread = null;
				}
			}
			catch (Exception ex){}
		}
		
		return new PeerCPResponse(PeerCPResponse.OK);
	}
	
	public void takeOverStreams(InputStream in, OutputStream out) {}

	/** initiate message process on a new thread. */
	public void send()
	{
		// Returns at once; delivery and every error alert happen on the new thread.
		new Thread(this).start();
	}
	
	public void run()
	{
		_dosend();
	}

	public void sendFailedError()
	{
		if (Debug.on){Debug.debugln("/////////////IMDinglet.sendFailedError()");}
		if (Debug.on){Debug.printStack();}
		if (Debug.on){Debug.debugln("\\\\\\\\\\\\\\\\\\\\\\\\\\IMDinglet.sendFailedError()");}
		// Names primaryPeer, which after forwarding is the secretary's card rather than the
		// original recipient.
		Alert.error(new StringBuffer("Unable to send message to ").
														append(primaryPeer.getLocalName()).
														append(". Perhaps there has been a network error or the user has gone offline.").toString());
														
		//assume something's wrong with user:
		errorPhrame.set("sendError", "e"); //presume secretary URL is a problem
		errorPhrame.set("in", "e");
	}

	public boolean isToBeKeptOnReceipt()
	{
		return DingPrefs.inboxKeepIMs();
	}

	private void _dosend()
	{
		try
		{
			// If not online, then leave msg at secretary.
			if (!primaryPeer.boolFor("on"))
			{
				String fwdURL = primaryPeer.stringFor("fwd");
				if (fwdURL != null)
					{try
					{

						// REPLY_TO must be recorded before primaryPeer is replaced, because it has
						// to hold the original peer's URL so the receiver can subscribe back.
						setProperty(REPLY_TO, primaryPeer.whodpURL().toString());
						primaryPeer = PeerVizCard.cardFor(fwdURL);
						if (!primaryPeer.isSubscribed())
						{
							primaryPeer.beginSubscriptionThrough(Main.getMain().getWhoDPService());
							watch(primaryPeer);
							subscriberThread = Thread.currentThread();
							synchronized (this) { while (!primaryPeer.isSubscribed() && !primaryPeer.isErroneous()) wait(); }
							ignore(primaryPeer);
							subscriberThread = null;
						}
						// A secretary that is not online only produces a notice; the connection
						// attempt below still goes ahead.
						if (!primaryPeer.isErroneous() && !primaryPeer.isOnline())
						{
							Alert.notify("This peer's Secretary is not online.  The message cannot be forwarded.");
						}
					}
					catch (Exception ex)
					{
						// Any failure while forwarding is reported the same way as an offline
						// peer.
						throw new PeerOfflineException("An error occurred while trying to leave a message with the secretary");
					}}
				else
				{
					throw new PeerOfflineException(primaryPeer.getLocalName() + " has gone offline.");
				}
			}

			PeerCPClientConnection conn = makeClientConnection(READ_TIMEOUT);
			Hashtable propsOut = new Hashtable(7);
			addPropertiesToDictionary(propsOut);
			PeerCPResponse response = conn.makeStartRequest(propsOut, messageText());
			// Only 403, 404 and 500 are reported; every other code counts as delivered without a
			// message.
			switch (response.getCode())
			{
				case PeerCPResponse.FORBIDDEN:
					Alert.error("The receiver could not authenticate us.");
					break;
				case PeerCPResponse.NOT_FOUND:
					sendFailedError();
					break;
				case PeerCPResponse.INTERNAL_SERVER_ERROR:
					Alert.error("An error occurred on the receiving side.");
					break;
			default: // let's assume it was just delivered 
			}
		}
		catch (PeerOfflineException e) // couldn't connect
		{
			sendFailedError();
		}
		catch (MalformedURLException e)
		{
			Alert.error("This peer's address is corrupted.");
		}
		catch (IOException e)
		{
			if (Debug.on){Debug.printException(e,true);}
			sendFailedError();
		}
		catch (PeerCPProtocolException e) // protocol violation by other side
		{
			if (Debug.on){Debug.printException(e,true);}
			sendFailedError();
		}
		catch (ProtocolVersionMismatchException e) // different protocol versions
		{
			Alert.error("The receiver's software is not compatible with this version.");
		}
	}
 
	public void compose(DingletHarness dh, Vector peerCards)
	{
		(new IMComposer(this)).show();
	}
	
	public void openFrom(Dinglet sender)
	{
		// The sender must be an IMDinglet, or this cast throws ClassCastException.
		IMDinglet dingSender = (IMDinglet) sender;

		//check if we need to subscribe to sender...
		if (dingSender.getProperty(REPLY_TO) != null)
		{
			try{
				PeerVizCard candidate = PeerVizCard.cardFor(dingSender.getProperty(REPLY_TO));
				dingSender.setPrimaryPeer(candidate);
			System.out.println("set pvc to " + candidate.getWhodpURL());
				// The wait uses the sender's fields and lock, and the current thread blocks until
				// the card is subscribed or erroneous. Only then is the displayer shown.
				if (!candidate.isSubscribed())
				{
					candidate.beginSubscriptionThrough(Main.getMain().getWhoDPService());
					dingSender.watch(candidate);
					dingSender.subscriberThread = Thread.currentThread();
					synchronized (dingSender) { while (!candidate.isSubscribed() && !candidate.isErroneous()) dingSender.wait(); }
					dingSender.ignore(candidate);
					dingSender.subscriberThread = null;
				}
			}catch(Exception ex){}
		}

		(new IMDisplayer(dingSender)).show();
		super.openFrom(dingSender);
	}

	/** Loads a class by name.
	@exception NoClassDefFoundError If the class cannot be found. */
	static Class classForName(String className)
	{
		try {return Class.forName(className);}
		catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
	}
	
	/**
	 * Null until the first install().
	 */
	static Class imDingletClass;
}
