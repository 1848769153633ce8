/*
 * Builds a notice for a peer whose WhoDP URL is invalid and offers to delete it from the peer
 * list. The one-argument constructor records the peer, attaches the notice to the running
 * application and writes the HTML message. openFrom shows that message in an
 * UnavailablePeerDisplayer, and deleteAssociatedPeer removes the card from the main Vizodex. Both
 * request handlers return null, and send does nothing.
 */
package welrovik.ding.dinglet;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.EventDisplayer;
import welrovik.ding.ui2.UnavailablePeerDisplayer;
import welrovik.ding.whodp.entities.VizCard;

import com.objectspace.jgl.Container;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import netscape.application.Application;
import netscape.application.Bitmap;

public class UnavailablePeerDinglet extends Dinglet
{
	public static final String DINGLET_TYPE = "UnavailablePeer";
	public static final String DINGLET_KIND = "Unavailable Peer";
	PeerVizCard unavailablePeer;
	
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
		return Bitmap.bitmapNamed(DingPrefs.unavailableImage());
	}
	
	/**
	 * Sets no peer and no message text, so deleteAssociatedPeer and the notice text need the other
	 * constructor.
	 */
	public UnavailablePeerDinglet(){}
	public UnavailablePeerDinglet(PeerVizCard peer)
	{
		unavailablePeer = peer;
		primaryPeer = peer;
		parent = (Main) Application.application();
		_synthesizeText();
	}
	
	private void _synthesizeText()
	{
		// The peer's error message appears in parentheses only when it is non-null; an error of
		// bad host gives "is invalid (bad host):". Both that message and the URL are escaped
		// before they go into the HTML.
		messageText = new StringBuffer("<HTML>")
		              .append("<BR>The following WhoDP URL is invalid")
		              .append((unavailablePeer.peerErrorMessage() == null) ? "" : " (" + escapeHTML(unavailablePeer.peerErrorMessage()) + ")")
		              .append(":<P>\n&nbsp;&nbsp;&nbsp;&nbsp;")
		              .append(escapeHTML(unavailablePeer.getWhodpURL().toString()))
		              .append("<P>\n")
		              .append("Delete this invalid entry from peer list?")
		              .toString();
	}
	
	/**
	 * Works in one pass, so Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;, and text that already
	 * holds &amp; becomes &amp;amp;. A null input returns null.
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
	
	/**
	 * The cast needs parent to be a Main, which the one-argument constructor sets.
	 */
	public void deleteAssociatedPeer()
	{
		((Main) parent).getMainVizodex().removePeer(unavailablePeer);
	}
	
	// Dinglet methods
	public void initiate(VizCard pvc){}
	public void initiate(Container le){}
	
	public void takeOverStreams(InputStream in, OutputStream out){}
	
	public void send() {}
	
	public void compose(DingletHarness dh, Vector peerCards){}
	
	public void openFrom(Dinglet sender)
	{
		(new UnavailablePeerDisplayer(this)).show();
		super.openFrom(sender);
	}
}
