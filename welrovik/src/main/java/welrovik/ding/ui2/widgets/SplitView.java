package welrovik.ding.ui2.widgets;

import welrovik.util.Debug;

import com.objectspace.jgl.Array;

import java.util.Enumeration;

import netscape.application.ContainerView;
import netscape.application.Rect;
import netscape.application.Size;
import netscape.application.View;

public class SplitView extends ContainerView {
    public static final int
        HORIZ = 0, /**< The panes split horizontally (i.e. left and right). */
        VERT  = 1; /**< The panes split vertically (i.e. top and bottom). */

    /**
     * List of views controlled by this split view.
     * These are the actual views that will be shown.
     * There aren't any asserts here to keep the controlled views to the 
     * subviews, and the subviews to the controlled ones.  Must be careful!
     */
    private Array _controlledSubviews = new Array();

    /** List of SplitViewHandles */
    private Array _splitHandles = new Array();

    private int _orientation = VERT;
    private int _handleThickness = 5;

    public SplitView(int x, int y, int w, int h, int orientation) {
	super(x, y, w, h);
	_orientation = orientation;
	setLayoutManager(new SplitViewLayout());
    }

    /**
     * Lays out the controlled subviews and the handles between them along the split direction.
     */
    public void layoutSubviews() {
        // Set some dimensions.
        int thisW = width();
        int thisH = height();
        Size thisMinSize = minSize();

        // This is what we're given to draw it in...
        Rect vacantRect = interiorRect();
        int horizontalDecoration = thisW - vacantRect.width;
        int verticalDecoration = thisH - vacantRect.height;
        int minInteriorH = thisMinSize.height - verticalDecoration;
        int minInteriorW = thisMinSize.width - horizontalDecoration;

        // Never lay out in less than the minimum interior size.
        if (vacantRect.width < minInteriorW)
            vacantRect.width = minInteriorW;
        if (vacantRect.height < minInteriorH)
            vacantRect.height = minInteriorH;
	SplitViewLayoutInfo svli;

	int extraVsize, extraHsize;

	// Set up the layout drawing tools...
	Array slis = new Array();
	Enumeration si = _controlledSubviews.elements();
	while (si.hasMoreElements()) {
	    View sv = (View) si.nextElement();
	    Size ms = sv.minSize();
	    // Views that may grow along the split direction get the extra space first.
	    boolean sb = _orientation == HORIZ
		? sv.horizResizeInstruction() == 2
		: sv.vertResizeInstruction() == 16;
            slis.add(new SplitViewLayoutInfo(sv.width(), sv.height(), ms.width, ms.height, sb));
	}

	if (_orientation == HORIZ) {
	    int totalHis = 0;
	    int totalResizable = 0;

	    Enumeration sli0 = slis.elements();
	    while (sli0.hasMoreElements()) {
		svli = (SplitViewLayoutInfo) sli0.nextElement();
		totalHis += svli.w;
		if (svli.resizable)
		    totalResizable++;
	    }
	    int totalFixed = slis.size() - totalResizable;
	    int totalHs = vacantRect.width - totalHis;

	    // Account for handles
	    Enumeration sVHi = _splitHandles.elements();
	    while (sVHi.hasMoreElements()) {
		SplitViewHandle svh = (SplitViewHandle) sVHi.nextElement();
		totalHs -= svh.bounds.width;
	    }

	    // Here we start off by making sure they all meet at least their
	    // minimum sizes.
	    Enumeration sli1 = slis.elements();
	    while (sli1.hasMoreElements()) {
		svli = (SplitViewLayoutInfo) sli1.nextElement();
		if (svli.w < svli.minW) {
		    extraHsize = svli.minW - svli.w;
		    totalHs -= extraHsize;
		    svli.w = svli.minW;
		}
	    }

            // So here we distribute the remaining space amongst the resizable
	    // views, shrinking none below its minimum size; then we do the
	    // same with the non-resizable ones.
	    while (totalHs != 0 && totalResizable != 0) {
		if (totalHs < 0) {
		    // Shrink
		    totalResizable = _shrinkable(slis, true, true);
		    if (totalResizable == 0)
			break;
		    int extraPerView = (totalHs - totalResizable + 1) / totalResizable;
		    Enumeration sl1 = slis.elements();
		    while (sl1.hasMoreElements()) {
			svli = (SplitViewLayoutInfo) sl1.nextElement();
			if (extraPerView < totalHs)
			    extraPerView = totalHs;
			if (svli.resizable) {
			    if (svli.w == svli.minW) {
				continue;
			    }
			    extraHsize = extraPerView;

			    if (svli.w + extraHsize <= svli.minW) {
				extraHsize = svli.minW - svli.w;
				totalResizable--;
			    }
			    svli.w += extraHsize;
			    totalHs -= extraHsize;
			}
		    }
		} else {
		    // Grow
		    int extraPerView = (totalHs + totalResizable -1) / totalResizable;
		    Enumeration sl1 = slis.elements();
		    while (totalHs > 0 && sl1.hasMoreElements()) {
			svli = (SplitViewLayoutInfo) sl1.nextElement();
			if (extraPerView > totalHs)
			    extraPerView = totalHs;
			if (svli.resizable) {
			    extraHsize = extraPerView;
			    svli.w += extraHsize;
			    totalHs -= extraHsize;
			}
		    }
		}
	    }

	    // Now do the same for the non-resizable.
	    while (totalHs != 0 && totalFixed != 0) {
		if (totalHs < 0) {
		    totalFixed = _shrinkable(slis, false, true);
		    if (totalFixed == 0)
			break;
		    int extraPerView = (totalHs - totalFixed + 1) / totalFixed;
		    Enumeration sl2 = slis.elements(); 
		    while (sl2.hasMoreElements()) {
			svli = (SplitViewLayoutInfo) sl2.nextElement();
			if (extraPerView < totalHs)
			    extraPerView = totalHs;
			if (!svli.resizable) {
			    if (svli.w == svli.minW){
				continue;
			    }
			    extraHsize = extraPerView;
			    if (svli.w + extraHsize <= svli.minW) {
				extraHsize = svli.minW - svli.w;
				totalFixed--;
			    }
			    svli.w += extraHsize;
			    totalHs -= extraHsize;
			}
		    }
		} else {
		    int extraPerView = (totalHs + totalFixed -1) / totalFixed;
		    Enumeration sl2 = slis.elements(); 
		    while (totalHs > 0 && sl2.hasMoreElements()) {
			svli = (SplitViewLayoutInfo) sl2.nextElement();
			if (extraPerView > totalHs)
			    extraPerView = totalHs;
			if (!svli.resizable) {
			    extraHsize = extraPerView;
			    svli.w += extraHsize;
			    totalHs -= extraHsize;
			}
		    }
		}
	    }
	    Enumeration finalRun1 = _controlledSubviews.elements();
	    Enumeration finalRun2 = slis.elements();
	    Enumeration finalRun3 = _splitHandles.elements();
	    int offsetX = vacantRect.x;
	    while (finalRun2.hasMoreElements()) {
		View sv = (View) finalRun1.nextElement();
		svli = (SplitViewLayoutInfo) finalRun2.nextElement();
		sv.setBounds(offsetX, vacantRect.y, svli.w, vacantRect.height);
		offsetX += svli.w;
		if (finalRun3.hasMoreElements()) {
		    SplitViewHandle svh = (SplitViewHandle) finalRun3.nextElement();
		    svh.setBounds(offsetX, vacantRect.y, svh.bounds.width, vacantRect.height);
		    offsetX += svh.bounds.width;
		}
	    }
	    return;
	} else {
	    int totalVis = 0;
	    int totalResizable = 0;

	    Enumeration sli0 = slis.elements();
	    while (sli0.hasMoreElements()) {
		svli = (SplitViewLayoutInfo) sli0.nextElement();
		totalVis += svli.h;
		if (svli.resizable)
		    totalResizable++;
	    }
	    int totalFixed = slis.size() - totalResizable;
	    int totalVs = vacantRect.height - totalVis;

	    // Account for handles
	    Enumeration sVHi = _splitHandles.elements();
	    while (sVHi.hasMoreElements()) {
		SplitViewHandle svh = (SplitViewHandle) sVHi.nextElement();
		totalVs -= svh.bounds.height;
	    }
            
	    // Here we start off by making sure they all meet at least their
	    // minimum sizes.
	    Enumeration sli1 = slis.elements();
	    while (sli1.hasMoreElements()) {
		svli = (SplitViewLayoutInfo) sli1.nextElement();
		if (svli.h < svli.minH) {
		    extraVsize = svli.minH - svli.h;
		    totalVs -= extraVsize;
		    svli.h = svli.minH;
		}
	    }

            // So here we distribute the remaining space amongst the resizable
	    // views, shrinking none below its minimum size; then we do the
	    // same with the non-resizable ones.
	    while (totalVs != 0 && totalResizable != 0) {
		if (totalVs < 0) {
		    // Shrink
		    totalResizable = _shrinkable(slis, true, false);
		    if (totalResizable == 0)
			break;
		    int extraPerView = (totalVs - totalResizable + 1) / totalResizable;
		    Enumeration sl1 = slis.elements();
		    while (sl1.hasMoreElements()) {
			svli = (SplitViewLayoutInfo) sl1.nextElement();
			if (extraPerView < totalVs)
			    extraPerView = totalVs;
			if (svli.resizable) {
			    if (svli.h == svli.minH) {
				continue;
			    }
			    extraVsize = extraPerView;

			    if (svli.h + extraVsize <= svli.minH) {
				extraVsize = svli.minH - svli.h;
				totalResizable--;
			    }
			    svli.h += extraVsize;
			    totalVs -= extraVsize;
			}
		    }
		} else {
		    // Grow
		    int extraPerView = (totalVs + totalResizable -1) / totalResizable;
		    Enumeration sl1 = slis.elements();
		    while (totalVs > 0 && sl1.hasMoreElements()) {
			svli = (SplitViewLayoutInfo) sl1.nextElement();
			if (extraPerView > totalVs)
			    extraPerView = totalVs;
			if (svli.resizable) {
			    extraVsize = extraPerView;
			    svli.h += extraVsize;
			    totalVs -= extraVsize;
			}
		    }
		}
	    }
	    
	    // Now do the same for the non-resizable.
	    while (totalVs != 0 && totalFixed != 0) {
		if (totalVs < 0) {
		    totalFixed = _shrinkable(slis, false, false);
		    if (totalFixed == 0)
			break;
		    int extraPerView = (totalVs - totalFixed + 1) / totalFixed;
		    Enumeration sl2 = slis.elements(); 
		    while (sl2.hasMoreElements()) {
			svli = (SplitViewLayoutInfo) sl2.nextElement();
			if (extraPerView < totalVs)
			    extraPerView = totalVs;
			if (!svli.resizable) {
			    if (svli.h == svli.minH){
				continue;
			    }
			    extraVsize = extraPerView;
			    if (svli.h + extraVsize <= svli.minH) {
				extraVsize = svli.minH - svli.h;
				totalFixed--;
			    }
			    svli.h += extraVsize;
			    totalVs -= extraVsize;
			}
		    }
		} else {
		    int extraPerView = (totalVs + totalFixed -1) / totalFixed;
		    Enumeration sl2 = slis.elements(); 
		    while (totalVs > 0 && sl2.hasMoreElements()) {
			svli = (SplitViewLayoutInfo) sl2.nextElement();
			if (extraPerView > totalVs)
			    extraPerView = totalVs;
			if (!svli.resizable) {
			    extraVsize = extraPerView;
			    svli.h += extraVsize;
			    totalVs -= extraVsize;
			}
		    }
		}
	    }
	    Enumeration finalRun1 = _controlledSubviews.elements();
	    Enumeration finalRun2 = slis.elements();
	    Enumeration finalRun3 = _splitHandles.elements();
	    int offsetY = vacantRect.y;
	    while (finalRun2.hasMoreElements()) {
		View sv = (View) finalRun1.nextElement();
		svli = (SplitViewLayoutInfo) finalRun2.nextElement();
		sv.setBounds(vacantRect.x, offsetY, vacantRect.width, svli.h);
		offsetY += svli.h;
		if (finalRun3.hasMoreElements()) {
		    SplitViewHandle svh = (SplitViewHandle) finalRun3.nextElement();
		    svh.setBounds(vacantRect.x, offsetY, vacantRect.width, svh.bounds.height);
		    offsetY += svh.bounds.height;
		}
	    }
	    return;
	}
    }

    /**
     * Notifies the handles of what views they're between.
     */
    /** Counts the resizable (or the non-resizable) views that can still shrink, across or down. */
    private static int _shrinkable(Array slis, boolean resizable, boolean across) {
	int count = 0;
	Enumeration slc = slis.elements();
	while (slc.hasMoreElements()) {
	    SplitViewLayoutInfo svli = (SplitViewLayoutInfo) slc.nextElement();
	    if (svli.resizable == resizable && (across ? svli.w > svli.minW : svli.h > svli.minH))
		count++;
	}
	return count;
    }

    private void _fixHandles() {
	int numHandles = _splitHandles.size();
	for (int i = 0; i < numHandles; i++) {
	    SplitViewHandle svh = (SplitViewHandle) _splitHandles.at(i);
	    View preceding = (View) _controlledSubviews.at(i);
	    View trailing = (View) _controlledSubviews.at(i + 1);
	    svh.setLesserView(preceding);
	    svh.setGreaterView(trailing);
	}
    }

    /**
     * Adds a new subview to the end of the list of controlled subviews.
     * This automatically makes a SplitViewHandle (if there are at least two controlled subviews
     * at the end of this function) and sets up the handles to go between the controlled
     * subviews.
     * The resize instructions of the subviews decide which of them get extra space first
     * when the split view lays them out.
     * @param newSubv The new controlled subview to add to the end of the
     *                controlled subview list.  Duplicate views (including ones
     *                that are handles) will be ignored.  Views cannot be added if they
     *                are already in use by the control!
     */
    public synchronized void addControlledSubview(View newSubv) {
	if (_splitHandles.contains(newSubv)) {
	    if (Debug.on) {
		Debug.debugln("###SplitView.addControlledSubview(): "
			      + "Tried to add a controlled splitview that's already in use.");
	    }
	    return;
	}
	if (_controlledSubviews.contains(newSubv)) {
	    if (Debug.on) {
		Debug.debugln("###SplitView.addControlledSubview(): "
			      + "Tried to add a controlled subview that already exists.");
	    }
	    return;
	}
	_controlledSubviews.add(newSubv);
	if (_controlledSubviews.size() > 1) {
	    // The handle's orientation runs across the split direction.
	    SplitViewHandle smh = new SplitViewHandle((_orientation == VERT ? 0 : 1));
	    _splitHandles.add(smh);
	    addSubview(smh);
	    _fixHandles();
	}
	addSubview(newSubv);
	if (isInViewHierarchy())
	    layoutSubviews();
    }

    public void removeSplitSubview(View removableControlledSubview) {
	if (_controlledSubviews.contains(removableControlledSubview)) {
	    removeSubview(removableControlledSubview);
	} else {
	    if (Debug.on) {
		Debug.debugln("###SplitView.removeSplitSubview(): "
			      + "Tried to remove a controlled view that wasn't controlled.");
	    }
	}
    }

    /**
     * Removes the given subview; a controlled subview also takes the last handle with it.
     */
    protected synchronized void removeSubview(View removableControlledSubview) {
	if (_controlledSubviews.contains(removableControlledSubview)) {
	    _controlledSubviews.remove(removableControlledSubview);

	    if (_splitHandles.size() > 0) {
		View smh = (View) _splitHandles.back();
		_splitHandles.remove(smh);
		super.removeSubview(smh);
		// Make sure they're hooked up right.
		_fixHandles();
	    }
	}
	super.removeSubview(removableControlledSubview);

	if (isInViewHierarchy())
	    layoutSubviews();
    }

    /**
     * Determines the minimum size by summing the sizes of the subviews.
     */
    public Size minSize() {
	Rect vr = interiorRect();
	Enumeration sv;
	View currentSv;
	int minh = width() - vr.width;
	int minv = height() - vr.height;
	
	sv = _controlledSubviews.elements();
	while (sv.hasMoreElements()) {
	    currentSv = (View) sv.nextElement();
	    if (_orientation == VERT) {
		if (currentSv.minSize().width > minh)
		    minh = currentSv.minSize().width;
		minv += _splitHandles.contains(currentSv)
		    ? currentSv.height() : currentSv.minSize().height;
	    } else {
		if (currentSv.minSize().height > minv)
		    minv = currentSv.minSize().height;
		minh += currentSv.minSize().width;
	    }
	}
	sv = _splitHandles.elements();
	while (sv.hasMoreElements()) {
	    currentSv = (View) sv.nextElement();
	    if (_orientation == VERT) {
		if (currentSv.minSize().width > minh)
		    minh = currentSv.minSize().width;
		minv += currentSv.height();
	    } else {
		if (currentSv.minSize().height > minv)
		    minv = currentSv.minSize().height;
		minh += currentSv.width();
	    }
	}
	    
	return new Size(minh, minv);
    }
}
