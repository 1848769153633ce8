/*
 * Composer for sending a file as a FileXferDinglet. constructContent lays out three rows
 * (addressee, size and keep selector; filename field and choose button; message area) and the
 * Send, Clear and Cancel buttons. A filename comes either from typing then Enter, handled by
 * doEnterFilename, or from the file chooser through doChooseFile and fileChosen; each path checks
 * the file on disk and shows its size in KB. On send, validateDingletData requires a non-empty
 * name that is an existing regular file of nonzero length, and setDingletData copies the message
 * and filename into the dinglet. postShow fills the addressee from nodes when it holds exactly one
 * card.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.DingletHarness;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.dinglet.FileXferDinglet;
import welrovik.ding.ui2.widgets.DingButton;
import welrovik.ding.ui2.widgets.DingTextField;
import welrovik.ding.ui2.widgets.EtchedLabel;
import welrovik.ding.ui2.widgets.WhoDPSafeFileChooser;
import welrovik.util.PlatformUtils;

import java.awt.Image;
import java.io.File;

import netscape.application.Bitmap;
import netscape.application.Button;
import netscape.application.ExternalWindow;
import netscape.application.FileChooser;
import netscape.application.Font;
import netscape.application.TextField;
import netscape.application.View;

public class FileComposer extends FileHandler
{
    public static final String CHOOSE_CMD = "Choose";
    public static final String ENTER_CMD = "Enter";

    /**
     * Created by constructContent, which runs during superclass construction.
     */
    DingTextField filenameField;
    DingTextField fileSizeField;

    /**
     * Created on first use in doChooseFile and reused afterwards.
     */
    WhoDPSafeFileChooser fileChooser;

    /**
     * The chosen file's bare name, without its directory, set by fileChosen.
     */
    String myFilename;

    public FileComposer() {}

    public FileComposer(FileXferDinglet dinglet)
    {
        super(dinglet);
    }

    public FileComposer(DingletHarness dh, FileXferDinglet dinglet)
    {
	super(dh, dinglet);
    }


    public void postShow()
    {
	// Only a single selected card fills the addressee; any other count leaves it as it is.
	if (nodes != null && nodes.size() == 1) {
	    setWho( ((PeerVizCard)nodes.elementAt(0)).getLocalName() );
	}

	initViews();

        filenameField.setFocusedView();
    }

    // ACCESSOR methods

    public String filename()
    {
        return filenameField.stringValue().trim();
    }

    public void setFilename(String f)
    {
        filenameField.setStringValue(f);
    }

    public String fileSizeString()
    {
        return fileSizeField.stringValue();
    }

    public void setFileSizeString(String fsize)
    {
        String fs;
	// Rounds a nonzero file below one unit up to show "1KB"; e.g. 500 bytes / 1024 = 0.49,
	// truncated to "0", becomes "1KB".
	if (fsize.equals("0")) fs = "1";
	else fs = fsize;
        fileSizeField.setStringValue(fs + "KB");
    }

    protected boolean validateDingletData()
    {
        // An empty name gets its own message here, because _checkFile returns 0 for it without any
        // alert.
        if ( filename().length() == 0 )
        {
            Alert.error( "Please enter a valid file name." );
            return false;
        }

        // An existing regular file of zero length also returns 0 here and is rejected with no
        // alert.
        long filesize = _checkFile();
        if ( filesize <= 0 )
            return false;

        return true;
    }

    protected void setDingletData()
    {
	if (dinglet != null) {
            // The dinglet must be a FileXferDinglet or this cast throws.
            FileXferDinglet fxd = (FileXferDinglet)dinglet;

            fxd.setMessageText(message());
            fxd.setFilename(filename());
	}
    }

    protected String getTitle() {
        return "Send File...";
    }

    protected Bitmap getIcon() {
        return Bitmap.bitmapNamed( DingPrefs.fileImage() );
    }

    protected boolean defaultKeepState() {
	return DingPrefs.outboxKeepFiles();
    }

    protected Bitmap keeperImage() {
	return Bitmap.bitmapNamed( DingPrefs.outboxImage() );
    }


    protected void   constructContent()
    {
        // Rows are built between startComponents and endComponents, and each newComponentRow
        // begins the next row.
        startComponents();

        addToField();			// from EventComposer
        addPad( 20 );

        _addSizeField();
        addPad( 20 );
        addKeepSelector();              // from EventDialog
	newComponentRow();

        // Indents the filename row.
        addPad( 25 );
        _addFilenameField();
        _addChooseButton();
	newComponentRow();

	addMessageArea();	// from EventDialog
	endComponents();

	addButton( SEND_CMD );	// from EventComposer
	addButton( CLEAR_CMD );	// from EventComposer
        addButton( "Cancel" );
    }


    private void _addFilenameField()
    {
        EtchedLabel filenameLabel = new EtchedLabel();
        filenameLabel.setFont( Font.fontNamed( filenameLabel.font().name(),
                                               Font.BOLD, 14 ) );
        filenameLabel.setStringValue( "Filename:" );

        filenameField = new DingTextField(0,0,200,20);
        // Pressing Enter in the field sends ENTER_CMD to performCommand here.
        filenameField.setTarget( this );
        filenameField.setCommand( ENTER_CMD );
        filenameField.setHorizResizeInstruction( View.WIDTH_CAN_CHANGE );

        addComponent( filenameLabel );
        addComponent( filenameField );
    }

    private void _addChooseButton()
    {
        Button chooseButton = DingButton.createPushButton(0,0,40,20);
        chooseButton.setImage( Bitmap.bitmapNamed("style/rightarrow.gif"));
        chooseButton.setTarget( this );
        chooseButton.setCommand( CHOOSE_CMD );
        chooseButton.sizeToMinSize();
        // Lets the left margin grow on resize so the button stays at the right edge.
        chooseButton.setHorizResizeInstruction( View.LEFT_MARGIN_CAN_CHANGE );

        addComponent( chooseButton );
    }


    private void _addSizeField()
    {
        fileSizeField = new DingTextField(0,0,50,16);
        fileSizeField.setStringValue( "" );
        fileSizeField.setTransparent( true );
        fileSizeField.setEditable( false );
        fileSizeField.setSelectable( false );

        EtchedLabel sizeLabel = new EtchedLabel("Size:");
        sizeLabel.setFont( Font.fontNamed(sizeLabel.font().name(),Font.BOLD,14));

        addComponent( sizeLabel );
        addComponent( fileSizeField );
    }


    // Public interface

    public void performCommand(String cmdStr, Object arg)
    {
        if ( CHOOSE_CMD.equals(cmdStr) )
        {
            doChooseFile();
        } else if ( ENTER_CMD.equals(cmdStr) )
        {
            doEnterFilename();
        } else
            super.performCommand( cmdStr, arg );
    }

    public void doChooseFile()
    {
        if ( fileChooser == null )
            fileChooser =
                new WhoDPSafeFileChooser( rootView(),
                                          "Choose a file to send",
                                          FileChooser.LOAD_TYPE );

        // Outside Win32, start in the user's home directory.
        if ( !PlatformUtils.isWin32() )
            fileChooser.setDirectory( System.getProperty("user.home") );

        fileChooser.showModally();
        // A null file means the chooser was dismissed with no choice, and nothing changes.
        if ( fileChooser.file() != null )
            fileChosen( fileChooser.directory(), fileChooser.file());
    }

    public void doEnterFilename()
    {
        long filesize = _checkFile();
        // Typed names are sized in thousands of bytes; e.g. 2,500,000 bytes shows as "2500KB", and
        // a failed check clears the field.
        if ( filesize != 0 )
            setFileSizeString((new Integer((int)(filesize/1000.f))).toString());
        else
            fileSizeField.setStringValue( "" );
    }

    public void fileChosen( String dlgDir,
                            String filename)
    {
        // A choice is ignored once the dialog is no longer visible.
        if ( isVisible() )
        {
            // Directory and name are joined as given, with no separator added.
            String  pathname = dlgDir + filename;

            long filesize = _checkFile(pathname);
            // On a failed check the earlier filename and size stay in place.
            if ( filesize != 0 )
            {
                // Chosen files are sized in units of 1024 bytes; e.g. 3,000,000 bytes becomes
                // 2929, shown as "2929KB".
                setFileSizeString
                    ((new Integer((int)(filesize/1024.f))).toString());
                setFilename( pathname );
                myFilename = filename;
            }
        }
    }

    /**
     * Alerts and returns 0 for a missing path or one that is not a regular file; otherwise returns
     * the length, which is 0 for an empty file with no alert.
     */
    private long _checkFile(String pathname)
    {
        File file = new File(pathname);
        if (!file.exists())
        {
            Alert.error("File " + pathname + " not found.");
            return 0;
        } else if ( !file.isFile() )
        {
            Alert.error("File " + pathname + " cannot be transferred.");
            return 0;
        }

        return (file.length());
    }

    private long _checkFile()
    {
        // Same checks as the path version, on the trimmed field text; an empty field returns 0
        // with no alert.
        if ( filename().length() == 0 )
            return 0;

        File file = new File(filename());
        if (!file.exists())
        {
            Alert.error("File " + filename() + " not found.");
            return 0;
        } else if ( !file.isFile() )
        {
            Alert.error("File " + filename() + " cannot be transferred.");
            return 0;
        }

        return (file.length());
    }

    public void setFileSize(String fs)
    {
    }

    public void setIconImage(Image image)
    {
    }

    public void setMessageText(String msgtxt)
    {
        // Both setters fill the fields inherited from EventDialog.
        setMessage(msgtxt);
    }

    public void setWho(String w)
    {
	setAddressee(w);
    }
}
