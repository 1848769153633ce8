/*
 * Holds a named set of cards and a property dictionary, and belongs to a PeerGroupManager.
 * Membership is kept on both sides: adding or removing a card also calls addGroup or removeGroup
 * on that card.
 */
package welrovik.ding.whodp.entities;

import welrovik.util.Debug;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.HashMap;

import java.util.Dictionary;
import java.util.Enumeration;

public class PeerGroup {

  private String _name;
  private PeerGroupManager _peerGroupManager;
  private Array _vizCards;
  private Dictionary _properties;


  public PeerGroup(String name, PeerGroupManager peerGroupManager) {
     // Starts with an empty card list and an empty property map.
     this(name, peerGroupManager, new Array(), new HashMap());
  }

  /**
   * Uses the supplied list and dictionary as given.
   */
  public PeerGroup(String name,
    PeerGroupManager peerGroupManager,
    Array vizCards,
    Dictionary properties) {

    super();
     if (Debug.on) Debug.println("PeerGroup constructor for group " + name);
    _name = name;
    _peerGroupManager = peerGroupManager;
    _vizCards = vizCards;
    _properties = properties;

  }


  public String getName() {
    return _name;
  }

  public PeerGroupManager getPeerGroupManager() {
    return _peerGroupManager;
  }

  public java.util.Enumeration getVizCards() {
    return _vizCards.elements();
  }

  /**
   * Returns false for null or for a card already present, judged by contains. Only a new card gets
   * addGroup called on it.
   */
  public boolean addVizCard(VizCard vizCard) {
    if (vizCard == null) {
      return false;
    }

    if (!_vizCards.contains(vizCard)) {
      _vizCards.add(vizCard);
      vizCard.addGroup(this);
      return true;
    }
    return false;
  }

  /**
   * removeGroup is called before removal even if the card was not a member. Returns true only if
   * at least one element was removed.
   */
  public boolean deleteVizCard(VizCard vizCard) {
    if (vizCard == null) {
      return false;
    }
    vizCard.removeGroup(this);
    if (_vizCards.remove(vizCard) > 0) {
      return true;
    }
    return false;
  }

  /**
   * Unlinks each card from this group before emptying the list.
   */
  public void clearVizCards() {
    for (java.util.Enumeration e = _vizCards.elements(); e.hasMoreElements();) {
      VizCard v = (VizCard) e.nextElement();
      v.removeGroup(this);
    }
    _vizCards.clear();
  }

  public java.util.Enumeration getPropertyKeys() {
    return _properties.keys();
  }

  public Object getProperty(Object key) {
    return _properties.get(key);
  }

  /**
   * Refuses a null key or a null value and returns false.
   */
  public boolean setProperty(Object key, Object value) {
    if (key != null && value != null) {
      _properties.put(key, value);
      return true;
    }
    return false;
  }

  /**
   * Returns false for a null key or for a key that had no value.
   */
  public boolean deleteProperty(Object key) {
    if (key != null && _properties.remove(key) != null) {
      return true;
    }
    return false;
  }

  public String getGroupListServletURL() {
    return null;
  }
}
