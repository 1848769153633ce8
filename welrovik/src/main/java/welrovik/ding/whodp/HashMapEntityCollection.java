/*
 * Keeps entities in two hash maps at once, one keyed by local URI and one by local ID, so either
 * can be used for lookup; add and remove update both maps together so they stay in step.
 */
package welrovik.ding.whodp;

import welrovik.ding.whodp.entities.WhoDPEntity;

import com.objectspace.jgl.HashMap;

import java.util.Enumeration;

public class HashMapEntityCollection extends WhoDPEntityCollection {
  
  public HashMapEntityCollection() {}  
  
  HashMap entitiesByURI = new HashMap();
  HashMap entitiesByLocalID = new HashMap();
  
  public int size() { return entitiesByURI.size(); }

  public HashMapEntityCollection(EntityManager owner) {
    super(owner);
  }
  
  public void add(WhoDPEntity entity) {
    // An entity arriving without a local ID gets one from getNextAvailableLocalID before it is
    // indexed, since the ID map needs a key.
    if (entity.localID()==null) entity.setLocalID(getNextAvailableLocalID());
    entitiesByURI.add(entity.localURI(), entity);
    entitiesByLocalID.add(entity.localID(), entity);
  }
  
  public WhoDPEntity get(String addr) {
    return (WhoDPEntity)entitiesByURI.get(addr);
  }
  
  public WhoDPEntity get(Integer id) {
    return (WhoDPEntity)entitiesByLocalID.get(id);
  }
  
  public WhoDPEntity remove(WhoDPEntity entity) {
    entitiesByURI.remove(entity.localURI());
    return (WhoDPEntity)entitiesByLocalID.remove(entity.localID());
  }
  
  public Enumeration entities() {
    return entitiesByURI.elements();
  }
  
  public int getEntityCount() {
    return entitiesByURI.size();
  }
  
}
