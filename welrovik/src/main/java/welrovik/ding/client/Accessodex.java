package welrovik.ding.client;

import welrovik.ding.dinglet.NewPeerDinglet;
import welrovik.ding.whodp.WhoDPAccessPolicy;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.entities.HostedVizCard;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.Container;
import com.objectspace.jgl.HashMap;

import java.net.MalformedURLException;
import java.util.Enumeration;

/**
 * The watcher list (user.acc): who may subscribe to my card. The inherited peers are the allowed
 * watchers; the denied ones are kept apart (watchers hear "addDenied", "removeDenied" and
 * "sortDenieds"). Each stored entry keeps its "access" flag.
 */
public class Accessodex extends Vizodex implements WhoDPAccessPolicy
{
  private Main _main;
  private HostedVizCard _owner;
  private Vizodex _matchedVizodex;
  private Array _denieds = new Array();

  public Accessodex(Main main)
  {
    _main = main;
  }

  public void setOwner(HostedVizCard owner)
  {
    _owner = owner;
  }

  public Vizodex getMatchedVizodex()
  {
    return _matchedVizodex;
  }

  public void setMatchedVizodex(Vizodex vizodex)
  {
    _matchedVizodex = vizodex;
  }

  public Container getDenieds()
  {
    return _denieds;
  }

  public synchronized void sortDenieds()
  {
    sortByName(_denieds);
    _modified = true;
    inform("sortDenieds");
  }

  /**
   * Known watchers are let in or not as recorded. A new one is let in as the preferences say,
   * recorded so, and announced to the user if the preferences ask for it.
   */
  public synchronized boolean allowsSubscriptionFor(String whodpFrom, HashMap suggestedFields)
  {
    PeerVizCard card;
    try
    {
      card = PeerVizCard.cardFor(whodpFrom);
    }
    catch (MalformedURLException ex)
    {
      return false;
    }
    if (card == null)
      return DingPrefs.approveByDefault();
    if (containsPeer(card))
      return true;
    if (_denieds.contains(card))
      return false;

    if (suggestedFields != null)
      PersonalPresence.applySuggestedFields(suggestedFields, card);
    boolean allowed = DingPrefs.approveByDefault();
    if (allowed)
    {
      card.markAllowed();
      addPeer(card);
    }
    else
      _addDenied(card, -1);
    if (DingPrefs.notifyOfNew())
      _main.addPending(new NewPeerDinglet(card, allowed, this, _main));
    return allowed;
  }

  public synchronized void allow(PeerVizCard card)
  {
    if (!containsPeer(card))
    {
      _removeDenied(card);
      addPeer(card);
    }
    _allowed(card);
  }

  /**
   * Allows card and places it just after the given watcher (at the top for null).
   */
  public synchronized void allow(PeerVizCard card, PeerVizCard after)
  {
    _removeDenied(card);
    if (card != after)
    {
      removePeer(card);
      insertPeer(card, after);
    }
    _allowed(card);
  }

  private void _allowed(PeerVizCard card)
  {
    card.markAllowed();
    _modified = true;
    _owner.notifyOfAllowedStatus(card);
  }

  public synchronized void deny(PeerVizCard card)
  {
    if (!_denieds.contains(card))
    {
      removePeer(card);
      _addDenied(card, -1);
    }
    _denied(card);
  }

  /**
   * Denies card and places it just after the given denied watcher (at the top for null).
   */
  public synchronized void deny(PeerVizCard card, PeerVizCard after)
  {
    removePeer(card);
    if (card != after)
    {
      _removeDenied(card);
      _addDenied(card, after == null ? 0 : _denieds.indexOf(after) + 1);
    }
    _denied(card);
  }

  private void _denied(PeerVizCard card)
  {
    card.markDenied();
    _modified = true;
    _owner.revokeSubscriptionsFor(card);
  }

  /**
   * Drops card from both lists.
   */
  public synchronized void forget(PeerVizCard card)
  {
    removePeer(card);
    _removeDenied(card);
  }

  public boolean subscribesToOwner(PeerVizCard card)
  {
    return card.isSubscribedTo(_owner);
  }

  /**
   * Puts card in the denied list at index, or at its end for -1.
   */
  private void _addDenied(PeerVizCard card, int index)
  {
    card.markDenied();
    if (index < 0)
      _denieds.add(card);
    else
      _denieds.insert(index, card);
    _modified = true;
    inform("addDenied", card);
  }

  private void _removeDenied(PeerVizCard card)
  {
    if (_denieds.remove(card) > 0)
    {
      _modified = true;
      inform("removeDenied", card);
    }
  }

  public synchronized void clear()
  {
    super.clear();
    while (!_denieds.isEmpty())
      inform("removeDenied", _denieds.remove(_denieds.size() - 1));
  }

  protected void readEntry(HashMap dict, PeerVizCard card)
  {
    PersonalPresence.applyAccessFields(dict, card);
    if (containsPeer(card) || _denieds.contains(card))
      return;
    if (card.boolFor(PersonalPresence.ACCESS))
      addPeer(card);
    else
      _addDenied(card, -1);
  }

  protected Array storeEntries()
  {
    Array entries = super.storeEntries();
    for (Enumeration e = _denieds.elements(); e.hasMoreElements(); )
      entries.add(PersonalPresence.extractStoreDict((PeerVizCard) e.nextElement()));
    return entries;
  }
}
