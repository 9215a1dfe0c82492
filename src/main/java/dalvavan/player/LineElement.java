/*
 * Draws a polyline or polygon from vertex offsets popped from the player. prepareArgs stores each
 * vertex as the parent position plus its offset and sets the element's box to the vertices'
 * bounding box. show shifts every vertex by the show offset and hide shifts it back, so show and
 * hide must be called in pairs with the same x and y. display draws the arrays as they stand.
 */
package dalvavan.player;

import com.dalvavan.player.component.PaintContext;

final class LineElement extends DisplayElement {
  private int   _bg;
  private int   _fg;
  private int[] _xpts;
  private int[] _ypts;
  
  protected void prepareArgs(Player displayList, Player player, Application app, byte type, short flags, EventElement events, short x, short y) {
    _bg = (flags & POLYGON_BG) != 0 ? player.popInt() : COLOR_TRANS;
    _fg = (flags & POLYGON_FG) != 0 ? player.popInt() : COLOR_BLACK;
    // Colors pop first, then the vertex count, and then the vertex pairs.
    int nvertex = (flags & POLYGON_PTS)  != 0 ? player.popInt() : 0;
    // The arrays are made again when a prepare brings another vertex count.
    if (_xpts == null || _xpts.length != nvertex) {
      _xpts = new int[nvertex];
      _ypts = new int[nvertex];
    }
    int minx = Integer.MAX_VALUE;
    int miny = Integer.MAX_VALUE;
    int maxx = Integer.MIN_VALUE;
    int maxy = Integer.MIN_VALUE;
    // The arrays fill from the last index down, and each vertex pops y before x, so the pop order
    // is the reverse of the array order.
    for (int i = nvertex; --i >= 0; ) {
      int vy = _ypts[i] = y + player.popInt();
      if (vy < miny) {
	miny = vy;
      }
      if (vy > maxy) {
	maxy = vy;
      }
      int vx = _xpts[i] = x + player.popInt();
      if (vx < minx) {
	minx = vx;
      }
      if (vx > maxx) {
	maxx = vx;
      }
    }
    setXY((short)minx, (short)miny);
    // Bounds are inclusive: vertices at x 2 and x 10 give x 2 and width 10-2+1 = 9.
    setWidthHeight((short)(maxx - minx + 1), (short)(maxy - miny + 1));
  }
  protected int show(Player displayList, Player player, byte type, 
		     short x, short y, 
		     int clip_x_start, int clip_y_start, int clip_x_stop, int clip_y_stop) {
    for (int i = _xpts.length; --i >= 0; ) {
      _xpts[i] += x;
      _ypts[i] += y;
    }
    return super.show(displayList, player, type,
		      x, y,
		      clip_x_start, clip_y_start, clip_x_stop, clip_y_stop);
  }

  protected int hide(Player displayList, Player player, byte type, 
		     short x, short y, 
		     int clip_x_start, int clip_y_start, int clip_x_stop, int clip_y_stop) {
    for (int i = _xpts.length; --i >= 0; ) {
      _xpts[i] -= x;
      _ypts[i] -= y;
    }
    return super.hide(displayList, player, type,
		      x, y,
		      clip_x_start, clip_y_start, clip_x_stop, clip_y_stop);
  }
  
  protected int display(Player displayList, Player player, byte type, PaintContext displayContext) {
    // Only the polygon form uses _bg; a polyline draws in _fg alone.
    if (type == DISPLAY_POLYLINE) {
      displayContext.polyline(_xpts, _ypts, _fg);
    } else {
      displayContext.polygon(_xpts, _ypts, _fg, _bg);
    }
    return super.display(displayList, player, type, displayContext);
  }
}
