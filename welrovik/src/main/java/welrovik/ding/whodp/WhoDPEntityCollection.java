package welrovik.ding.whodp;

import welrovik.ding.whodp.entities.WhoDPEntity;

import java.util.Enumeration;

/**
 * The entities a service publishes, by local URI and by local ID. Local IDs go on the wire as
 * entity IDs, so one is never handed out twice.
 */
public abstract class WhoDPEntityCollection {

  public EntityManager owner;
  private int nextLocalID = 1;

  public WhoDPEntityCollection() {}

  public WhoDPEntityCollection(EntityManager owner) {
    this.owner = owner;
  }

  public synchronized Integer getNextAvailableLocalID() {
    return new Integer(nextLocalID++);
  }

  public abstract void add(WhoDPEntity entity);
  public abstract WhoDPEntity get(String uri);
  public abstract WhoDPEntity get(Integer id);
  public abstract WhoDPEntity remove(WhoDPEntity entity);
  public abstract Enumeration entities();
  public abstract int size();
  public abstract int getEntityCount();

}
