/*
 * Serves several element kinds that share one class: fetched resources and component factories,
 * function menu entries, template expansions, and single- or multi-line edit fields. prepareArgs
 * branches on type to pop the flagged values and acquire what that kind needs, and unprepareArgs
 * releases it by the same type. For an expansion, the template's child elements live in
 * _expandedDisplayList, and show, hide, display, hit testing and the event handlers forward to
 * them alongside the element's own children. Fetched content reports back through
 * resourceNotification, and edit fields answer the editor through the EditListener methods.
 */
package dalvavan.player;

import com.dalvavan.player.component.PaintContext;

import java.util.Vector;

final class MultiElement extends DisplayElement implements EditListener {
  
  /**
   * True while this element holds the player's lock on the factory named _name; unprepareArgs
   * releases the lock only when this is set.
   */
  private boolean _componentFactoryLocked = false;
  
  /**
   * Kept because resourceNotification receives no type and must still tell which kind it serves.
   */
  private byte         _type;
  private char[]       _name;
  private char[]       _url;
  
  // for EDIT_ELEMENT
  private char[] _label;
  private int    _varid;
  
  // for R_ELEMENT
  private RemoteObject _res;
  private EventElement _eventList;
  /**
   * Five slots filled for an expansion: template application, prepared child elements, their
   * packed type and flag data, their event lists and their generation gaps. The handlers read them
   * by index, so the slot order must stay as prepareArgs writes it, and each handler tests the
   * array for null first.
   */
  Object[] _expandedDisplayList;
  
  protected void prepareArgs(Player displayList, Player player,
      Application app, byte type, short flags, EventElement events, short x, short y) 
  {
    _type = type;
    if (type == DISPLAY_RESOURCE || type == DISPLAY_RESOURCE_COMPONENT) {
      // The name pops before the URL, and the URL is resolved against the application's URL.
      _name = (flags & RESOURCE_NAME) != 0 ? player.popString() : null;
      _url  = (flags & RESOURCE_URL)  != 0 ? Player.parseURL(app.getURL(), player.popString()) : null;
      _eventList = events;
      // A component whose factory can already be locked is reported OK at once, with no fetch.
      // Otherwise the content is fetched and, for the component type, decoded later in
      // resourceNotification.
      if (DISPLAY_RESOURCE_COMPONENT == type && _name != null && player.lockComponentFactory(_name)){
        _componentFactoryLocked = true;
        player.notifyResource(Player.EVENT_RESOURCE_OK, app, this);
      }else{
        if (_url != null) {
          // The element and its application travel with the request as its parameters.
          Object[] paramary = new Object[2];
          paramary[0] = this;
          paramary[1] = app;
          
          _res = player.prepareContent(_url, paramary, true);
        } else {
          // With no URL there is nothing to fetch, so failure is reported at once.
          player.notifyResource(Player.EVENT_RESOURCE_FAIL, app, this);
        }
      }
    } else
    if (type == DISPLAY_FN) {
      _label = (flags & MENU_TEXT) != 0 ? player.popString() : Player.EMPTY_STRING;
    } else
    if (type == DISPLAY_EXPAND) {
      if ((flags & EXPAND_NAME) != 0) {
        String name = new String(player.popString());
        // The template holds its metadata in slot 0 and its application in slot 1. Its children
        // are prepared and later handled with that application, not with the including one.
        Object[] template = app.getTemplate(name);
        Object[] metaData = (Object[]) template[0];
        Application templateApp = (Application)template[1];
        long[] elements_types_flags_argMasks_argOffsets = (long[])   metaData[0];
        EventElement[] eventLists = (EventElement[])  metaData[1];
        int[] generationGaps = (int[])        metaData[2];
        // One element slot per packed entry.
        DisplayElement[] expandedElements = new DisplayElement[elements_types_flags_argMasks_argOffsets.length];
        _expandedDisplayList = new Object[5];
        _expandedDisplayList[0] = templateApp;
        _expandedDisplayList[1] = expandedElements;
        _expandedDisplayList[2] = elements_types_flags_argMasks_argOffsets;
        _expandedDisplayList[3] = eventLists;
        _expandedDisplayList[4] = generationGaps;
        
        // Always prepare the expanded elements, even if there are none.
        displayList.ElementIterator_prepareChildElements(expandedElements, elements_types_flags_argMasks_argOffsets, eventLists, generationGaps, templateApp, x, y);
      }
    } else{
      // Positions default to 0 when not given; given ones are offset by x, y.
      short width = 0, height = 0, xpos = 0, ypos = 0;
      if (type == DISPLAY_EDIT) {
        if ((flags & EDIT_TITLE) != 0) {
          _label = player.popString();
          // Each consumed bit is cleared with XOR, so flags ends up holding only the bits whose
          // values have not been popped.
          flags ^= EDIT_TITLE;
        } else {
          _label = Player.EMPTY_STRING;
        }
        if ((flags & EDIT_WIDTH) != 0) {
          width = (short)player.popInt();
          flags ^= EDIT_WIDTH;
        }
        if ((flags & EDIT_Y) != 0) {
          ypos = (short)(player.popInt() + y);
          flags ^= EDIT_Y;
        }
        if ((flags & EDIT_X) != 0) {
          xpos = (short)(player.popInt() + x);
          flags ^= EDIT_X;
        }
        // A single-line field never pops a height, so its height stays 0.
        setXY(xpos, ypos);
        setWidthHeight(width, height);
      } else {
        if ((flags & MULTI_EDIT_TITLE) != 0) {
          _label = player.popString();
          flags ^= MULTI_EDIT_TITLE;
        } else {
          _label = Player.EMPTY_STRING;
        }
        if ((flags & MULTI_EDIT_HEIGHT) != 0) {
          height = (short)player.popInt();
          flags ^= MULTI_EDIT_HEIGHT;
        }
        if ((flags & MULTI_EDIT_WIDTH) != 0) {
          width = (short)player.popInt();
          flags ^= MULTI_EDIT_WIDTH;
        }
        if ((flags & MULTI_EDIT_Y) != 0) {
          ypos = (short)(player.popInt() + y);
          flags ^= MULTI_EDIT_Y;
        }
        if ((flags & MULTI_EDIT_X) != 0) {
          xpos = (short)(player.popInt() + x);
          flags ^= MULTI_EDIT_X;
        }
        setXY(xpos, ypos);
        setWidthHeight(width, height);
      }
      // The unconsumed bits, with EDIT_VAR toggled, go to trimValues before the variable id is
      // popped last.
      player.trimValues(flags ^ EDIT_VAR);
      _varid = player.popInt();
      // Registers this element with the player as the application's edit listener.
      player.setEdit(app, this);
    }
  }
  protected int show(Player displayList, Player player, byte type, 
      short x, short y, 
      int clip_x_start, int clip_y_start, int clip_x_stop, int clip_y_stop) 
  {
    // The stored position is shifted by the show offset, and expanded children are shown at the
    // shifted point. hide subtracts the same offset, so the calls must pair.
    short localX = (short)(getX() + x);
    short localY = (short)(getY() + y);
    setXY(localX, localY);
    if (type == DISPLAY_EXPAND && _expandedDisplayList != null) {
      DisplayElement[] expandedElements = (DisplayElement[])   _expandedDisplayList[1];
      long[] elements_types_flags_argMasks_argOffsets = (long[])          _expandedDisplayList[2];
      EventElement[] eventLists = (EventElement[])   _expandedDisplayList[3];
      int[] generationGaps = (int[])           _expandedDisplayList[4];
      
      displayList.ElementIterator_showChildElements(expandedElements, 
          elements_types_flags_argMasks_argOffsets, 
          eventLists, 
          generationGaps, localX, localY,
          clip_x_start, clip_y_start, clip_x_stop, clip_y_stop);
    }
    return showChildElements(displayList, player,
        x, y,
        clip_x_start, clip_y_start, clip_x_stop, clip_y_stop);
  }
  protected int display(Player displayList, Player player, byte type, PaintContext g) {
    if (type == DISPLAY_EXPAND && _expandedDisplayList != null) {
      DisplayElement[] expandedElements = (DisplayElement[])   _expandedDisplayList[1];
      long[] elements_types_flags_argMasks_argOffsets = (long[])          _expandedDisplayList[2];
      EventElement[] eventLists = (EventElement[])   _expandedDisplayList[3];
      int[] generationGaps = (int[])           _expandedDisplayList[4];
      displayList.ElementIterator_displayChildElements(expandedElements, 
          elements_types_flags_argMasks_argOffsets, 
          eventLists, 
          generationGaps, g);
    }
    return displayChildElements(displayList, player, g);
  }
  protected int hide(Player displayList, Player player, byte type, 
      short x, short y, 
      int clip_x_start, int clip_y_start, int clip_x_stop, int clip_y_stop) 
  {
    // Own children are hidden first, then the expanded ones at the still-shifted position, and
    // only then is the offset removed. The returned gap comes from the own children alone.
    int generationGap = hideChildElements(displayList, player,
        x, y,
        clip_x_start, clip_y_start, clip_x_stop, clip_y_stop);
    if (type == DISPLAY_EXPAND && _expandedDisplayList != null) {
      DisplayElement[] expandedElements = (DisplayElement[])   _expandedDisplayList[1];
      long[] elements_types_flags_argMasks_argOffsets = (long[])          _expandedDisplayList[2];
      EventElement[] eventLists = (EventElement[])   _expandedDisplayList[3];
      int[] generationGaps = (int[])           _expandedDisplayList[4];
      displayList.ElementIterator_hideChildElements(expandedElements, 
          elements_types_flags_argMasks_argOffsets, 
          eventLists, 
          generationGaps, 
          (short)getX(), 
          (short)getY(), 
          clip_x_start, clip_y_start, clip_x_stop, clip_y_stop);
    }
    int localX = getX() - x;
    int localY = getY() - y;
    setXY((short)localX, (short)localY);
    return generationGap;
  }
  protected void unprepareArgs(Player player, byte type) {
    // Each type releases only what its prepare acquired: content for 19, the factory lock or the
    // fetch that has not loaded for 22, expanded children for 8, and the edit binding for the
    // field types except 6.
    if (type == DISPLAY_RESOURCE) {
      if (_res != null) {
        player.unprepareContent(_res, this);
        _res = null;
      }
    } else if (type == DISPLAY_RESOURCE_COMPONENT) {
      if (_componentFactoryLocked){
        player.unlockComponentFactory(new String(_name));
        _name = null;
        _componentFactoryLocked = false;
      }else if (_res != null) {
        player.unprepareContent(_res, this);
        _res = null;
      }
    } else if (type == DISPLAY_EXPAND) {
      if (_expandedDisplayList != null) {
        DisplayElement[] expandedElements = (DisplayElement[])_expandedDisplayList[1];
        long[] elements_types_flags_argMasks_argOffsets = (long[])_expandedDisplayList[2];
        EventElement[] eventLists = (EventElement[])_expandedDisplayList[3];
        DisplayElement.unprepareChildElements(player,
            expandedElements, 
            elements_types_flags_argMasks_argOffsets,
            eventLists);
      }
    } else {
      _label = null;
      if(type != 6)
        player.clearEdit(this);
    }
    // Tasks sponsored by this element are cancelled for every type.
    player.cancelTasksSponsoredBy(this);
  }
  protected boolean runKeySelectEventHandler(Player displayList, Application app, byte type, EventElement events, Integer keyCode){
    if (type == DISPLAY_EXPAND) {
      // Without an expansion, a key select reports unhandled and does not fall back to the
      // superclass, unlike the non-select path.
      if (_expandedDisplayList == null) return false;
      
      Application templateApp =                   (Application)_expandedDisplayList[0];
      DisplayElement[] expandedElements = (DisplayElement[])         _expandedDisplayList[1];
      long[] elements_types_flags_argMasks_argOffsets = (long[])               _expandedDisplayList[2];
      EventElement[] eventLists = (EventElement[])        _expandedDisplayList[3];
      
      return DisplayElement.runKeySelectEventHandler(displayList,
              templateApp, 
              expandedElements, 
              elements_types_flags_argMasks_argOffsets, 
              eventLists,
              keyCode);
      
    }else{
      return super.runKeySelectEventHandler(displayList, app, type, events, keyCode);
    }
  }
  protected int getMouseHitCandidates(Player displayList, Player player, Application app, byte type, EventElement events, int[] coords, Vector candidateList, Vector eventList, Vector appList) {
    
    if (type == DISPLAY_EXPAND && _expandedDisplayList != null) {
      
      Application templateApp = 
          (Application)_expandedDisplayList[0];
      DisplayElement[] expandedElements =
          (DisplayElement[])_expandedDisplayList[1];
      long[] elements_types_flags_argMasks_argOffsets =
          (long[])_expandedDisplayList[2];
      EventElement[] eventLists =
          (EventElement[])_expandedDisplayList[3];
      int[] generationGaps =
          (int[])_expandedDisplayList[4];
      
      // Expanded children add their hit candidates before the superclass adds this element's own.
      displayList.ElementIterator_getMouseHitCandidates(expandedElements, 
                    elements_types_flags_argMasks_argOffsets, 
                    eventLists, 
                    generationGaps, 
                    templateApp, 
                    coords, 
                    candidateList, 
                    eventList, 
                    appList);
      
    }
    return super.getMouseHitCandidates(displayList, player, app, type, events, coords, candidateList, eventList, appList);
  }
  protected boolean runNonSelectEventHandler(Player displayList, Application app, byte type, EventElement events, int eventType){
    if (type == DISPLAY_EXPAND) {
      
      if (_expandedDisplayList == null) return super.runNonSelectEventHandler(displayList, app, type, events, eventType);
      
      Application templateApp =                   (Application)_expandedDisplayList[0];
      DisplayElement[] expandedElements = (DisplayElement[])         _expandedDisplayList[1];
      long[] elements_types_flags_argMasks_argOffsets = (long[])               _expandedDisplayList[2];
      EventElement[] eventLists = (EventElement[])        _expandedDisplayList[3];
      
      // Expanded children get the event first; the element's own handler runs only if none of them
      // takes it.
      if (DisplayElement.runNonSelectEventHandler(displayList,
          templateApp, 
          expandedElements, 
          elements_types_flags_argMasks_argOffsets, 
          eventLists,
          eventType)) {
        return true;
      } else {
        return super.runNonSelectEventHandler(displayList, app, type, events, eventType);
      }
    } else {
      return super.runNonSelectEventHandler(displayList, app, type, events, eventType);
    }
  }
  protected boolean runPointerEventHandler(Player displayList, Application app, byte type, EventElement events, int[] params){
    if (type == DISPLAY_EXPAND) {
      // As with key select, a missing expansion returns false without trying the superclass.
      if (_expandedDisplayList == null) return false;
      
      Application templateApp = (Application)_expandedDisplayList[0];
      DisplayElement[] expandedElements = (DisplayElement[])_expandedDisplayList[1];
      long[] elements_types_flags_argMasks_argOffsets = (long[])_expandedDisplayList[2];
      EventElement[] eventLists = (EventElement[])_expandedDisplayList[3];
      
      return DisplayElement.runPointerEventHandler(displayList, templateApp, expandedElements, elements_types_flags_argMasks_argOffsets, eventLists, params);
    }else{
      return super.runPointerEventHandler(displayList, app, type, events, params);
    }
  }
  protected DisplayElement getElement(byte type, EventElement events, int eventType, int param) {
    if (type == DISPLAY_EXPAND && _expandedDisplayList != null) {
      DisplayElement[] expandedElements = (DisplayElement[])   _expandedDisplayList[1];
      long[] elements_types_flags_argMasks_argOffsets = (long[])          _expandedDisplayList[2];
      EventElement[] eventLists = (EventElement[])   _expandedDisplayList[3];
      // A match among the expanded children wins; otherwise the search falls back to the
      // superclass.
      DisplayElement result = DisplayElement.getElement(expandedElements, elements_types_flags_argMasks_argOffsets, eventLists, eventType, param);
      if (result != null) return result;
    }
    return super.getElement(type, events, eventType, param);
  }

  public Code resourceNotification(Player player, int responseNo) {
    // The action comes from the event list stored at prepare, matched on responseNo. It stays null
    // when there is no list or no match.
    Code action = null;
    if (_eventList != null) {
      EventElement lets = _eventList.findEvent(responseNo);
      if (lets != null) {
        action = lets.getAction();
      }
    }
    // On response 10 for type 22, byte content that is not the broken marker is decoded into a
    // factory under _name, and that factory is locked. The fetched content is then released at
    // once, so unprepareArgs has only the lock left to release.
    if (10 == responseNo && 22 == _type && _res != null && _res.getContent() instanceof byte[]
        && _res.getContent() != RemoteObject.BROKEN_RES && _name != null) {
      player.decodeUjmlComponentFactory(_name, _url, (byte[])_res.getContent());
      
      if (player.lockComponentFactory(_name)){
        _componentFactoryLocked = true;
      }
      
      player.unprepareContent(_res, this);
      _res = null;
    }
    return action;
  }
  
  // EditListener implementation
  public char[] getEditLabel() {
    // Null once unprepareArgs has run.
    return _label;
  }
  
  public void setEditVariableStringValue(Player player, Application app, char[] newValue) {
    // The variable id popped at prepare selects which application variable the editor writes, and
    // getEditVariableValue reads the same one.
    app.setVariableStringValue(player, _varid, newValue);
  }
  
  public char[] getEditVariableValue(Player player, Application app) {
    return app.getVariableValueAsString(player, _varid);
  }
  
  public int getEditX() {
    // The edit geometry reports the current position, which includes the show offset while the
    // element is shown.
    return getX();
  }
  
  public int getEditY() {
    return getY();
  }
  
  public int getEditWidth() {
    return getWidth();
  }
  
  public int getEditHeight() {
    return getHeight();
  }
}
