package welrovik.ding.ui2;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.ui2.widgets.TreeNode;
import welrovik.ding.ui2.widgets.TreeView;

import netscape.application.Bitmap;
import netscape.application.Color;
import netscape.application.DragSession;
import netscape.application.Font;
import netscape.application.Image;

/**
 * TreeNode to represent a switchboard administrative entity.
 */
public class SwitchboardNode
extends PeerNode
{ public static final Object NODE_TYPE = "SWITCHBOARD_NODE";

  /**
   * Create a node with the specified VizCard as the model.
   * @param tree TreeView that this node will later be a member of.
   * @param peerCard Model
   */
  public
  SwitchboardNode(TreeView tree, PeerVizCard peerCard)
  { this(tree);
    setPeerCard(peerCard);
  }

  /**
   * Create a new node with no model.
   * @param tree TreeView to create this node such that later adoption by
   * this tree will be possible.
   */
  public
  SwitchboardNode(TreeView tree)
  { super(tree);
  }

  /**
   * Stores the card directly as the model instead of going through PeerNode's setPeerCard.
   */
  public void
  setPeerCard(PeerVizCard peerCard)
  { setModel(peerCard);
  }

  /**
   * The largest sibling position any node can report.
   */
  public int getSiblingPosition()
  { return Integer.MAX_VALUE;
  }

  /**
   * Switchboard nodes have no context menu.
   */
  protected PopupMenu getNodeMenu()
  { return null;
  }

  /**
   * Icon fallback order: the data icon, then the unconnected data icon, then the switchboard
   * bitmap named in the preferences.
   */
  public Image getImage()
  { Image iconImage = getDataIcon();
    if(iconImage != null)
      return iconImage;
    else
    { iconImage = getUnconnectedDataIcon();
      if(iconImage != null)
        return iconImage;
    }
    return Bitmap.bitmapNamed(DingPrefs.switchboardImage());
  }

  public Color getColor()
  { return Color.black;
  }

  public Font getFont()
  { return Font.fontNamed(DingPrefs.onlineFont());
  }

  public Object nodeType()
  { return NODE_TYPE;
  }

  public boolean isVisible()
  { return true;
  }

  /**
   * Opening the node only shows a ding when one needs attention. Otherwise it does nothing.
   */
  public void open(int prevState, int newState)
  { if(needsAttention())
      doDisplayDing();
  }

  public String getTip()
  { String tip = getPeerCard().stringFor("cn");
    // A missing or empty "cn" falls back to a fixed label.
    if((tip == null) || (tip.length() == 0))
      tip = "Switchboard Administrative User";
    return tip;
  }

    /**
     * Switchboard nodes can't be dragged and never accept drops.
     */
    public boolean canDrag()
    { return false;
    }

    public boolean canDrop(TreeNode node)
    { return false;
    }

    public boolean dragDropped(DragSession session)
    { return false;
    }
}
