/*
 * Keeps groups by name for one WhoDP service, creating groups on demand and unlinking a group's
 * cards when the group is deleted.
 */
package welrovik.ding.whodp.entities;

import welrovik.ding.whodp.WhoDPService;

import com.objectspace.jgl.HashMap;

import java.util.Enumeration;

public class PeerGroupManager {

    private WhoDPService _whoDPService;
    private HashMap _groups;


  public PeerGroupManager(WhoDPService whoDPService) {
    super();
     _whoDPService = whoDPService;
    _groups = new HashMap();
  }

  /**
   * Returns the existing group of that name when there is one, so repeated calls yield the same
   * group.
   */
  public PeerGroup createPeerGroup(String name) {
     PeerGroup newGrp = getGroup(name);
     if (newGrp == null) {
       newGrp = new PeerGroup(name, this);
      addGroup(newGrp);
      }
    return  newGrp;
  }

  public WhoDPService getWhoDPService() {
    return _whoDPService;
  }

  public PeerGroup getGroup(String name) {
    return (PeerGroup) _groups.get(name);
  }

  public java.util.Enumeration getGroups() {
    return _groups.elements();
  }

  /**
   * A group with the same name replaces the earlier entry.
   */
  public boolean addGroup(PeerGroup group) {
    if (group == null) {
      return false;
    }
    _groups.put(group.getName(), group);
    return true;
  }

  /**
   * Clears the group's cards before removing it, even if the group was never registered. Returns
   * true only if a group was mapped under its name.
   */
  public boolean deleteGroup(PeerGroup group) {
    if (group == null) {
      return false;
    }
    group.clearVizCards();
    if (_groups.remove(group.getName()) != null) {
      return true;
    }
    return false;
  }
}
