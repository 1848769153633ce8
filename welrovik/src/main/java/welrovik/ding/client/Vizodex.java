package welrovik.ding.client;

import welrovik.ding.util.PhrameConverter;
import welrovik.ding.util.Watchable;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.util.Debug;
import welrovik.util.PlatformUtils;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.BinaryPredicate;
import com.objectspace.jgl.HashMap;
import com.objectspace.jgl.algorithms.Sorting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;

import netscape.application.Target;
import netscape.application.Timer;

/**
 * An ordered list of peers (the user's peer list, user.viz), kept at a URL. Watchers hear
 * "addPeer", "removePeer" and "sortPeers" with the card as data. Sub-lists (groups) are not kept,
 * so getGroups() is empty. The file is a Phrame list of one dict per peer: its persistent presence
 * keys and its whodpUrl.
 */
public class Vizodex extends Watchable implements Target
{
  static final String AUTO_SAVE_CMD = "autoSave";

  /**
   * Every Vizodex made, so findPeer can look through all of them.
   */
  private static Array _vizodexes = new Array();

  protected Array _peers = new Array();
  private Array _groups = new Array();
  private URL _url;
  private String _realName;
  protected boolean _modified = false;
  private Timer _autoSaveTimer;

  public Vizodex()
  {
    _vizodexes.add(this);
  }

  /**
   * The interned card for url if it is in any Vizodex, else null.
   */
  public static PeerVizCard findPeer(URL url)
  {
    PeerVizCard card = PeerVizCard.cardIfExists(url);
    if (card == null)
      return null;
    for (Enumeration e = _vizodexes.elements(); e.hasMoreElements(); )
      if (((Vizodex) e.nextElement()).containsPeer(card))
        return card;
    return null;
  }

  public Array getPeers()
  {
    return _peers;
  }

  public Array getGroups()
  {
    return _groups;
  }

  public boolean containsPeer(PeerVizCard card)
  {
    return _peers.contains(card);
  }

  public synchronized void addPeer(PeerVizCard card)
  {
    _peers.add(card);
    _modified = true;
    inform("addPeer", card);
  }

  /**
   * Puts a card not yet in the list at the top. Added to the main list while online, the peer is
   * watched at once, as logging in watches the others.
   */
  public void addPeerTop(PeerVizCard card)
  {
    synchronized (this)
    {
      if (containsPeer(card))
        return;
      insertPeer(card, null);
    }
    Main main = Main.getMain();
    if (isMain() && main.isOnline())
      card.beginSubscriptionThrough(main.getWhoDPService());
  }

  /**
   * Puts card just after the given card, or at the top when after is null or not in the list.
   */
  public synchronized void insertPeer(PeerVizCard card, PeerVizCard after)
  {
    _peers.insert(after == null ? 0 : _peers.indexOf(after) + 1, card);
    _modified = true;
    inform("addPeer", card);
  }

  public synchronized void removePeer(PeerVizCard card)
  {
    if (_peers.remove(card) > 0)
    {
      _modified = true;
      inform("removePeer", card);
    }
  }

  public void removeURL(URL url)
  {
    PeerVizCard card = PeerVizCard.cardIfExists(url);
    if (card != null)
      removePeer(card);
  }

  /**
   * Sorts the peers by name.
   */
  public synchronized void sortPeers()
  {
    sortByName(_peers);
    _modified = true;
    inform("sortPeers");
  }

  static void sortByName(Array cards)
  {
    Sorting.sort(cards, new BinaryPredicate() {
      public boolean execute(Object a, Object b)
      {
        return String.valueOf(((PeerVizCard) a).getLocalName())
          .compareToIgnoreCase(String.valueOf(((PeerVizCard) b).getLocalName())) < 0;
      }
    });
  }

  /**
   * Empties the list without marking it modified: a read follows.
   */
  public synchronized void clear()
  {
    while (!_peers.isEmpty())
    {
      Object card = _peers.remove(_peers.size() - 1);
      inform("removePeer", card);
    }
  }

  /**
   * The first pending Dinglet of any peer in the list, or null.
   */
  public Dinglet peekPendingEvent()
  {
    for (Enumeration e = _peers.elements(); e.hasMoreElements(); )
    {
      Dinglet d = ((PeerVizCard) e.nextElement()).peekPendingEvent();
      if (d != null)
        return d;
    }
    return null;
  }

  public void subscribeThrough(WhoDPService service)
  {
    for (Enumeration e = ((Array) _peers.clone()).elements(); e.hasMoreElements(); )
      ((PeerVizCard) e.nextElement()).beginSubscriptionThrough(service);
  }

  public void unsubscribe()
  {
    for (Enumeration e = ((Array) _peers.clone()).elements(); e.hasMoreElements(); )
      ((PeerVizCard) e.nextElement()).unsubscribe();
  }

  public boolean isMain()
  {
    Main main = Main.getMain();
    return main != null && main.getMainVizodex() == this;
  }

  public boolean isModified()
  {
    return _modified;
  }

  public void setModified(boolean modified)
  {
    _modified = modified;
  }

  public URL getURL()
  {
    return _url;
  }

  public void setURL(URL url)
  {
    _url = url;
  }

  /**
   * The local file path for a file: URL, else null.
   */
  public String getPath()
  {
    if (_url == null || !"file".equals(_url.getProtocol()))
      return null;
    return PlatformUtils.getURLAsFileName(_url.toString());
  }

  /**
   * The file name part of the URL.
   */
  public String getName()
  {
    if (_url == null)
      return "";
    return new File(_url.getFile()).getName();
  }

  public String getRealName()
  {
    return _realName;
  }

  public void setRealName(String name)
  {
    _realName = name;
  }

  /**
   * Writes the list every ms milliseconds while it is modified.
   */
  public void setAutoSaveInterval(int ms)
  {
    if (_autoSaveTimer != null)
      _autoSaveTimer.stop();
    _autoSaveTimer = new Timer(this, AUTO_SAVE_CMD, ms);
    _autoSaveTimer.start();
  }

  public void performCommand(String command, Object arg)
  {
    if (AUTO_SAVE_CMD.equals(command) && isModified())
      write();
  }

  /**
   * Reads the peers kept at the URL and adds them to the list. A file that does not exist yet
   * holds no peers.
   */
  public synchronized boolean read()
  {
    if (_url == null)
      return false;
    String path = getPath();
    if (path != null && !new File(path).exists())
      return true;
    InputStream in = null;
    try
    {
      in = _url.openStream();
      Array entries = (Array) PhrameConverter.containerFromPhramishStream(in);
      for (Enumeration e = entries.elements(); e.hasMoreElements(); )
      {
        HashMap dict = (HashMap) e.nextElement();
        PeerVizCard card = PeerVizCard.cardFor((String) dict.get(PersonalPresence.WHODP_URL));
        if (card != null)
          readEntry(dict, card);
      }
      _modified = false;
      return true;
    }
    catch (IOException ex)
    {
      if (Debug.on) Debug.printException(ex);
    }
    catch (ClassCastException ex)
    {
      if (Debug.on) Debug.printException(ex);
    }
    finally
    {
      try { if (in != null) in.close(); } catch (IOException ex) {}
    }
    return false;
  }

  /**
   * Applies one stored dict to its card and puts the card in the list.
   */
  protected void readEntry(HashMap dict, PeerVizCard card)
  {
    PersonalPresence.applyVizodexFields(dict, card);
    if (!containsPeer(card))
      addPeer(card);
  }

  /**
   * The dicts to store, one per peer.
   */
  protected Array storeEntries()
  {
    Array entries = new Array();
    for (Enumeration e = _peers.elements(); e.hasMoreElements(); )
      entries.add(PersonalPresence.extractStoreDict((PeerVizCard) e.nextElement()));
    return entries;
  }

  /**
   * Writes the list to its file; only file: URLs can be written.
   */
  public synchronized boolean write()
  {
    String path = getPath();
    if (path == null)
      return false;
    try
    {
      OutputStream out = new FileOutputStream(path);
      try
      {
        PhrameConverter.writeContainerToPhramishStream(storeEntries(), out);
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException ex)
    {
      if (Debug.on) Debug.printException(ex);
      return false;
    }
    _modified = false;
    return true;
  }
}
