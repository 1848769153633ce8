/*
 * Shows history entries (Phrame objects) in a five-column grid: type icon, direction, peer,
 * date/time and a short message summary. Each row keeps its Phrame as the row's "rowUserObject",
 * which is where getHistory, sortByColumn and the owning view read entries back. addHistory
 * inserts or reuses a row and then calls displayHistory to fill its cells. sortByColumn rebuilds
 * the entry list from the rows, stores the column in the static colType just before sorting, then
 * clears and redraws. didSizeBy spreads a width change evenly over the five columns, and
 * resizeColumn feeds it the gap between the grid width and the column total.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.dinglet.AppShortcut;
import welrovik.util.Debug;
import welrovik.util.Phrame;

import com.objectspace.jgl.Array;
import com.objectspace.jgl.algorithms.Sorting;

import mlsoft.mvt.MlGridView;
import mlsoft.mvt.MlResources;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.Image;

/**
 * Grid on the History tab in the main dialog
 */

public class HistoryGrid extends MlGridView
{
    //~ Constructors --------------------------------------------------------------------------------------------------------------------------------------

    /**
     * HistoryGrid - Create a new History grid in HistoryGridView view
     */
    public HistoryGrid( HistoryGridView view )
    {
        // Fills the owner's area from its origin; _initialize must run before the grid is added to
        // the owner.
        super( 0, 0, view.bounds().width, view.bounds().height );
        _owner = view;
        _initialize();
        _owner.addSubview( this );
        _owner.setAutoResizeSubviews( false );
    }

    //~ Methods -------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Add 'add' empty rows to the grid view at row 'row'
     */
    public void addEmptyRows( int add,
                              int row )
    {
        // The leading 1 is the same value clear passes to deleteRows; 'add' rows are inserted
        // starting at 'row'.
        addRows( 1, row, add );
    }

    /**
     * Check whether the row has no date/time text
     */
    public boolean isEmptyRow( int row )
    {
        // Column 3 is the Date/Time column, so a row counts as empty when that cell is null or "".
        String text = (String)getCellValue( row, 3, "cellString" );
        if( text != null && !text.equals( "" ) )
        {
            return( false );
        }
        return( true );
    }

    /**
     * Get the translated phrame object from row 'row' in the grid
     */
    public Phrame getHistory( int row )
    {
        // A negative row yields null, which the owning view treats as "nothing to view" before
        // parsing a dinglet.
        if( row < 0 )
        {
            return( null );
        }
        return( (Phrame)getRowValue( row, "rowUserObject" ) );
    }

    /**
     * Prepare and add the information required for a incoming/outgoing entry
     */
    public void addHistory( Phrame phrame,
                            int row,
                            String dir )
    {
        boolean incoming = false;
        boolean error = false;

        array.add( phrame );

        // A missing sendError is normalised to "" on the phrame itself, so the later equals checks
        // here and in sortByColumn have a string to test.
        if( phrame.get( "sendError" ) == null )
        {
            phrame.set( "sendError", "" );
        }
        if( ( (String)phrame.get( "sendError" ) ).equals( "e" ) )
        {
            error = true;
        }

        String direction;
        if( ( direction = ( (String)phrame.get( "in" ) ) ) != null && direction.equals( "y" ) )
        {
            incoming = true;
        }
        // A row that already holds a phrame is pushed down by inserting a blank row. A blank row
        // left by _initialize or clear is reused. A row past the end is appended. Example: right
        // after clear with 10 blank rows, adding at row 0 reuses row 0 and no rows are inserted.
        if( getIntValue( "rows" ) > row )
        {
            if( getRowValue( row, "rowUserObject" ) != null )
            {
                addEmptyRows( 1, row );
            }
        }
        else
        {
            addEmptyRows( 1, row );
        }

        displayHistory( phrame, row, incoming, error );
    }

    /**
     * Sort the rows in the grid by the given column number 'col'
     * and refresh the grid
     */
    public void sortByColumn( int row,
                              int col )
    {
        boolean error = false;
        // Only entries still attached to a grid row are redrawn. A deleted row no longer holds its
        // phrame, so it is dropped from the list here.
        Array shown = new Array();
        // Rows whose user object is null hold no entry and are skipped, so the list matches what
        // the grid shows.
        for( int r = 0; r < getIntValue( "rows" ); r++ )
        {
            Object o = getRowValue( r, "rowUserObject" );
            if( o != null )
            {
                shown.add( o );
            }
        }
        array = shown;
        int numOfHistoryItems = array.size();
        // The sort column is stored in the static colType immediately before Sorting.sort runs
        // with a new HistoryComparator.
        colType = col;
        Sorting.sort(array, new HistoryComparator());

        // clear keeps the same row count, and every sorted entry came from one of those rows, so
        // rows 0 to n-1 exist for the redraw.
        clear();
        for( int i = 0; i < numOfHistoryItems; i++ )
        {
            Phrame phrame = (Phrame)array.at( i );

            if( ( (String)phrame.get( "sendError" ) ).equals( "e" ) )
            {
                error = true;
            }
            displayHistory( phrame,
                            i,
                            "y".equals( phrame.get( "in" ) ),
                            error );
            // The error flag is reset after each row so one failed send does not mark the rows
            // after it.
            error = false;
        }
    }

    public void scrollToVisible( int row )
    {
        if( !rowIsVisible( row ) )
        {
            int scrollRow = getIntValue( "scrollRow" );
            int maxRow;

            // Walks forward from the top visible row to find the last visible one. Example: if
            // rows 5 to 12 are visible, maxRow ends at 12.
            for( maxRow = scrollRow; rowIsVisible( maxRow ); maxRow++ )
            {
                ;
            }
            --maxRow;

            // Slides the visible window one row at a time, keeping its size. Example: with window
            // 5 to 12, row 2 moves scrollRow to 2, and row 15 moves it to 8.
            while( row < scrollRow )
            {
                --scrollRow;
                --maxRow;
            }
            while( row > maxRow )
            {
                ++maxRow;
                ++scrollRow;
            }
            MlResources args = new MlResources();
            args.add( "scrollRow", scrollRow );
            this.setValues( args );
        }
    }

    public void selectRow( int row,
                           boolean b )
    {
        super.selectRow( row, b );
        // Selection is followed by scrolling so the selected row is always brought into view.
        scrollToVisible( row );
    }

    public void clear()
    {
        int rows = this.getIntValue( "rows" );
        // Deletes every row and then restores the old count. This leaves that many blank rows,
        // which addHistory reuses and sortByColumn overwrites.
        this.deleteRows( 1, 0, rows );
        MlResources args = new MlResources();
        args.clear();
        args.add( "rows", rows );
        this.setValues( args );
    }

    public synchronized void displayHistory( Phrame phrame,
                                             int row,
                                             boolean isIncoming,
                                             boolean isError )
    {
        MlResources args = new MlResources();

        // Layout stays frozen while the five cells are set and is unfrozen at the end.
        setValue( "layoutFrozen", true );

        // Field 0 of the phrame picks the icon. For any other value _imgGlyph is not reassigned,
        // so the row shows the icon of the previous displayHistory call.
        if( ( (String)phrame.get( 0 ) ).equals( "IM" ) ) // / instant message
        {
            _imgGlyph = _imGlyph;
        }
        else if( ( (String)phrame.get( 0 ) ).equals( "CHAT" ) ) // / chat event
        {
            _imgGlyph = _chatGlyph;
        }
        else if( ( (String)phrame.get( 0 ) ).equals( "FILEXFER" ) ) // / file xfer event
        {
            _imgGlyph = _fileGlyph;
        }
        else if( ( (String)phrame.get( 0 ) ).startsWith( "APP" ) ) // / APP== APPLICATION
        {
            // The icon name comes from the text after "APP" plus one more character. Example:
            // "APP.Notes" passes "Notes" to AppShortcut.
            _imgGlyph = Bitmap.bitmapNamed( new AppShortcut(((String)phrame.get( 0 )).substring("APP".length()+1)).getIconName() );
        }
        else if( ( (String)phrame.get( 0 ) ).equals( "NewPeer" ) )
        {
            _imgGlyph = _newPeerGlyph;
        }

        // An error takes precedence over direction, so a failed send shows "err" whether it was
        // incoming or outgoing.
        String direction = ( isError ) ? "err"
                                           : ( ( isIncoming ) ? "from"
                                                                  : "to" );

        String primaryPeer = (String)phrame.get( "addressee" );
        String dateAndTime = (String)phrame.get( "timestamp" );
        String messageText = _messageSummary( (String)phrame.get( "messageText" ) );

        args.clear();
        args.add( "row", row );
        args.add( "column", 0 );
        args.add( "cellType", 1 );
        args.add( "cellImage", _imgGlyph );
        // The phrame is attached to the row here, together with column 0; getHistory and
        // sortByColumn rely on this.
        args.add( "rowUserObject", phrame );
        this.setValues( args );

        args.clear();
        args.add( "columnType", "CONTENT" );
        args.add( "row", row );
        args.add( "column", 1 );
        args.add( "cellString", direction );
        this.setValues( args );

        args.clear();
        args.add( "columnType", "CONTENT" );
        args.add( "row", row );
        args.add( "column", 2 );
        args.add( "cellString", primaryPeer );
        this.setValues( args );

        args.clear();
        args.add( "columnType", "CONTENT" );
        args.add( "row", row );
        args.add( "column", 3 );
        args.add( "cellString", dateAndTime );
        this.setValues( args );

        args.clear();
        args.add( "columnType", "CONTENT" );
        args.add( "cellAlignment", "ALIGNMENT_LEFT" );
        args.add( "row", row );
        args.add( "column", 4 );
        args.add( "cellString", messageText );
        this.setValues( args );

        setValue( "layoutFrozen", false );
        // The grid re-adds itself to the owner after each row is displayed.
        _owner.addSubview( this );
    }

    public void didSizeBy( int dx,
                           int dy )
    {
        int growBy = 0;
        if( dx == 0 )
        {
            growBy = 0;
        }
        else
        {
            // Integer division spreads the change evenly and drops the remainder. Example: dx 12
            // gives +2 per column, so the total grows by 10.
            growBy = dx / 5;
        }
        if( Debug.on )
        {
            Debug.println( "dx: " + dx + " growBy: " + growBy );
        }
        if( Debug.on )
        {
            Debug.println( "dy: " + dy );
        }
        MlResources args = new MlResources();
        // The totals before and after are computed only for the debug output.
        int totalWidthBefore = 0;
        for( int i = 0; i < 5; i++ )
        {
            Integer colWidth = (Integer)this.getColumnValue( i,
                                                             "columnWidth" );
            totalWidthBefore += colWidth.intValue();
        }
        if( Debug.on )
        {
            Debug.println( "total width (pre)=" + totalWidthBefore );
        }
        for( int i = 0; i < 5; i++ )
        {
            Integer colWidth = (Integer)this.getColumnValue( i,
                                                             "columnWidth" );
            if( Debug.on )
            {
                Debug.println( "Column " + i + " is " + colWidth );
            }
            args.add( "column", i );
            args.add( "columnWidth", colWidth.intValue() + growBy );
            this.setValues( args );
            if( Debug.on )
            {
                Debug.println( "Column " + i + " resized to "
                               + ( colWidth.intValue() + growBy ) );
            }
            args.clear();
        }
        int totalWidthAfter = 0;
        for( int i = 0; i < 5; i++ )
        {
            Integer colWidth = (Integer)this.getColumnValue( i,
                                                             "columnWidth" );
            totalWidthAfter += colWidth.intValue();
        }
        if( Debug.on )
        {
            Debug.println( "total width (post)=" + totalWidthAfter );
        }
        // Marks the grid for redraw before passing the resize on to the superclass.
        this.setDirty( true );
        super.didSizeBy( dx, dy );
    }

    public void resizeColumn( int col )
    {
        int i;
        int growColumn = col;
        int totalColWidth = 0;
        int growColWidth = 0;
        int newColWidth = 0;
        MlResources args = new MlResources();
        // Sums all five column widths and remembers the current width of the column being grown.
        for( i = 0; i < 5; i++ )
        {
            args.add( "columnWidth", this.width() );
            int colWidth = ( (Integer)this.getColumnValue( i, "columnWidth" ) ).intValue();
            totalColWidth += colWidth;
            if( Debug.on )
            {
                Debug.println( "column " + i + " is " + colWidth
                               + " making for a total of " + totalColWidth );
            }
            if( i == growColumn )
            {
                growColWidth = colWidth;
            }
        }
        if( Debug.on )
        {
            Debug.println( "growing column " + growColumn );
        }
        args.add( "column", growColumn );
        if( Debug.on )
        {
            Debug.println( this.width() + " - " + totalColWidth + " = "
                           + ( this.width() - totalColWidth ) );
        }
        if( Debug.on )
        {
            Debug.println( "grow column width: " + growColWidth );
        }
        if( Debug.on )
        {
            Debug.println( "this.width() = " + this.width() );
        }
        args.add( "columnWidth", growColWidth );
        if( Debug.on )
        {
            Debug.println( "new columnWidth "
                           + ( ( (Integer)this.getColumnValue( growColumn,
                                                               "columnWidth" ) ).intValue() ) + 2 );
        }
        this.setValues( args );
        // The gap between the grid width and the column total is spread evenly over all five
        // columns. Example: with the initial widths 51+63+94+184+155 = 547 and a width of 600, dx
        // is 53, so each column grows by 10.
        didSizeBy( this.width() - totalColWidth, 0 );
    }

    // //////////////////////////////////////////////////////////////////
    // /////////////////////////// PRIVATE //////////////////////////////
    // //////////////////////////////////////////////////////////////////
    private void _initialize()
    {
        _fileGlyph = Bitmap.bitmapNamed( DingPrefs.fileImage() );
        _chatGlyph = Bitmap.bitmapNamed( DingPrefs.chatImage() );
        _imGlyph = Bitmap.bitmapNamed( DingPrefs.imImage() );
        _newPeerGlyph = Bitmap.bitmapNamed( DingPrefs.watcherImage() );
        _appGlyph = Bitmap.bitmapNamed( DingPrefs.appImage() );

        MlResources args = new MlResources();
        // Layout is frozen while the scrollbars, selection, columns, headings and initial 10 rows
        // are configured.
        this.setValue( "layoutFrozen", true );

        args.add( "hsbDisplayPolicy", "DISPLAY_AS_NEEDED" );
        args.add( "vsbDisplayPolicy", "DISPLAY_ALWAYS" );
        args.add( "selectionPolicy", "SELECT_BROWSE_ROW" );
        args.add( "allowColumnResize", true );
        args.add( "allowRowResize", false );
        args.add( "highlightColor", Color.yellow );
        args.add( "background", Color.white );
        args.add( "headingRows", 1 );
        args.add( "columns", 5 );
        args.add( "simpleWidths", "51p 63p 94p 184p 155p" );
        args.add( "simpleHeadings", "Type|Direction|Peer|Date/Time|Message" );
        args.add( "rows", 10 );

        this.setValues( args );
        args.clear();
        // Cell defaults make every cell read-only and borderless; column 0 is then switched to
        // image cells for the type icon.
        args.add( "cellDefaults", true );
        args.add( "cellEditable", false );
        args.add( "cellBottomBorderType", 0 );
        args.add( "cellTopBorderType", 0 );
        args.add( "cellLeftBorderType", 0 );
        args.add( "cellRightBorderType", 0 );
        this.setValues( args );
        args.clear();
        args.add( "column", 0 );
        args.add( "cellType", "IMAGE_CELL" );
        this.setValues( args );
        this.setValue( "layoutFrozen", false );
    }

    /**
     * Returns at most 25 characters of the newest message part. Null gives "".
     */
    private String _messageSummary( String messageText )
    {
        String snippet = null;
        if( null == messageText )
        {
            return "";
        }
        String marker = "</reply><br>";
        // Keeps only the text after the last reply marker, trying "</reply><br>" first and then
        // "</reply>". If the marker ends the text, the whole message is used. Example:
        // "<reply>old</reply><br>new<br>x" gives "new".
        int posn = messageText.lastIndexOf( marker );
        if( posn < 0 )
        {
            marker = "</reply>";
            posn = messageText.lastIndexOf( marker );
        }
        if( posn >= 0 )
        {
            posn += marker.length();
            if( posn < messageText.length() )
            {
                snippet = messageText.substring( posn );
            }
        }
        if( null == snippet )
        {
            snippet = new String( messageText );
        }
        // A leading HTML tag is removed only when more text follows it.
        if( ( snippet.startsWith( "<HTML>" )
            || snippet.startsWith( "<html>" ) )
            && snippet.length() > "<HTML>".length() )
        {
            snippet = snippet.substring( "<HTML>".length() );
        }
        // Only the first line is kept, cutting at the first "<br>"; for example, "Hi<br>there"
        // gives "Hi".
        int cutoff = snippet.indexOf( "<br>" );
        if( cutoff >= 0 )
        {
            snippet = snippet.substring( 0, cutoff );
        }
        if( snippet.length() > 25 )
        {
            snippet = snippet.substring( 0, 25 );
        }
        return snippet;
    }

    //~ Static Fields/Initializers ------------------------------------------------------------------------------------------------------------------
    public static int colType;

    //~ Instance Fields -----------------------------------------------------------------------------------------------------------------------------
    private Array array = new Array();
    String sortColumn;
    private HistoryGridView _owner;
    private Image _fileGlyph;
    private Image _chatGlyph;
    private Image _imGlyph;
    private Image _newPeerGlyph;
    private Image _imgGlyph;
    private Image _appGlyph;
}
