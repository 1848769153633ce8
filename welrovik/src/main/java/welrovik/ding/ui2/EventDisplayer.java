package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;

import netscape.application.Bitmap;

/**
 * Base dialog for incoming events: the counterpart of EventComposer. It shows the sender in a
 * From field and keeps copies in the inbox.
 */
abstract public class EventDisplayer extends EventDialog
{
    public EventDisplayer()
    {
    }

    public EventDisplayer(Dinglet dinglet)
    {
        super( dinglet );
    }

    public void addFromField()
    {
        addAddressee("From:");
    }

    protected Bitmap keeperImage()
    {
        return Bitmap.bitmapNamed( DingPrefs.inboxImage() );
    }

    protected boolean isIncoming()
    {
        return true;
    }
}
