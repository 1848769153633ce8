/*
 * Wraps a ReplicatedDict and watches it, so keyed changes to the dictionary come back through
 * notice and are passed on to the card's own watchers; replacing the dictionary moves that watch
 * and announces "prezInfo". Typed setters store String, Boolean or Integer values in the
 * dictionary, while readers go through PersonalPresence. The card also tracks the PeerGroups it
 * belongs to, and subclasses supply the connection and error state.
 */
package welrovik.ding.whodp.entities;

import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.util.Watchable;
import welrovik.ding.util.WatchableI;
import welrovik.ding.util.WatcherI;
import welrovik.ding.whodp.WhoDPService;
import welrovik.ding.whodp.datamodel.PersonalPresence;
import welrovik.ding.whodp.messages.ReplyMessage;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.Pair;

import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;

/**
 * A presence card: the presence dictionary (prezInfo) of one WhoDP identity and its URL.
 * Changes to prezInfo are told to the card's watchers as "prezInfoChange" with the key.
 */
public abstract class VizCard extends Watchable implements WatcherI, WhoDPEntity {

  protected ReplicatedDict prezInfo = new ReplicatedDict();
  protected URL pInfoURL;
  protected WhoDPService service;
  private Array _groups = new Array();

  /**
   * Without this watch, changes to the initial dictionary would never reach notice and so never
   * reach the card's watchers.
   */
  public VizCard() {
    watch(prezInfo);
  }

  public ReplicatedDict prezInfo() {
    return prezInfo;
  }

  public void setPrezInfo(ReplicatedDict aDict) {
    // The old dictionary is ignored before the swap, so its later changes stop reaching this card.
    ignore(prezInfo);
    prezInfo = aDict;
    watch(prezInfo);
    inform("prezInfo", prezInfo);
  }

  // Presence values

  public String stringFor(String key) {
    return PersonalPresence.stringFor(key, prezInfo);
  }

  public void setStringFor(String key, String value) {
    // Writes go into prezInfo itself; notice below turns its Pair-carrying notices into
    // "prezInfoChange".
    prezInfo.put(key, value);
  }

  public boolean boolFor(String key) {
    return PersonalPresence.boolFor(key, prezInfo);
  }

  public void setBoolFor(String key, boolean value) {
    // Stored as a Boolean object, which boolFor reads back through PersonalPresence.
    prezInfo.put(key, Boolean.valueOf(value));
  }

  public void setIntFor(String key, int value) {
    prezInfo.put(key, new Integer(value));
  }

  public void removePrezKey(String key) {
    prezInfo.remove(key);
  }

  public boolean hasKey(String key) {
    // Any stored value counts, whatever its type.
    return prezInfo.get(key) != null;
  }

  public boolean isOnline() {
    return PersonalPresence.isOnline(this);
  }

  public boolean isAvailable() {
    return PersonalPresence.isAvailable(this);
  }

  /** Never null: local alias, alias, full name, or else the URL. */
  public String getLocalName() {
    String name = stringFor(PersonalPresence.LOCAL_ALIAS);
    if (name == null) name = stringFor(PersonalPresence.ALIAS);
    if (name == null) name = stringFor(PersonalPresence.NAME);
    if (name == null && whodpURL() != null) name = whodpURL().toString();
    // The empty string is the final fallback when there is no URL either, so the result is never
    // null.
    if (name == null) name = "";
    return name;
  }

  public String getFullName() {
    return stringFor(PersonalPresence.NAME);
  }

  // Identity

  public URL whodpURL() {
    return pInfoURL;
  }

  public URL getWhodpURL() {
    return whodpURL();
  }

  public void setWhodpURL(URL url) {
    pInfoURL = url;
  }

  /** "host:port" of the WhoDP URL. */
  public String getHostNPort() {
    URL url = whodpURL();
    if (url == null) return "";
    return (url.getPort() == -1) ? url.getHost() : url.getHost() + ":" + url.getPort();
  }

  /** A compact id without spaces: the URL without its scheme. */
  public String shortID() {
    URL url = whodpURL();
    // Without a URL, the local URI serves as the id.
    if (url == null) return localURI();
    String s = url.toString();
    if (s.startsWith("whodp://")) s = s.substring(8);
    return s;
  }

  /** Puts the host actually seen in place of the host of the "pcp" URL, keeping its port. */
  public void patchPeerCPFrom(String host) {
    String pcp = stringFor(PersonalPresence.PEERCP);
    if (pcp == null || host == null) return;
    int start = pcp.indexOf("://");
    if (start < 0) return;
    start += 3;
    int end = start;
    while (end < pcp.length() && pcp.charAt(end) != ':' && pcp.charAt(end) != '/') end++;
    // No write when the host already matches, so no change notice goes out.
    if (pcp.substring(start, end).equals(host)) return;
    setStringFor(PersonalPresence.PEERCP, pcp.substring(0, start) + host + pcp.substring(end));
  }

  public void patchPeerCPFrom(InetAddress ip) {
    // Uses the textual IP address as the host.
    if (ip != null) patchPeerCPFrom(ip.getHostAddress());
  }

  // Groups

  public Enumeration getGroups() {
    return _groups.elements();
  }

  public void addGroup(PeerGroup group) {
    // A group is added only once.
    if (!_groups.contains(group)) _groups.add(group);
  }

  public void removeGroup(PeerGroup group) {
    _groups.remove(group);
  }

  public void clearGroups() {
    // Walks a copy, so any changes deleteVizCard makes to _groups do not disturb the walk; the
    // clear afterwards empties the list either way.
    for (Enumeration e = ((Array)_groups.clone()).elements(); e.hasMoreElements();) {
      ((PeerGroup)e.nextElement()).deleteVizCard(this);
    }
    _groups.clear();
  }

  // State, supplied by hosted and peer cards

  public abstract Object status();
  public abstract void clearErrors();
  public abstract String errorMessage();
  public abstract boolean isConnected();
  public abstract boolean isConnecting();
  public abstract boolean isErroneous();

  /**
   * Defaults for subclasses that have no denial or retry limit.
   */
  public boolean isDenied() {
    return false;
  }

  public boolean retriesExceeded() {
    return false;
  }

  /** Replies are handled by the messages they answer. */
  public void replyMessage(ReplyMessage message) {}

  // Watching prezInfo

  public void notice(WatchableI source) {}

  public void notice(WatchableI source, String type) {}

  public void notice(WatchableI source, String type, Object data) {
    // Only notices from the current prezInfo that carry a Pair are passed on, and the Pair's first
    // element is the changed key.
    if (source != prezInfo || !(data instanceof Pair)) return;
    inform("prezInfoChange", ((Pair)data).first);
  }

  public void wiseNotice(WatchableI source, String type, Object data) {}

  /**
   * VizCard does not extend Watcher, so it registers itself here.
   */
  public void watch(WatchableI w) {
    w.addWatcher(this);
  }

  public void ignore(WatchableI w) {
    w.removeWatcher(this);
  }

}
