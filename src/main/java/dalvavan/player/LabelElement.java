/*
 * Builds a text element in two forms: a single-line label sized to its own text, and a multi-line
 * label whose box is given and whose text is wrapped into lines. prepareArgs pops the optional
 * values that the flag bits select and sets position, size, font and colors. For the multi-line
 * form, show wraps the text into _list, hide drops it, and display paints the background and then
 * the text. display reads _list for the multi-line form, so show must run before display.
 */
package dalvavan.player;

import com.dalvavan.player.component.PaintContext;

import java.util.Vector;

final class LabelElement extends DisplayElement {
  private int _face = 0;
  private int _style = 0;
  private int _size = 0;
  private int _bg;
  private int _fg;
  /**
   * Vertical step between wrapped lines; only the multi-line form sets it, to one font height.
   */
  private short _lineHeight;

  private char[]  _text;
  /**
   * Wrapped lines as Strings. show builds them, and hide and unprepareArgs clear them.
   */
  private Vector  _list;

  protected void prepareArgs(Player displayList, Player player, Application app, byte type, short flags, EventElement events, short x, short y) {
    // Face, style and size are reset on every prepare, so a value from an earlier prepare never
    // survives when its flag is absent.
    _face = 0;
    _style = 0;
    _size = 0;
    if (type == DISPLAY_LABEL) {
      // Values pop in a fixed order (face, style, size, bg, fg, y, x, text), each only when its
      // bit is set, so the stack must hold them in that order. A missing size takes the player's
      // default, a missing bg is transparent and a missing fg is black.
      short bstackmask = flags;
      if ((bstackmask & LABEL_FACE) != 0) {
	_face = player.popInt();
      }
      if ((bstackmask & LABEL_STYLE) != 0) {
	_style = player.popInt();
      }
      if ((bstackmask & LABEL_SIZE) != 0) {
	_size = player.popInt();
      } else {
	_size = player.getDefaultFontSize();
      }
      _bg = 
	(bstackmask & LABEL_BG) != 0 ? player.popInt() : COLOR_TRANS;
      _fg = 
	(bstackmask & LABEL_FG) != 0 ? player.popInt() : COLOR_BLACK;
      short ypos = 
	(bstackmask & LABEL_Y) != 0 ? (short)player.popInt() : 0;
      short xpos = 
	(bstackmask & LABEL_X) != 0 ? (short)player.popInt() : 0;
      // Offsets add to the parent position and are truncated to short, so a sum past 32767 wraps
      // to a negative value.
      setXY((short)(x + xpos), (short)(y + ypos));
      if ((bstackmask & LABEL_TEXT) != 0) {
	_text = player.popString();
      }
      // A label without text gets an empty string, so the measuring and drawing below never see
      // null.
      if (_text == null) {
	_text = Player.EMPTY_STRING;
      }
      // The size comes from the text itself: text measuring 40 wide at a font height of 12 gives a
      // 40 by 12 box.
      setWidthHeight((short)player._getTextWidth(new String(_text), _size, _style, _face), (short)player._getFontHeight(_size, _style, _face));
    } else {
      if ((flags & MULTI_LABEL_FACE) != 0) {
	_face = player.popInt();
      }
      if ((flags & MULTI_LABEL_STYLE) != 0) {
	_style = player.popInt();
      }
      if ((flags & MULTI_LABEL_SIZE) != 0) {
	_size = player.popInt();
      } else {
	_size = player.getDefaultFontSize();
      }
      _bg = (flags & MULTI_LABEL_BG) != 0 ? player.popInt() : COLOR_TRANS;
      _fg = (flags & MULTI_LABEL_FG) != 0 ? player.popInt() : COLOR_BLACK;
      // Here the box is given, with height popped before width. Both default to 0, and display
      // then paints nothing.
      short height = (short)((flags & MULTI_LABEL_HEIGHT) != 0 ? player.popInt() : 0);
      short width = (short)((flags & MULTI_LABEL_WIDTH) != 0 ? player.popInt() : 0);
      setWidthHeight(width, height);
      short ypos = (short)((flags & MULTI_LABEL_Y) != 0 ? player.popInt() : 0);
      short xpos = (short)((flags & MULTI_LABEL_X) != 0 ? player.popInt() : 0);
      setXY((short)(x + xpos), (short)(y + ypos));

      _text = (flags & MULTI_LABEL_TEXT) != 0 ? player.popString() : Player.EMPTY_STRING;
      _lineHeight = (short)player._getFontHeight(_size, _style, _face);
    }
  }
  protected void unprepareArgs(Player player, byte type) {
    _text = null;
    _list = null;
  }
  protected int show(Player displayList, Player player, byte type, 
		     short x, short y, 
		     int clip_x_start, int clip_y_start, int clip_x_stop, int clip_y_stop) {
    if (type == DISPLAY_MULTI_LABEL) {
      Vector list = new Vector(1);
      // Wrapping runs again on every show with the current box and font, so a changed width takes
      // effect at the next show.
      player.getPlayerApp().layout(new String(_text), getWidth(), getHeight(), _size, _style, _face, _lineHeight, list);
      _list = list;
    }
    return super.show(displayList, player, type,
		      x, y,
		      clip_x_start, clip_y_start, clip_x_stop, clip_y_stop);
  }

  protected int hide(Player displayList, Player player, byte type, 
		     short x, short y, 
		     int clip_x_start, int clip_y_start, int clip_x_stop, int clip_y_stop) {
    if (type == DISPLAY_MULTI_LABEL) {
      _list = null;
    }
    return super.hide(displayList, player, type,
		      x, y,
		      clip_x_start, clip_y_start, clip_x_stop, clip_y_stop);
  }
  protected int display(Player displayList, Player player, byte type, PaintContext g) {
    // A zero or negative side skips all painting, but the superclass display still runs.
    if (getWidth() > 0 && getHeight() > 0) {
      int lx = getX();
      int ly = getY();
      // The box is painted with the first color slot transparent and _bg in the second.
      g.rectangle(lx, ly, getWidth(), getHeight(), COLOR_TRANS, _bg);
      if (type == DISPLAY_LABEL) {
	g.text(new String(_text), _size, _style, _face, lx, ly, _fg, COLOR_TRANS);
      } else {
	// Each line is drawn one line height lower: with _lineHeight 12 and three lines, the lines sit
	// at ly, ly+12 and ly+24.
	for (int i = 0, len = _list.size(); i < len; i++, ly += _lineHeight) {
	  String sub_s = (String)_list.elementAt(i);
	  g.text(sub_s, _size, _style, _face, lx, ly, _fg, COLOR_TRANS);
	}
      }
    }
    return super.display(displayList, player, type, g);
  }
}
