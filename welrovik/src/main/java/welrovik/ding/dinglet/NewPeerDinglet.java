/*
 * Represents one event: a peer tried to observe the user's online status, and access was allowed
 * or denied. The four-argument constructor records the peer, the decision and the Accessodex, then
 * builds the HTML message text. openFrom shows that message in a NewPeerDisplayer. Callers can
 * keep or reverse the decision through allowAssociatedPeer or denyAssociatedPeer, and can add the
 * peer to the main Vizodex or remove it from there. Both request handlers return null, and send,
 * compose and the initiate methods do nothing.
 */
package welrovik.ding.dinglet;

import welrovik.ding.client.Accessodex;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.peercp.PeerCPRegistry;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.EventDisplayer;
import welrovik.ding.ui2.NewPeerDisplayer;
import welrovik.ding.whodp.entities.VizCard;

import com.objectspace.jgl.Container;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import netscape.application.Application;
import netscape.application.Bitmap;

public class NewPeerDinglet extends Dinglet
{
	public static final String DINGLET_TYPE = "NewPeer";
	public static final String DINGLET_KIND = "New Peer";
	boolean wasAllowed;
	PeerVizCard newPeer;
	Accessodex accessodex;

	public static void install()
	{
		// The Class is looked up on the first call and cached in newPeerDingletClass for later
		// calls.
		PeerCPRegistry.setHandler(DINGLET_TYPE, newPeerDingletClass != null
		                          ? newPeerDingletClass
		                          : (newPeerDingletClass = classForName("welrovik.ding.dinglet.NewPeerDinglet")));
	}
	public PeerCPResponse handleOptionsRequest(PeerCPRequest req)
	{ return null; }
	public PeerCPResponse handleStartRequest(PeerCPRequest req)
	{ return null; }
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
		return Bitmap.bitmapNamed("im.gif");
	}

	public NewPeerDinglet()
	{
		wasAllowed = false;
		newPeer = null;
		// An instance built here has no peer, no Accessodex and no message text. The allow, deny
		// and peer-list methods need the four-argument constructor.
		accessodex = null;
	}

	public NewPeerDinglet(PeerVizCard peer, boolean allowed, Accessodex accessodex, DingletHarness parent)
	{
		this.parent = parent; //do this first
		newPeer = peer;
		// newPeer and primaryPeer refer to the same card.
		primaryPeer = peer;
		wasAllowed = allowed;
		this.accessodex = accessodex;
		// _synthesizeText reads wasAllowed and newPeer, so it has to run after both are set.
		_synthesizeText();
	}

	public boolean wasAllowed()
	{
		return wasAllowed;
	}

	private void _synthesizeText()
	{
		// Each peer value goes through escapeHTML, so markup in a name or address shows as plain
		// text. If stringFor returns null, escapeHTML passes the null on, and StringBuffer appends
		// it as the word null.
		messageText = new StringBuffer("<HTML>")
		              .append("A new peer attempted to observe your online status. " + "Observation was <B>")
		              .append((wasAllowed) ? "allowed" : "denied")
		              .append("</B>. You may accept or reverse this setting.<P><BR>")
		              .append("<B>WhoDP: </B> ")
		              .append(escapeHTML(newPeer.getWhodpURL().toString()))
		              .append("<BR><B>name: </B>")
		              .append(escapeHTML(newPeer.stringFor("cn")))
		              .append("<BR><B>email: </B>")
		              .append(escapeHTML(newPeer.stringFor("mail"))).toString();
	}

	/**
	 * Escapes &, <, > and " in one pass, so "a<b&c" becomes "a&lt;b&amp;c" with no double
	 * escaping. Single quotes pass through, and null returns null.
	 */
	private static String escapeHTML(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void allowAssociatedPeer()
	{
		allowAssociatedPeer(false);
	}

	/**
	 * The peer is allowed in the Accessodex first. With addAsPeer true, it is also put at the top
	 * of the main Vizodex.
	 */
	public void allowAssociatedPeer(boolean addAsPeer)
	{
		accessodex.allow(newPeer);
		if (addAsPeer)
		{
			addAsPeer();
		}
	}

	public void denyAssociatedPeer()
	{
		accessodex.deny(newPeer);
	}

	public void addAsPeer()
	{
		((Main) Application.application()).getMainVizodex().addPeerTop(newPeer);
		// The others Vizodex may be absent. When it exists, the peer is taken out of it after
		// being added to the main one.
		Vizodex others = ((Main) Application.application()).getOthersVizodex();
		if (others != null)
		{
			others.removePeer(newPeer);
		}
	}

	public void removeAsPeer()
	{
		((Main) Application.application()).getMainVizodex().removePeer(newPeer);
	}

	// Dinglet methods

	public void initiate(VizCard pvc)
	{
	}

	public void initiate(Container le)
	{
	}

	public void takeOverStreams(InputStream in, OutputStream out)
	{
	}

	public void send()
	{
	}

	public void compose(DingletHarness dh, Vector peerCards)
	{
	}

	public void openFrom(Dinglet sender)
	{
		(new NewPeerDisplayer(this)).show();
		// The displayer is shown before the base openFrom runs with the original sender.
		super.openFrom(sender);
	}

	/** Loads a class by name.
	@exception NoClassDefFoundError If the class cannot be found. */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class newPeerDingletClass;
}
