package welrovik.ding.whodp.entities;

import welrovik.ding.whodp.messages.WhoDPData;

/**
   Interface to HostedVizCard's optional features having to do with the guest
   being relinquished to another host.
 */
public interface GuestPublishable extends Publishable{

    /**
       Marker object for a relinquished guest.
     */ 
  public static final Object RELINQUISHED = new Object();

    /**
       Emits a dump of the WhoDP info and preferences for a guest.
    */
    public WhoDPData whodpDumpForRelinquish();
    
    /**
       Reports if the guest is currently relinquished.
    */
    public boolean isRelinquished();
    public String relinquishURLString();

}
