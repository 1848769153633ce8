package welrovik.ding.dinglet;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The helper a FileXferDinglet forwards to: the control or data side of a transfer, as client or
 * as server.
 */
interface FileXferComponent
{
	public void takeOverStreams(InputStream in, OutputStream out);

	public void weDidCancel();

	public void theyDidCancel();
}
