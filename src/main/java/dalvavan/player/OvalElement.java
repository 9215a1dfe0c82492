/*
 * Draws an oval inside its box, popping colors, size and offset at prepare. A missing _bg defaults
 * to white and a missing _fg to black.
 */
package dalvavan.player;

import com.dalvavan.player.component.PaintContext;

final class OvalElement extends DisplayElement {

  private int _fg;
  private int _bg;

  protected void prepareArgs(Player displayList, Player player, Application app, byte type, short flags, EventElement events, short x, short y) {
    _bg = (flags & OVAL_BG) != 0 ? player.popInt() : COLOR_WHITE;
    _fg = (flags & OVAL_FG) != 0 ? player.popInt() : COLOR_BLACK;
    int height = (flags & OVAL_HEIGHT) != 0 ? player.popInt() : 0;
    int width = (flags & OVAL_WIDTH) != 0 ? player.popInt() : 0;
    setWidthHeight((short)width, (short)height);
    // Height and width pop before y and x. The offsets add to the parent position, and the
    // compound assignment truncates the sum to short, so it wraps past 32767.
    y += (flags & OVAL_Y) !=0 ? player.popInt() : 0;
    x += (flags & OVAL_X) != 0 ? player.popInt() : 0;
    setXY(x, y);
  }

  protected int display(Player displayList, Player player, byte type, PaintContext displayContext) {
    int width = getWidth();
    int height = getHeight();
    // An empty box draws nothing, but the superclass display still runs.
    if (width > 0 && height > 0) {
      int x = getX();
      int y = getY();
      displayContext.oval(x, y, width, height, _fg, _bg);
    }
    return super.display(displayList, player, type, displayContext);
  }
}
