package dalvavan.player;

import com.dalvavan.player.component.PaintContext;

import java.util.Vector;

/**
 * A rectangle element with optional fill/border colours that can clip its children's drawing,
 * repainting and hit-testing to its own bounds.
 */
final class BoxElement extends DisplayElement {
    //--- attributes ---------------------------------------------------------
    private int _fg, _bg;
    boolean _clipped;
    //--- initialization -----------------------------------------------------
    protected void prepareArgs(
	Player elementIterator, Player player,
	Application containingApp, byte scopeType, short argMask,
	EventElement eventList,
	short x, short y
    ) {
	// Optional arguments are popped in reverse of their mask bits (0x40 down to 0x01), so each pop
	// must stay in this order to match what was pushed.
	_clipped = (0 != (argMask & BOX_CLIP)) ? player.popBoolean() : false;
	// An absent background defaults to 0xFFFFFFFF and an absent foreground to 0xFF000000.
	_bg = (0 != (argMask & BOX_BG)) ? player.popInt() : COLOR_WHITE ;
	_fg = (0 != (argMask & BOX_FG)) ? player.popInt() : COLOR_BLACK ;
	short height = (short)((0 != (argMask & BOX_HEIGHT)) ? player.popInt() : 0);
	short width = (short)((0 != (argMask & BOX_WIDTH)) ? player.popInt() : 0);
	setWidthHeight(width, height);
	// The popped offsets are added to the position passed in, so x=10 with an offset of 5 places
	// the box at 15.
	y += (short)(0 != (argMask & BOX_Y) ? player.popInt() : 0);
	x += (short)(0 != (argMask & BOX_X) ? player.popInt() : 0);
	// A background whose top half is 0x00FA and with the subview bit set carries a view ID in the low 16
	// bits of the foreground value; both view IDs are then set to that same value.
	if((_bg & 0xFFFF0000) == 0x00FA0000 && 0 != (_bg & VIEW_SUBVIEW)){
	    parentViewID = _fg & 0xFFFF;
	}
	if((_bg & 0xFFFF0000) == 0x00FA0000 && 0 != (_bg & VIEW_SUBVIEW)){
	    thisViewID = _fg & 0xFFFF;
	}
	setXY(x, y);
    }
    protected void unprepareArgs(Player player, byte scope) {
        // If this box owns the current scroll view, the shared scroll view state is reset before
        // the base class releases the element.
        if(thisViewID != 0 && thisViewID == dalvavan.player.android.ViewMgr.currentScrollViewID){
            dalvavan.player.android.ViewMgr.currentScrollViewID = 0;
            dalvavan.player.android.ViewMgr.currentScrollView = null;
        }
	super.unprepareArgs(player, scope);
    }
    
    //--- dynamic behavior ---------------------------------------------------
    protected int show(
	Player elementIterator, Player player, byte scope, short x, short y,
	int cxs, int cys, int cxe, int cye
    ) {
        // The platform view is set up before clipping and before children are shown, so the
        // children can find it during super.show.
        dalvavan.player.android.ViewMgr.PrepareBoxView(this, player, getWidth(), getHeight(), _fg, _bg, _clipped);
	// Narrows the caller's clip rectangle to this box in absolute coordinates; the result can be
	// empty (start past end) when they do not overlap.
	if (_clipped) {
	    int x1 = x + getX();
	    int y1 = y + getY();
	    int x2 = x1 + getWidth();
	    int y2 = y1 + getHeight();
	    if (cxs < x1) cxs = x1;
	    if (cys < y1) cys = y1;
	    if (cxe > x2) cxe = x2;
	    if (cye > y2) cye = y2;
	}
	int retval = super.show(
	    elementIterator, player, scope, x, y, cxs, cys, cxe, cye
	);
	// After children are shown, the view is placed at the box's absolute position with its width
	// and height; a box that continues a view leaves the view where its first box put it.
	if(thisView != null && !isSubView){
	    int x1 = x + getX();
	    int y1 = y + getY();
	    thisView.setLayoutParams(new android.widget.AbsoluteLayout.LayoutParams(getWidth(), getHeight(), x1, y1));
	}
	return retval;
    }
    
    protected int hide(
	Player elementIterator, Player player, byte scope, short x, short y,
	int cxs, int cys, int cxe, int cye
    ) {
	// Unlike show, the parent offset x and y is not added: show already made getX and getY
	// absolute, and they stay so until super.hide turns them back.
	if (_clipped) {
	    int x1 = getX();
	    int y1 = getY();
	    int x2 = x1 + getWidth();
	    int y2 = y1 + getHeight();
	    if (cxs < x1) cxs = x1;
	    if (cxe > x2) cxe = x2;
	    if (cys < y1) cys = y1;
	    if (cye > y2) cye = y2;
	}
	return super.hide(
            elementIterator, player, scope, x, y, cxs, cys, cxe, cye
	);
    }
    
    protected int display(
	Player elementIterator, Player player, byte scope,
	PaintContext paintContext
    ) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn when the size is zero or negative, or when the box fills the whole
        // visible player view and has no view of its own.
        if (w <= 0 || h <= 0) {
        } else if (dalvavan.player.android.ViewMgr.viewVisible && thisView == null && w == dalvavan.player.android.PlayerApp.playerViewWidth && h == dalvavan.player.android.PlayerApp.playerViewHeight) {
        } else {
            paintContext.rectangle(x, y, w, h, _fg, _bg);
        }
	int result;
	if (_clipped) {
	    // The paint context is cast to the generic PlayerApp to save and restore the clip, so
	    // clipping requires that implementation.
	    dalvavan.player.generic.PlayerApp app = (dalvavan.player.generic.PlayerApp)paintContext;
	    Object oldClip = app.getClip(paintContext);
            paintContext.reduceClip(x, y, w, h);
	    result = super.display(elementIterator, player, scope, paintContext);
	    // The old clip is restored after the children paint so siblings are not limited to this
	    // box.
	    app.setClip(paintContext, oldClip);
	} else{
	    result = super.display(elementIterator, player, scope, paintContext);
	}
	return result;
    }
    
    protected int getMouseHitCandidates(
	Player elementIterator, Player player, Application containingApp,
	byte scope, EventElement eventList, int[] mouseCoordinates,
	Vector candidates_out, Vector eventElements_out,
	Vector containingApps_out
    ) {
	if (_clipped) {
	    // Clipped boxes pass on hit testing only when the point lies inside; the right and bottom
	    // edges are excluded, so a 10-wide box at x=0 accepts dx 0 to 9.
	    int dx = mouseCoordinates[0] - getX();
	    int dy = mouseCoordinates[1] - getY();
	    if (0 <= dx && dx < getWidth() && 0 <= dy && dy < getHeight()) {
                return super.getMouseHitCandidates(
                    elementIterator, player, containingApp,
                    scope, eventList, mouseCoordinates,
                    candidates_out, eventElements_out, containingApps_out
                );
	    }
            // A point outside a clipped box reaches none of its children.
            return 0;
	}
	return super.getMouseHitCandidates(
	    elementIterator, player, containingApp, scope, eventList,
	    mouseCoordinates, candidates_out,
	    eventElements_out, containingApps_out
	);
    }
    
    
}
