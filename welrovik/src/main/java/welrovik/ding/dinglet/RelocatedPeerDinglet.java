/*
 * Holds a notice that a peer's WhoDP URL has changed, built as HTML from the old card and the new
 * address when the two-argument constructor runs. Opening it shows a RelocatedPeerDisplayer.
 * updateAssociatedPeer replaces the old card with a card for the new address in the main lists and
 * carries its history over. Both request handlers return null.
 */
package welrovik.ding.dinglet;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.HistoryStore;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.peercp.PeerCPRequest;
import welrovik.ding.peercp.PeerCPResponse;
import welrovik.ding.ui2.Alert;
import welrovik.ding.ui2.EventDisplayer;
import welrovik.ding.ui2.RelocatedPeerDisplayer;
import welrovik.ding.whodp.entities.VizCard;
import welrovik.util.Debug;

import com.objectspace.jgl.Container;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Vector;

import netscape.application.Application;
import netscape.application.Bitmap;

/**
 * Notice that a peer's WhoDP URL has changed, offering to replace the old entry with the new
 * address.
 */
public class RelocatedPeerDinglet extends Dinglet
{
	public static final String DINGLET_TYPE = "RelocatedPeer";
	public static final String DINGLET_KIND = "Relocated Peer";
	/**
	 * The card being replaced. It is set only by the two-argument constructor and is also used as
	 * primaryPeer.
	 */
	PeerVizCard relocatedPeer;
	/**
	 * Kept as a raw string and parsed into a card only when updateAssociatedPeer runs.
	 */
	String newAddress;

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
		return Bitmap.bitmapNamed(DingPrefs.elsewhereImage());
	}

	/**
	 * Leaves relocatedPeer, newAddress, parent and messageText unset, so updateAssociatedPeer
	 * needs the two-argument constructor.
	 */
	public RelocatedPeerDinglet()
	{}

	public RelocatedPeerDinglet(PeerVizCard peer, String newAddress)
	{
		relocatedPeer = peer;
		// Setting primaryPeer to the same card means Dinglet code reading primaryPeer sees the
		// relocated peer.
		primaryPeer = peer;
		this.newAddress = newAddress;
		// Requires the application to be a Main; updateAssociatedPeer() casts parent back to Main.
		parent = (Main) Application.application();
		// Must come after the fields are set, because the text reads relocatedPeer and newAddress.
		_synthesizeText();
	}

	private void _synthesizeText()
	{
		// The peer's error message appears in parentheses only when there is one, e.g. "has
		// changed (moved):".
		messageText = new StringBuffer("<HTML>")
		              .append("<BR>The following WhoDP URL has changed")
		              .append((relocatedPeer.peerErrorMessage() == null) ? "" : " (" + escapeHTML(relocatedPeer.peerErrorMessage()) + ")")
		              .append(":<BR>\n&nbsp;&nbsp;&nbsp;&nbsp;")
		              .append(escapeHTML(relocatedPeer.getWhodpURL().toString()))
		              .append("<P>\n")
		              .append("The new WhoDP URL is")
		              .append(":<BR>\n&nbsp;&nbsp;&nbsp;&nbsp;")
		              .append(escapeHTML(newAddress))
		              .append("<P>\n")
		              .append("Update peer list with new address?")
		              .toString();
	}

	/**
	 * Same escaping as the other notice dinglets: &, <, > and ", with null passed through.
	 */
	private static String escapeHTML(String s)
	{
		if (s == null)
		{
			return null;
		}
		// The buffer starts at the input length and grows as entities are appended, e.g. "<" takes
		// four characters.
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

	public void updateAssociatedPeer()
	{
		PeerVizCard newPVC;
		// The new address is parsed before anything is removed, so a malformed address aborts with
		// the old entry untouched.
		try
		{
			newPVC = PeerVizCard.cardFor(newAddress);
		}
		catch (MalformedURLException e)
		{
			Alert.notify("Bad new address. Update aborted.");
			return;
		}
		if (Debug.on)
		{
			Debug.debugln("updateAssociatedPeer() newPVC created");
		}
		((Main) parent).getMainVizodex().removePeer(relocatedPeer);
		// The others list may be null and is then skipped. Afterwards the old card is forgotten by
		// the main access list, the new card goes to the top of the main list, and the history
		// file for the new card merges in the old card's history.
		Vizodex others = ((Main) parent).getOthersVizodex();
		if (others != null)
		{
			others.removePeer(relocatedPeer);
		}
		((Main) parent).getMainAccessodex().forget(relocatedPeer);
		((Main) parent).getMainVizodex().addPeerTop(newPVC);
		(HistoryStore.getHistoryFile(newPVC)).peerHistoryMerge(newPVC, relocatedPeer);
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

	/**
	 * The displayer is shown before super.openFrom runs.
	 */
	public void openFrom(Dinglet sender)
	{
		(new RelocatedPeerDisplayer(this)).show();
		super.openFrom(sender);
	}
}
