package welrovik.ding.dinglet;

import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.client.Vizodex;
import welrovik.ding.ui2.AddPeerDialog;
import welrovik.ding.util.QueuedAction;

import java.net.MalformedURLException;

/**
 * Adds the peer named by a WhoDP URL to the main peer list, on the UI thread. Interactive, it
 * opens the Add Peer dialog with the URL filled in instead.
 */
public class AddPeerAction extends QueuedAction
{
	Main _main;
	String _whodpURL;
	boolean _interactive;

	public AddPeerAction(Main main, String whodpURL, boolean interactive)
	{
		_main = main;
		_whodpURL = whodpURL;
		_interactive = interactive;
	}

	public void doIt()
	{
		if (_interactive)
		{
			new AddPeerDialog(_main.getMainVizodex(), _whodpURL, _main.getMainAccessodex(), false).show();
			return;
		}
		PeerVizCard card;
		try
		{
			card = PeerVizCard.cardFor(_whodpURL);
		}
		catch (MalformedURLException e)
		{
			_main.alertError("Corrupted WhoDP shortcut file.");
			return;
		}
		Vizodex vizodex = _main.getMainVizodex();
		if (!vizodex.containsPeer(card))
			vizodex.addPeerTop(card);
		if (_main.isOnline())
			card.beginSubscriptionThrough(_main.getWhoDPService());
	}
}
