package welrovik.ding.ui2;

import welrovik.ding.client.Accessodex;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.ui2.widgets.TreeView;

import netscape.application.Bitmap;
import netscape.application.Image;

/**
 * Node for a remembered peer, annotated with whether that peer is allowed
 * or denied access.
 */
public class
RememberedPeerNode
extends PeerNode
{ public static final String ALLOWED_ANNOTATION_IMAGE = "style/green-check.gif";
  public static final String WATCHING_ANNOTATION_IMAGE = "style/hilite-green-check.gif";
  public static final String DENIED_ANNOTATION_IMAGE = "style/red-bar.gif";

  public static final Object NODE_TYPE = "REMEMBERED_PEER_NODE";

  public static final String ACCESS_COMMAND = "toggleAccess";
  public static final String FORGET_COMMAND = "forget";

  /**
   * One menu instance is shared by every remembered-peer node. Each request relabels it and
   * retargets it, so its commands go to whichever node asked for it last.
   */
  private static PopupMenu _AnnotationMenu;
  private static PopupMenuItem _allowDisallowItem;

  /**
   * Create a node with the specified VizCard as the model.
   * @param tree TreeView that this node will later be a member of.
   * @param remoteCard Model
   */
  public
  RememberedPeerNode(TreeView tree, PeerVizCard remoteCard)
  { this(tree);
    setPeerCard(remoteCard);
  }

  /**
   * Create a new node with no model.
   * @param tree TreeView to create this node such that later adoption by
   * this tree will be possible.
   */
  public
  RememberedPeerNode(TreeView tree)
  { super(tree);
  }

  /**
   * Allowed peers show a green check, and a highlighted check while they subscribe to the owner.
   * Denied peers show a red bar.
   */
  public Image
  getAnnotationImage()
  { if(getPeerCard().boolFor("access"))
    { if(isWatching())
        return Bitmap.bitmapNamed(WATCHING_ANNOTATION_IMAGE);
      else
        return Bitmap.bitmapNamed(ALLOWED_ANNOTATION_IMAGE);
    }
    else
      return Bitmap.bitmapNamed(DENIED_ANNOTATION_IMAGE);
  }

  /**
   * Return the shared annotation menu (allow/deny toggle and forget),
   * updated for this node and targeted at it.
   * @see PopupMenu
   */
  public PopupMenu
  getAnnotationMenu()
  { if(_AnnotationMenu != null)
    { _updateAnnotationMenu();
      return _AnnotationMenu;
    }

    _AnnotationMenu = new PopupMenu();
    // The label and icon start out null. _updateAnnotationMenu fills them in below, before the
    // menu is first returned.
    _allowDisallowItem = new PopupMenuItem(_AnnotationMenu, null,
                                           null, ACCESS_COMMAND);

    new PopupMenuItem(_AnnotationMenu, DynamicBitmap.bitmapNamed("trash.gif"),
                      "Forget", FORGET_COMMAND);    

    _updateAnnotationMenu();
    return _AnnotationMenu;
  }

  /**
   * The toggle offers the opposite of the current access. An allowed peer shows "Deny" with the
   * red-bar icon, a denied one "Allow" with the check.
   */
  private void
  _updateAnnotationMenu()
  { if(getPeerCard().boolFor("access"))
    { _allowDisallowItem.setLabel("Deny");
      _allowDisallowItem.setIcon(DynamicBitmap
                                 .bitmapNamed(DENIED_ANNOTATION_IMAGE));
    }
    else
    { _allowDisallowItem.setLabel("Allow");
      _allowDisallowItem.setIcon(DynamicBitmap
                                 .bitmapNamed(ALLOWED_ANNOTATION_IMAGE));
    }
    // The menu is shared, so it has to be retargeted on every request. Otherwise its commands
    // would reach the node that built it.
    _AnnotationMenu.setTarget(this);
  }

  public boolean
  isWatching()
  { if(parent == null)
      return false;
    // The parent must be a WatcherGroupNode. Any other parent type fails this cast with a
    // ClassCastException.
    Accessodex watcherGroup = ((WatcherGroupNode)parent).getWatcherGroup();
    if(watcherGroup == null)
      return false;
    return watcherGroup.subscribesToOwner(getPeerCard());
  }

  public boolean
  isVisible()
  { return true;
  }

  /**
   * After confirmation, forget the access prefs for this peer, unless
   * the peer is currently watching.
   */
  public void
  doForget()
  { if(isWatching())
    { Alert.notify("Cannot erase access prefs for "
                   + "currently watching peer.");
      return;
    }

    // The peer can start watching while the confirmation dialog is open. Watching is therefore
    // checked again before anything is forgotten.
    if(Alert.confirm("Forget access prefs for " + getText() + "?"))
    { if(isWatching())
      { Alert.notify("Cannot erase access prefs for "
                     + "currently watching peer.");
        return;
      }
      ((WatcherGroupNode)parent).getWatcherGroup()
        .forget(getPeerCard());
    }
  }

  protected void
  _considerSynthesizingNotificationDinglet()
  { // No notification dinglet for remembered peers.
  }

  public void
  performCommand(String action, Object left)
  { if(action == ACCESS_COMMAND)
    { doAccessToggle();
      return;
    }
    if(action == FORGET_COMMAND)
    { doForget();
      return;
    }
    super.performCommand(action, left);
  }

  /**
   * Deny access to this peer if it is allowed, otherwise allow it.
   */
  public void
  doAccessToggle()
  { if(getPeerCard().boolFor("access"))
    { Accessodex myWatcherGroup = ((WatcherGroupNode)parent)
        .getWatcherGroup();
      myWatcherGroup.deny(getPeerCard());
    }
    else
    { Accessodex myWatcherGroup = ((WatcherGroupNode)parent)
        .getWatcherGroup();
      myWatcherGroup.allow(getPeerCard());
    }
  }
}
