package welrovik.ding.ui2;

import welrovik.ding.client.Dinglet;
import welrovik.ding.client.HistoryStore;
import welrovik.ding.client.Main;
import welrovik.util.Phrame;

import java.util.Enumeration;
import java.util.Vector;

import mlsoft.mvt.MlGridCommand;
import mlsoft.mvt.MlGridView;
import mlsoft.mvt.MlView;

import netscape.application.Application;
import netscape.application.Target;
import netscape.application.View;

/**
 * History tab view in the main dialog
 */

public class HistoryGridView extends MlGridView implements Target
{
    //~ Constructors --------------------------------------------------------------------------------------------------------------------------------------

    /**
     * HistoryGridView - Create a new History view
     */
    public HistoryGridView( Enumeration historyItems,
                            int x,
                            int y,
                            int width,
                            int height )
    {
        super( x, y, width, height );
        _width = width;

        // Building the HistoryGrid also adds it as a subview of this view.
        _init( false );
        // Sets _countHistoryItems to -1, meaning no rows are in use yet.
        clearHistoryGrid();

        ( (MlView)_grid ).setTargetAndCommand( this, "deselectRow", DESELECT_COMMAND);
        ( (MlView)_grid ).setTargetAndCommand( this, "selectRow", CLICK_COMMAND );
        ( (MlView)_grid ).setTargetAndCommand( this, "activate", DCLICK_COMMAND );
        ( (MlView)this ).setTargetAndCommand( this, "deleteRows", REMOVE_COMMAND );
        ( (MlView)this ).setTargetAndCommand( this, "activate", VIEW_COMMAND);
        ( (MlView)_grid ).setTargetAndCommand( this, "resizeColumn", "resizeColumn" );
        ( (MlView)_grid ).setTargetAndCommand( this, "selectCell", SORT_BY_COLUMN );
        _grid.setHorizResizeInstruction( View.WIDTH_CAN_CHANGE );
        _grid.setVertResizeInstruction( View.HEIGHT_CAN_CHANGE );
        _grid.setAutoResizeSubviews( true );

        if( historyItems != null )
        {
            while( historyItems.hasMoreElements() )
            {
                // Pre-increment, so the first item goes to row 0. _countHistoryItems is always the
                // index of the last filled row.
                _countHistoryItems++;
                _grid.addHistory( ( new HistoryGridViewItem( (Phrame)historyItems.nextElement() ).getHistoryItem() ),
                                  _countHistoryItems,
                                  "in" );
            }
        }

        // Still -1 means the enumeration was null or empty, so placeholder text is shown.
        if( _countHistoryItems == -1 )
        {
            _grid.setStrings( 0, "NO" );
            _grid.setStrings( 1, "HISTORY" );
        }
    }

    //~ Methods -------------------------------------------------------------------------------------------------------------------------------------

    /**
     * The command handling method. Take the info apropriate to the action and make the call
     */
    public void performCommand( String command,
                                Object arg )
    {
        int row;
        int column;

        // If the command is either view history i.e. 'view' or
        // the user has double clicked an item row on the grid
        // i.e. 'activate' then open the respective phrame object by
        // calling doHistoryItem method
        if( command.equals( VIEW_COMMAND ) || command.equals( DCLICK_COMMAND ) )
        {
            // No selection gives a negative row, so getHistory returns null and _doHistoryItem
            // shows the error alert.
            row = ( (MlGridView)( _grid ) ).getSelectedRow();
            _doHistoryItem( _grid.getHistory( row ) );
            return;
        }
        // if a title is clicked then sort the grid items
        if( command.equals( SORT_BY_COLUMN ) )
        {
            MlGridCommand gridCommand = (MlGridCommand)arg;
            // Only a click on the heading row sorts. Other rows match none of the branches below,
            // so the click does nothing.
            if( gridCommand.row == 0 )
            {
                row = gridCommand.row;
                column = gridCommand.column;
                _grid.sortByColumn( row, column );
                return;
            }
        }
        // Handle the commands apropriate to the grid view here
        if( command.equals( DESELECT_COMMAND ) ) // deselect a history item
        {
            row = ( (MlGridView)_grid ).getSelectedRow();
            ( (MlGridView)_grid ).deselectRow( row, true );
        }
        else if( command.equals( CLICK_COMMAND ) ) // select a history item
        {
            row = ( (MlGridView)_grid ).getSelectedRow();
            _grid.selectRow( row, true );
            _grid.setFocusedView();
        }
        else if( command.equals( REMOVE_COMMAND ) ) // delete a history item
        {
            row = ( (MlGridView)_grid ).getSelectedRow();
            // Read the phrame before deleteRows removes the row that holds it.
            _delHistoryItem( _grid.getHistory( row ) );
            ( (MlGridView)_grid ).deleteRows( 1, row, 1 );
            boolean lastItemDelete = false;
            // Compare before the count is decremented, while _countHistoryItems still indexes the
            // last row.
            if( row == _countHistoryItems )
            {
                lastItemDelete = true;
            }

            _countHistoryItems--;
            if( _countHistoryItems >= 0 ) // one or more items in history grid
            {
                if( _countHistoryItems == 0 ) // only the first element is left
                {
                    _grid.selectRow( 0, true ); // select the first row
                }
                else if( lastItemDelete ) // have deleted the last item
                {
                    _grid.selectRow( row - 1, true ); // select one row upward
                    ( (MlGridView)_grid ).setFocus( row - 1, 0 );
                }
                else
                // have deleted an item neither the first nor last one
                {
                    _grid.selectRow( row, true ); // select the next row
                }
            }
        }
        else if( command.equals( "resizeColumn" ) )
        {
            MlGridCommand cmd = (MlGridCommand)arg;
            // Dragging a column edge resizes the column to its right, clamped to the last column
            // (4). Column 1 gives 2, and column 4 stays 4.
            int col = Math.min( cmd.column + 1, 5 - 1 );
            _grid.resizeColumn( col );
        }
    }

    /**
     * Initialize new HistoryGrid
     */
    private void _init( boolean dontEncode )
    {
        _grid = new HistoryGrid( this );
    }

    /**
     * Clear and reset the informations of the grid.
     */
    public void clearHistoryGrid()
    {
        if( _grid != null )
        {
            _grid.clear();
            _countHistoryItems = -1;
        }
    }

    /**
     * Return the number of elements added to the grid
     */
    public int countHistoryItems()
    {
        return( _countHistoryItems );
    }

    /**
     * Make appropriate call to Dinglet class, either to open an Incoming dinglet or
     * to Compose an Outgoing dinglet
     */
    private void _doHistoryItem( Phrame historyItem )
    {
        Dinglet dinglet;

        if( null == historyItem // no item or bogus item or whatnot
            || null
            == ( dinglet = Dinglet.newDingletFromPhrame( historyItem ) ) )
        {
            Alert.error( "No selected history item to view, or the selected item could not be parsed." );
            return;
        }
        if( dinglet.isIncoming() )
        {
            dinglet.openFrom( dinglet );
        }
        else
        {
            Vector peerCards = new Vector();
            peerCards.addElement( dinglet.primaryPeerCard() );
            dinglet.compose( _mainInstance, peerCards );
        }
    }

    /**
     * Delete the item from the history store
     */
    private void _delHistoryItem( Phrame historyItem )
    {
        if( null != historyItem )
        {
            // The entry is removed from the history file that belongs to its primaryPeer.
            HistoryStore.getHistoryFile( (String)historyItem.get( "primaryPeer" ) ).remove( historyItem );
        }
    }

    //~ Static Fields/Initializers ------------------------------------------------------------------------------------------------------------------

    public static final String NO_HISTORY = "No history to display";
    /**
     * These values must match the command names registered in the constructor.
     */
    public static final String CLICK_COMMAND = "selectRow";
    public static final String DCLICK_COMMAND = "activate";
    public static final String VIEW_COMMAND = "view";
    public static final String REMOVE_COMMAND = "deleteRows";
    public static final String DESELECT_COMMAND = "deselectRow";
    public static final String SORT_BY_COLUMN = "sortByColumn";
    private static final int NO_SELECTION = -1;
    /**
     * This runs when the class loads, so the Application must already exist at that point.
     */
    private static Main _mainInstance = ((Main)Application.application());

    //~ Instance Fields -----------------------------------------------------------------------------------------------------------------------------

    private long _lastActivation;
    private HistoryGrid _grid; // A grid object
    private int _countHistoryItems = -1;// Count the number of items added in
    // the grid
    private int _width; // width of grid
}
