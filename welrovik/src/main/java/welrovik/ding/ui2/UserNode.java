package welrovik.ding.ui2;

import welrovik.ding.client.Main;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;
import welrovik.ding.whodp.entities.HostedVizCard;

import netscape.application.Application;
import netscape.application.Font;

/**
 * Node to represent a local user.
 */
public class
UserNode
extends VizCardNode
{ public static final Object NODE_TYPE = "USER_NODE";

  public static final String DEFAULT_TEXT = "<user>";

  /**
   * Shared by all user nodes. It is built once, with the image names of whichever node first asks
   * for a menu.
   */
  public static PopupMenu Menu;
  public static final String AVAILABLE_COMMAND = "Available",
                             UNAVAILABLE_COMMAND = "Unavailable",
                             OFFLINE_COMMAND = "Offline",
                             INFO_COMMAND = "Info";

  public String userOnImageName()
  { return "local-user.gif";
  }

  public String userBusyImageName()
  { return "local-user-barricaded.gif";
  }

  /**
   * Create UserNode that models specified user card.
   * @param tree TreeView.
   * @param userCard Local user card.
   */
  public
  UserNode(TreeView tree, HostedVizCard userCard)
  { this(tree);
    setUserCard(userCard);
  }

  /**
   * Create UserNode with no model.
   * @param tree TreeView.
   */
  public
  UserNode(TreeView tree)
  { super(tree);
  }

  /**
   * Return the model.
   */
  public HostedVizCard
  getUserCard()
  { return((HostedVizCard) getModel());
  }

  /**
   * Set the model.
   */
  public void
  setUserCard(HostedVizCard userCard)
  { setModel(userCard);
  }

  /**
   * Return true iff status is confirmed:
   * OFFLINE.
   */
  public boolean
  isVerifiablyOffline()
  { if(getUserCard().status() != HostedVizCard.NOT_ASSUMED)
      return false;
    // Reached only for NOT_ASSUMED. A status that is neither NOT_ASSUMED nor ASSUMED makes both
    // this method and isOnline return false.
    return true;
  }

  /**
   * Return true if user appears to be online.
   */
  public boolean
  isOnline()
  { if(getUserCard().status() != HostedVizCard.ASSUMED)
      return false;
    return true;
  }

  /**
   * Return the doing() attribute of the associated VizCard,
   * if the VizCard has no such attribute, this function will
   * return null.
   * @see VizCard#hasDoing
   */
  public String
  getTip()
  { if(hasDoing())
      return doing();
    return null;
  }

  /**
   * Return the identifying text that will be displayed
   * in the UI for this node.  Based on the getCard().getLocalName(),
   * unless there is no LocalName in the card, in which case
   * it defaults to DEFAULT_TEXT.
   */
  public String
  getText()
  { String normalName = getCard().getLocalName();
    // A null or empty local name shows DEFAULT_TEXT instead.
    if((normalName == null) || normalName.length() == 0)
      normalName = DEFAULT_TEXT;
    return normalName;
  }

  /**
   * Get font.
   */
  public Font
  getFont()
  { Font localFont = super.getFont();
    // Returns a new Font with the same name, style and size, not the superclass's instance.
    return(new Font(localFont.name(), localFont.style(),
                    localFont.size()));
  }

  /**
   * Display an Info dialog if the user is connected.
   */
  public void
  open(int prevState, int newState)
  { if(getUserCard().isConnected())
      doInfo();
  }

  protected PopupMenu
  getNodeMenu()
  { if(Menu == null)
    { Menu = new PopupMenu();
      new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed(userOnImageName()),
                        "Available", AVAILABLE_COMMAND);
      new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed(userBusyImageName()),
                        "Unavailable", UNAVAILABLE_COMMAND);
      new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed(userOffImageName()),
                        "Offline", OFFLINE_COMMAND);
      new PopupMenuSeparator(Menu);
      new PopupMenuItem(Menu, DynamicBitmap.bitmapNamed("i-info.gif"),
                        "Info", INFO_COMMAND);
      // The menu is laid out once, after all its items have been added.
      Menu.layout();
    }
    // The menu is shared, so Info is re-enabled or disabled on every request from the current
    // connection state. The other items are always enabled.
    boolean connected = getUserCard().isConnected();
    PopupMenuItem selector = Menu.itemNamed(INFO_COMMAND);
    if(selector != null)
      selector.setEnabled(connected);
    return Menu;
  }

  public Object
  nodeType()
  { return NODE_TYPE;
  }

  public void
  performCommand(String cmdString, Object left)
  { if(cmdString.equals(AVAILABLE_COMMAND))
    { doBecomeAvailable();
      return;
    }
    if(cmdString.equals(UNAVAILABLE_COMMAND))
    { doBecomeUnavailable();
      return;
    }
    if(cmdString.equals(OFFLINE_COMMAND))
    { doBecomeOffline();
      return;
    }
    if(cmdString.equals(INFO_COMMAND))
    { doInfo();
      return;
    }
    super.performCommand(cmdString, left);
  }

  /**
   * Set user available online status.
   */
  public void
  doBecomeAvailable()
  { Main app = ((Main) Application.application());
    // A monitor must have been constructed before this runs, or the call returns null and the use
    // below fails.
    UserActivityMonitor monitor = UserActivityMonitor.defaultUserActivityMonitor();
    app.userBeAvailable();
    // Once the revert state is OFFLINE, choosing Available leaves it OFFLINE. Only a non-offline
    // revert state is replaced.
    if(!monitor.getRevertState().equals(UserActivityMonitor.OFFLINE))
      monitor.setRevertState(UserActivityMonitor.AVAILABLE);
    // Connects only after the availability has been set.
    app.userConnect();
  }

  /**
   * Set user busy online status.
   */
  public void
  doBecomeUnavailable()
  { Main app = ((Main) Application.application());
    UserActivityMonitor monitor = UserActivityMonitor.defaultUserActivityMonitor();
    app.userBeBusy();
    // As in doBecomeAvailable, an OFFLINE revert state is kept rather than replaced with BUSY.
    if(!monitor.getRevertState().equals(UserActivityMonitor.OFFLINE))
      monitor.setRevertState(UserActivityMonitor.BUSY);
    app.userConnect();
  }

  /**
   * Set user offline status.
   */
  public void
  doBecomeOffline()
  { ((Main) Application.application()).userDisconnect();
  }
}
