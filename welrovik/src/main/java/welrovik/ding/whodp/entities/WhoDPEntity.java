package welrovik.ding.whodp.entities;

import welrovik.ding.util.ReplicatedDict;
import welrovik.ding.whodp.EntityManager;
import welrovik.ding.whodp.WhoDPMessageHandler;
import welrovik.ding.whodp.sessions.Session;

/**
 * Anything that can be the subject of a WhoDP session: a published card or a subscribed-to one.
 */
public interface WhoDPEntity extends WhoDPMessageHandler {

  public Integer localID();
  public void setLocalID(Integer id);
  public String localURI();
  public String shortID();
  public void sessionConcluded(Session session);
  public void communicationDeath(Session session);
  public void setEntityManager(EntityManager manager);
  public void acceptStateDict(ReplicatedDict dict);

}
