package welrovik.ding.whodp;

import welrovik.ding.whodp.entities.GuestedVizCard;

/**
 * Observer of a WhoDPService: its start and the relinquishing of its guests.
 */
public interface WhoDPServiceWatcher {

  public void serviceStart();
  public void relinquishStart(GuestedVizCard guest);
  public void relinquishEndRequest(GuestedVizCard guest);
  public void relinquishEndError(GuestedVizCard guest);
  public void relinquishEndRepossess(GuestedVizCard guest);

}
