/*
 * A display element that draws a region of a fetched image. Its size, position, source offset,
 * alpha and image location are popped from the player stack when it is prepared. The content is
 * requested at that point, released when it is unprepared, and drawn on each display pass while it
 * is held.
 */
package dalvavan.player;

import com.dalvavan.player.component.PaintContext;

final class ImageElement extends DisplayElement {
    //--- attributes ---------------------------------------------------------
    private RemoteObject _res;
    private short xAlpha, _srcx, _srcy, sourceWidth, sourceHeight;
    //--- initialization -----------------------------------------------------
    protected void prepareArgs(
	Player elementIterator, Player player,
	Application containingApp, byte scopeType, short argMask,
	EventElement eventList,
	short x, short y
    ) {
	// Each flag set in argMask takes exactly one value off the stack, so the pop order here is
	// fixed: reordering these lines would give values to the wrong fields. The source size
	// defaults to Short.MAX_VALUE and alpha defaults to 255.
	sourceHeight = (short)((0 != (argMask & IMAGE_SOURCE_HEIGHT)) ? player.popInt() : Short.MAX_VALUE);
	sourceWidth = (short)((0 != (argMask & IMAGE_SOURCE_WIDTH)) ? player.popInt() : Short.MAX_VALUE);
	xAlpha = (short)((0 != (argMask & IMAGE_X_ALPHA)) ? player.popInt() : 255);
	// The cast to short truncates the popped int, so 70000 becomes 70000 - 65536 = 4464.
	short height = (short)((0 != (argMask & IMAGE_HEIGHT)) ? player.popInt() : 0);
	short width = (short)((0 != (argMask & IMAGE_WIDTH)) ? player.popInt() : 0);
	setWidthHeight(width, height);
	// The popped offset is added to the incoming position, so an element at x 10 with an X
	// argument of 5 is placed at 15.
	y += (short)(0 != (argMask & IMAGE_Y) ? player.popInt() : 0);
	x += (short)(0 != (argMask & IMAGE_X) ? player.popInt() : 0);
	setXY(x, y);
	_srcy = (short)((0 != (argMask & IMAGE_SRC_Y)) ? player.popInt() : 0);
	_srcx = (short)((0 != (argMask & IMAGE_SRC_X)) ? player.popInt() : 0);
	if (0 != (argMask & IMAGE_URL)) {
	    char[] pop_url = player.popString();
	    // Content is requested only for a non-empty location and a positive width and height. In
	    // every other case _res stays null, and display draws nothing of its own.
	    if (pop_url != null && pop_url.length > 0 && getWidth() > 0 && getHeight() > 0) {
                // A relative location is resolved against the owning application's URL before the
                // request is made.
                char[] url = Player.parseURL(containingApp.getURL(), pop_url);
                 _res = player.prepareContent(url, null, true);
            }
	}
    }
    
    protected void unprepareArgs(Player player, byte scope) {
	if (null != _res) {
	    // Nulling _res after release means a later display or a second unprepare has nothing to
	    // act on.
	    player.unprepareContent(_res, this); _res = null;
	}
    }
    //--- display ------------------------------------------------------------
    
    protected int display(
	Player elementIterator, Player player, byte scope,
	PaintContext paintContext
    ) {
	if (null != _res) {
	    int x = getX();
	    int y = getY();
	    int w = getWidth();
	    int h = getHeight();
	    paintContext.image(
		_res, _srcx, _srcy, sourceWidth, sourceHeight, 
		x, y, w, h, xAlpha, true
	    );
	}
	return super.display(elementIterator, player, scope, paintContext);
    }
}
