package welrovik.ding.ui2;

import welrovik.ding.client.DingletHarness;
import welrovik.ding.dinglet.FileXferDinglet;

/**
 * Common base of the file-transfer composer: it keeps the harness that opened it and fills the
 * file fields from the dinglet.
 */
abstract public class FileHandler extends EventComposer
{
    protected DingletHarness harness;

    public FileHandler()
    {
    }

    public FileHandler( FileXferDinglet dinglet )
    {
        super( dinglet );
    }

    public FileHandler( DingletHarness harness, FileXferDinglet dinglet )
    {
        super( dinglet );
        this.harness = harness;
    }

    /**
     * Shows the dinglet's file name, if it has one (for example when opened from history).
     */
    public void initViews()
    {
        String name = (dinglet != null) ? ((FileXferDinglet)dinglet).getFilename() : null;
        if ( name != null )
            setFilename( name );
    }

    abstract public void setFilename( String filename );
}
