package dalvavan.player;

import android.graphics.Canvas;

import com.dalvavan.player.component.PaintContext;

import java.util.Vector;

import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.ViewElement;

class DisplayElement extends ViewElement {

    // Element types for Display elements
    static final int DISPLAY_ELEMENT_TYPE_BASE =  1; // lowest numbered is LABEL
    static final byte  DISPLAY_LABEL             =  1;
    static final byte  DISPLAY_IMAGE             =  2;
    static final byte  DISPLAY_BOX               =  3;
    static final byte  DISPLAY_OVAL              =  4;
    static final byte  DISPLAY_POLYLINE          =  5;
    static final byte  DISPLAY_FN                =  6;
    static final byte  DISPLAY_POLYGON           =  7;
    static final byte  DISPLAY_EXPAND            =  8;
    static final byte  DISPLAY_EDIT              =  9;
    static final byte  DISPLAY_MULTI_LABEL       = 10;
    static final byte  DISPLAY_MULTI_EDIT        = 11;
    static final byte  DISPLAY_EDIT_INACTIVE_unused   = 12;
    static final byte  DISPLAY_EDIT_ACTIVE_unused     = 13;
    static final byte  DISPLAY_MULTI_EDIT_INACTIVE_unused = 14;
    static final byte  DISPLAY_MULTI_EDIT_ACTIVE_unused   = 15;
    static final byte  DISPLAY_0x0F_unused              = 16;
    static final byte  DISPLAY_0x10_unused              = 17;
    static final byte  DISPLAY_0x11_unused              = 18;
    static final byte  DISPLAY_RESOURCE          = 19;
    static final byte  DISPLAY_HANDLE_unused              = 20;
    static final byte  DISPLAY_INSTANCE          = 21;
    static final byte  DISPLAY_RESOURCE_COMPONENT = 22;

    static final int PLAY_ELEMENT_TYPE_BASE =  23;
    static final byte  PLAY_SOUND                 = 23;

    protected static final int COLOR_BLACK = 0xFF000000;
    protected static final int COLOR_WHITE = 0xFFFFFFFF;
    protected static final int COLOR_TRANS = 0x00000000;
    protected static final int ALPHA_MASK = 0xFF000000;

    // trim templates
    protected static final short LABEL_TRIM        = (short)0xFF00;
    protected static final short LABEL_TEXT        = 0x0001;
    protected static final short LABEL_X           = 0x0002;
    protected static final short LABEL_Y           = 0x0004;
    protected static final short LABEL_FG          = 0x0008;
    protected static final short LABEL_BG          = 0x0010;
    protected static final short LABEL_SIZE        = 0x0020;
    protected static final short LABEL_STYLE       = 0x0040;
    protected static final short LABEL_FACE        = 0x0080;

    protected static final short IMAGE_TRIM        = (short)0xFC00;
    protected static final short IMAGE_URL         = 0x0001;
    protected static final short IMAGE_SRC_X       = 0x0002;
    protected static final short IMAGE_SRC_Y       = 0x0004;
    protected static final short IMAGE_X           = 0x0008;
    protected static final short IMAGE_Y           = 0x0010;
    protected static final short IMAGE_WIDTH       = 0x0020;
    protected static final short IMAGE_HEIGHT      = 0x0040;
    protected static final short IMAGE_X_ALPHA     = 0x0080;
    protected static final short IMAGE_SOURCE_WIDTH = 0x0100;
    protected static final short IMAGE_SOURCE_HEIGHT = 0x0200;

    protected static final short BOX_TRIM          = (short)0xFF80;
    protected static final short BOX_X             = 0x0001;
    protected static final short BOX_Y             = 0x0002;
    protected static final short BOX_WIDTH         = 0x0004;
    protected static final short BOX_HEIGHT        = 0x0008;
    protected static final short BOX_FG            = 0x0010;
    protected static final short BOX_BG            = 0x0020;
    protected static final short BOX_CLIP          = 0x0040;

    protected static final short OVAL_TRIM         = (short)0xFFC0;
    protected static final short OVAL_X            = 0x0001;
    protected static final short OVAL_Y            = 0x0002;
    protected static final short OVAL_WIDTH        = 0x0004;
    protected static final short OVAL_HEIGHT       = 0x0008;
    protected static final short OVAL_FG           = 0x0010;
    protected static final short OVAL_BG           = 0x0020;

    protected static final short POLYLINE_TRIM     = (short)0xFFFC;
    protected static final short POLYLINE_PTS      = 0x0001;
    protected static final short POLYLINE_FG       = 0x0002;

    protected static final short POLYGON_TRIM      = (short)0xFFF8;
    protected static final short POLYGON_PTS       = 0x0001;
    protected static final short POLYGON_FG        = 0x0002;
    protected static final short POLYGON_BG        = 0x0004;

    protected static final short EXPAND_TRIM       = (short)0xFFFE;
    protected static final short EXPAND_NAME       = 0x0001;

    protected static final short EDIT_TRIM         = (short)0xFFE0;
    protected static final short EDIT_VAR          = 0x0001;
    protected static final short EDIT_X            = 0x0002;
    protected static final short EDIT_Y            = 0x0004;
    protected static final short EDIT_WIDTH        = 0x0008;
    protected static final short EDIT_TITLE        = 0x0010;

    protected static final short MULTI_LABEL_TRIM  = (short)0xFC00;
    protected static final short MULTI_LABEL_TEXT  = 0x0001;
    protected static final short MULTI_LABEL_X     = 0x0002;
    protected static final short MULTI_LABEL_Y     = 0x0004;
    protected static final short MULTI_LABEL_WIDTH = 0x0008;
    protected static final short MULTI_LABEL_HEIGHT = 0x0010;
    protected static final short MULTI_LABEL_FG    = 0x0020;
    protected static final short MULTI_LABEL_BG    = 0x0040;
    protected static final short MULTI_LABEL_SIZE  = 0x0080;
    protected static final short MULTI_LABEL_STYLE = 0x0100;
    protected static final short MULTI_LABEL_FACE  = 0x0200;

    protected static final short MULTI_EDIT_TRIM   = (short)0xFFC0;
    protected static final short MULTI_EDIT_VAR    = 0x0001;
    protected static final short MULTI_EDIT_X      = 0x0002;
    protected static final short MULTI_EDIT_Y      = 0x0004;
    protected static final short MULTI_EDIT_WIDTH  = 0x0008;
    protected static final short MULTI_EDIT_HEIGHT = 0x0010;
    protected static final short MULTI_EDIT_TITLE  = 0x0020;

    protected static final short RESOURCE_TRIM     = (short)0xFFFC;
    protected static final short RESOURCE_URL      = 0x0001;
    protected static final short RESOURCE_NAME     = 0x0002;
    
    protected static final short INSTANCE_TRIM     = (short)0xFFFE;
    
    protected static final short MENU_TRIM         = (short)0xFFFE;
    protected static final short MENU_TEXT         = 0x0001;
    
    protected static final short SOUND_TRIM        = (short)0xFFFE;
    protected static final short SOUND_SRC_URL     = 0x0001;
    

    /**
     * Indexed by the display element type, so the entry order must follow the type numbers,
     * starting at index 0 for UNKNOWN_ELEMENT_TYPE and ending with PLAY_SOUND at 23. In each mask,
     * the set bits mark argument positions the tag does not accept. For example, BOX_TRIM 0xFF80
     * keeps the seven BOX_ bits 0x0001..0x0040.
     */
    static final short[] TRIM_MASK_FOR_DISPLAY_TAG =
    {
        (short)0xFFFF, LABEL_TRIM, IMAGE_TRIM,  BOX_TRIM,
        OVAL_TRIM,POLYLINE_TRIM, (short)0xFFFE/*FN*/, POLYGON_TRIM,
        EXPAND_TRIM, EDIT_TRIM, MULTI_LABEL_TRIM, MULTI_EDIT_TRIM,
        (short)0xFFFF/*EditInactive*/, (short)0xFFFF/*EditActive*/, (short)0xFFFF/*MultiInactive*/,(short)0xFFFF/*MultiActive*/,
        (short)0xFFFF, (short)0xFFFF, (short)0xFFFF, RESOURCE_TRIM,
        (short)0xFFFF/*Handle*/, INSTANCE_TRIM, (short)0xFFFC/*ResComp*/, SOUND_TRIM
    };

    static final int MISC_ELEMENT_TYPE_BASE =  0;
    static final byte  UNKNOWN_ELEMENT_TYPE = 0;
    static final byte  _ELEMENT_FIRST_CHILD_FLAG = 1;
    static final byte  _ELEMENT_LAST_CHILD_FLAG  = 2;

    protected static final int EVENT_SELECT = 0;
    
    private static final int _X_SHIFT       = 16; 
    private static final int _Y_SHIFT       = 0; 
    private static final int _WIDTH_SHIFT   = 16;
    private static final int _HEIGHT_SHIFT  = 0; 
    private int [] _selectEventAcceleratorKeyCodes;
    private Code _selectEventAction;
    private int _xy = 0;
    private int _widthHeight = 0;
    
    /*********************************************************************
     * POSITION AND SIZE
     *********************************************************************/
    
	protected final void setXY(short x, short y) {
		_xy = ((x & 0xFFFF) << _X_SHIFT) | 
			  ((y & 0xFFFF) << _Y_SHIFT); 
	}
	
	/**
	 * Packs width and height the same way, width high and height low. The getters read each half
	 * back as a signed short.
	 */
	protected final void setWidthHeight(short width, short height) {
		_widthHeight = (width  << _WIDTH_SHIFT) | 
			  		   ((height & 0xFFFF) << _HEIGHT_SHIFT);
	}
	
	/**
	 * The cast to short sign-extends, so a stored x of -3 (0xFFFD in the high half) reads back as
	 * -3.
	 */
	protected final int getX() {
		return (short)((_xy >>> _X_SHIFT) & 0xFFFF);
	}
	
	protected final int getY() {
		return (short)((_xy >>> _Y_SHIFT) & 0xFFFF);
	}
	
	protected final int getWidth() {
		return (short)((_widthHeight >>> _WIDTH_SHIFT) & 0xFFFF);
	}
	
	protected final int getHeight() {
		return (short)((_widthHeight >>> _HEIGHT_SHIFT) & 0xFFFF);
	}



    @Override
    protected int show(Player               elementIterator,
                       Player               player, 
                       byte                 type, 
                       short                instanceX, 
                       short                instanceY, 
                       int                  cxs, 
                       int                  cys, 
                       int                  cxe, 
                       int                  cye)
    {
        // The stored position is relative until the element is shown. It is made absolute here,
        // and hide() subtracts the offset again. Calling show twice without a hide in between
        // would add the offset twice.
        int x = getX() + instanceX;
        int y = getY() + instanceY;
		setXY((short)x, (short)y);
        
        // Marks only the part of the element that lies inside the clip rectangle (cxs, cys)-(cxe,
        // cye) for repaint.
        clippedAddToDirtyRect(player, 
        					  x, y, 
        					  getWidth(), getHeight(), 
        					  cxs, cys, cxe, cye);

        super.show(elementIterator, player, type, instanceX, instanceY, cxs, cys, cxe, cye);
        
        int genGap = DisplayElement.showChildElements(elementIterator, player, 
                                               		  instanceX, instanceY, cxs, cys, cxe, cye);
        
        return genGap;
    }
    
    
    /**
     * Walks the siblings that start at the iterator's next element and shows each one. The return
     * value is the generation gap: 0 means more siblings follow at this level, a positive value
     * means the iterator has climbed that many levels above the caller, and -1 means the iterator
     * is exhausted. The hide, prepare, display and mouse-hit walkers below keep the same protocol,
     * so a change to one should be mirrored in all of them.
     */
    static int showChildElements(Player               elementIterator,
                                 Player               player,
                                 short                instanceX,
                                 short                instanceY,
                                 int                  cxs,
                                 int                  cys,
                                 int                  cxe,
                                 int                  cye) 
    {
        int generationGap;
        if (elementIterator.ElementIterator_hasMoreElements()) 
        {
            elementIterator.ElementIterator_advanceToNextElement();
            generationGap = elementIterator.ElementIterator_generationGap();
            
            // A positive gap means the next element belongs to an ancestor, so this element has no
            // children and the gap is passed up unchanged.
            if (generationGap <= 0) 
            {
        		// Only a first child opens a new sibling run. Otherwise the element continues the
        		// caller's own level, and 0 tells the caller's loop to keep going.
        		if(elementIterator.ElementIterator_currentIsFirstChild())
        		{
                    // Each child's show() consumes its own subtree and returns the gap that
                    // follows it. A gap of 0 therefore means another sibling of that child comes
                    // next.
                    while(generationGap == 0)
                    {
                    	DisplayElement element = elementIterator.ElementIterator_currentElement();

                        // show element 
                        generationGap = 
                        	element.show(elementIterator, player, elementIterator.ElementIterator_type(), 
                            					 		  instanceX, instanceY, cxs, cys, cxe, cye);                        
                    }
                    // Leaving this child level moves one generation up, so one is taken off a
                    // positive gap before it goes to the parent. For example, a gap of 2 seen here
                    // becomes 1 for the caller. A negative gap means the iterator is exhausted and
                    // is passed up as -1.
                    generationGap = (generationGap > 0)? generationGap-1: -1;
                } else {
                    generationGap = 0; // More elements follow.
                }
            }
        } else {
            generationGap = -1; // No more elements.
        }
        return generationGap;
    }

    @Override
    protected int hide(Player                elementIterator,
				       Player               player, 
				       byte                 type, 
                       short                instanceX, 
                       short                instanceY, 
                       int                  cxs, 
                       int                  cys, 
                       int                  cxe, 
                       int                  cye)
    {
        // Children are hidden first, while this element still holds the offset position that
        // show() gave it. The dirty rect below also uses that same absolute position.
        int generationGap = DisplayElement.hideChildElements(elementIterator, player, 
                                                      		 instanceX, instanceY, cxs, cys, cxe, cye);
        
        clippedAddToDirtyRect(player, 
        				      getX(), getY(), 
        					  getWidth(), getHeight(), 
        					  cxs, cys, cxe, cye);

        super.hide(elementIterator, player, type, instanceX, instanceY, cxs, cys, cxe, cye);

        // Undoes the instance offset that show() added, so that a later show() with the same
        // offset produces the same absolute position. Both calls must use the same instanceX and
        // instanceY.
        int x = getX() - instanceX;
        int y = getY() - instanceY;
		setXY((short)x, (short)y);
			
        return generationGap;
    }
    
    /**
     * Mirrors showChildElements, but calls hide() on each child.
     */
    static int hideChildElements(Player           elementIterator,
                                 Player           player, 
                                 short            instanceX,
                                 short            instanceY,
                                 int              cxs,
                                 int              cys,
                                 int              cxe,
                                 int              cye)
    {
        int generationGap;
        if (elementIterator.ElementIterator_hasMoreElements()) 
        {
            elementIterator.ElementIterator_advanceToNextElement();
            generationGap = elementIterator.ElementIterator_generationGap();
            
            if (generationGap <= 0) {
                
        		if(elementIterator.ElementIterator_currentIsFirstChild())
        		{
                    while(generationGap == 0)
                    {
                    	DisplayElement element = elementIterator.ElementIterator_currentElement();

                        // hide element 
                        generationGap = element.hide(elementIterator, 
                        								  player, 
                        								  elementIterator.ElementIterator_type(), 
                            							  instanceX, instanceY, cxs, cys, cxe, cye);                        
                    }
                    generationGap = (generationGap > 0)? generationGap-1: -1;
                } else {
                    generationGap = 0; // More elements follow.
                }
            }
        } else {
            generationGap = -1; // No more elements.
        }
        return generationGap;
    }

	
	/*********************************************************************
     * ITERATOR-BASED PREPARATION 
     *********************************************************************/
    private static int prepare(Player        elementIterator,
					           Player        player, 
					           Application   containingApp, 
					           byte          type, 
					           short         argMask, 
					           int           argOffset, 
					           EventElement  eventList,
					           short         x,
					           short         y)
    {
        if (argMask != 0) {
            // The arguments are evaluated onto the player's stack before trimming and before the
            // new element reads them in prepareArgs.
            player.evalExpression(containingApp, argOffset);
            // Bits present in argMask but outside the tag's accepted set are trimmed after
            // evaluation. For example, for a BOX with argMask 0x00C1, 0xFF80 & 0x00C1 gives excess
            // 0x0080, so only that value is dropped.
            int excess = TRIM_MASK_FOR_DISPLAY_TAG[type] & argMask;
            if (excess != 0) {
                player.trimValues(excess);
            }
        }
        
        DisplayElement newElement = Player.createElement(type, argMask);
	    // The element is registered with the iterator before its arguments and events are
	    // prepared, and before its children are walked. The children are then placed relative to
	    // this element's position.
	    elementIterator.ElementIterator_setElement(newElement);        
        
        newElement.prepareArgs(elementIterator, player, containingApp, type, argMask, eventList, x, y);
        newElement.prepareEvents(player, containingApp, type, eventList);

        return DisplayElement.prepareChildElements(elementIterator, 
        						                   player, 
        						                   containingApp, 
        						                   (short)newElement.getX(), 
        						                   (short)newElement.getY());
    }
	
	
	/**
	 * Mirrors showChildElements, but each child is created through prepare(). The instance offset
	 * passed down here is the parent's own position.
	 */
	static int prepareChildElements(Player        elementIterator,
					                Player        player, 
				                    Application   containingApp, 
					                short         instanceX, 
					                short         instanceY)
    {
        int generationGap;
        if (elementIterator.ElementIterator_hasMoreElements()) 
        {
            elementIterator.ElementIterator_advanceToNextElement();

            generationGap = elementIterator.ElementIterator_generationGap();
            if (generationGap <= 0) {
                
        		if(elementIterator.ElementIterator_currentIsFirstChild())
        		{
                    while(generationGap == 0)
                    {
                	    generationGap = prepare(elementIterator, player, containingApp, 
                	    		                elementIterator.ElementIterator_type(), 
                	     		                elementIterator.ElementIterator_argMask(), 
                	    		                elementIterator.ElementIterator_argOffset(), 
                	    		                elementIterator.ElementIterator_eventList(),
                	    		                instanceX,
                	    		                instanceY);                         
                    }
                    generationGap = (generationGap > 0)? generationGap-1: -1;
                } else {
                    generationGap = 0; // More elements follow.
                }
            }
        } else {
            generationGap = -1; // No more elements.
        }
        return generationGap;
    }


	/*********************************************************************
	 * SELECT EVENTS
	 *********************************************************************/

	protected void prepareArgs(Player        elementIterator,
			                   Player        player, 
			                   Application   containingApp, 
			                   byte          type, 
			                   short         argMask, 
			                   EventElement  eventList, 
			                   short         x, 
			                   short         y)
	{
		setXY(x, y);
	}
	
	protected void prepareEvents(Player        player,
			                     Application   containingApp, 
			                     byte          type, 
			                     EventElement  eventList)
    {
        if (eventList != null) {
            EventElement selectEvent = eventList.findEvent(DisplayElement.EVENT_SELECT);
            if (selectEvent != null) {
                // -1 means the select event has no accelerator names expression.
                int acceleratorNamesExpressionOffset = selectEvent.getAcceleratorNamesExpressionOffset();
                if (-1 != acceleratorNamesExpressionOffset) {
                    int stackIndexBeforeAccelNamesExpression = player.getEvalStackIndex();
                    player.evalExpression(containingApp, acceleratorNamesExpressionOffset);
                    // The expression may push any number of names. The count is taken as the
                    // growth of the eval stack, and each name is then popped once.
                    int acceleratorNameCount = player.getEvalStackIndex()
                            - stackIndexBeforeAccelNamesExpression;
                    Vector acceleratorKeyCodes = new Vector(acceleratorNameCount);

                    for (int nameIndex = 0; nameIndex < acceleratorNameCount; nameIndex++) {
                        // Popping returns the names in reverse order of pushing, and keys are
                        // gathered from the last index down. The resulting order is only ever used
                        // for membership tests.
                        char[] strAccel = player.popString();
                        int keyCount = player.getPlayerKeyCount(strAccel);
                        for (int keyIndex = keyCount; keyIndex-- > 0;) {
                            Integer nextKeyCode = player.getNthPlayerKey(strAccel, keyIndex);
                            acceleratorKeyCodes.addElement(nextKeyCode);
                        } // for keyIndex
                    } // for nameIndex

                    // Copies the boxed codes into an int array for
                    // matchesASelectEventAcceleratorKeyCode. An empty expression leaves an empty,
                    // non-null array.
                    int[] acceleratorKeyCodesAsInts = new int[acceleratorKeyCodes.size()];
                    for (int index = acceleratorKeyCodes.size(); index-- > 0;) {
                        acceleratorKeyCodesAsInts[index] =
                                ((Integer) acceleratorKeyCodes.elementAt(index)).intValue();
                    }

                    setSelectEventAcceleratorKeyCodes(acceleratorKeyCodesAsInts, 
                    								  selectEvent.getAction());
                }
            }
            
            // prepare function keys
            if (type == DISPLAY_FN) {
                invalidateFunctionKeys(player);
            }
        }
    }
    
	/**
	 * Walks the parallel arrays from the last element back to the first. The entries are cleared
	 * so that the array no longer refers to unprepared elements. All three arrays must be at least
	 * as long as elements.
	 */
	static void unprepareChildElements(Player              player,
			                           DisplayElement []   elements,
			                           long []             elementsTfamo,
			                           EventElement []     eventLists)
    {
        int index = elements.length;
        while (index-- > 0) {
     		DisplayElement element = elements[index];
     		byte elementType = ViewState.elementTypeFromTFAMO(elementsTfamo[index]);
     		element.unprepareArgs(player, elementType);
     		element.unprepareEvents(player, elementType, eventLists[index]);
  			// Each slot is cleared only after both of its unprepare calls have run.
  			elements[index] = null;
        }
    }
    
    protected void unprepareArgs(Player player, byte type)
    {
    }

    protected void unprepareEvents(Player player, byte type, EventElement eventList)
    {
        if (eventList != null) {
        	
            // unprepare function keys 
            if (type == DISPLAY_FN) {
                invalidateFunctionKeys(player);                
            }
            
            setSelectEventAcceleratorKeyCodes(null, null);
        }
    }

    /**
     * F1 maps to function key index 0 and F2 to index 1. Only the keys that one of this element's
     * select accelerators uses are invalidated.
     */
    private void invalidateFunctionKeys(Player player) {
        if (matchesASelectEventAcceleratorKeyCode(player.getKeyMapValue("F1"))){
            player.invalidateFunctionKey(0);
        }

        if (matchesASelectEventAcceleratorKeyCode(player.getKeyMapValue("F2"))) {
            player.invalidateFunctionKey(1);
        }
    }

    private void setSelectEventAcceleratorKeyCodes(int[] acceleratorKeyCodes, Code selectEventAction) {
        _selectEventAcceleratorKeyCodes = acceleratorKeyCodes;
        _selectEventAction = selectEventAction;
    }

    /**
     * With no accelerator codes set, nothing matches, and every key code returns false.
     */
    boolean matchesASelectEventAcceleratorKeyCode(int keyCode) 
    {
        if (_selectEventAcceleratorKeyCodes != null)
        {
            int index = _selectEventAcceleratorKeyCodes.length;
            while (index-- > 0) {
                if (keyCode == _selectEventAcceleratorKeyCodes[index]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clips the rectangle sx, sy, w, h to the half-open box (cxs, cys)-(cxe, cye) and adds it only
     * if something is left. For example, sx=5 and w=10 with cxs=0 and cxe=8 gives the span 5..8.
     * An empty or negative width or height adds nothing.
     */
    private void clippedAddToDirtyRect(Player player, 
    		                           int sx, int sy, int w, int h,
    		                           int cxs, int cys, int cxe, int cye)
    {
        int ex = sx + w;
        if (sx < cxs) sx = cxs;
        if (ex > cxe) ex = cxe;

        // The horizontal span is checked before the vertical one is computed, so a rectangle that
        // misses horizontally never touches the y values.
        if(sx < ex)
        {
            int ey = sy + h;
            if (sy < cys) sy = cys;
            if (ey > cye) ey = cye;

            if(sy < ey)
            {
                player.addToDirtyRect(sx, sy, ex, ey);
            }
        }
    }
    
    /*********************************************************************
     * DRAWING AND DRAWING UTILITY
     *********************************************************************/
    
    @Override
    protected int display(Player               elementIterator,
			              Player               player, 
			              byte                 type, 
			              PaintContext         context)
	{
    	// The render canvas is saved only when thisView is set. It is restored after this element
    	// and all its children have drawn, so any canvas switch made during that drawing is
    	// undone.
    	Canvas savedcanvas = null;
    	if (thisView != null) {
    		PlayerApp pApp = (PlayerApp)player.getPlayerApp();
    		savedcanvas = pApp.getRenderCanvas();
    	}
    	
		super.display(elementIterator, player, type, context);
        
        int retval = displayChildElements(elementIterator, player, context);
        
        if (savedcanvas != null) {
        	PlayerApp pApp = (PlayerApp)player.getPlayerApp();
        	pApp.setRenderCanvas(savedcanvas);
        }
        
        return retval;
   	}
    
    /**
     * Mirrors showChildElements, but paints each child.
     */
    static int displayChildElements(Player               elementIterator,
		     	                    Player               player,
		     	                    PaintContext         context) 
    {
        int generationGap;
        if (elementIterator.ElementIterator_hasMoreElements()) 
        {
            elementIterator.ElementIterator_advanceToNextElement();
            generationGap = elementIterator.ElementIterator_generationGap();
            
            if (generationGap <= 0) 
            {
        		if(elementIterator.ElementIterator_currentIsFirstChild())
        		{
                    while(generationGap == 0)
                    {
                    	DisplayElement element = elementIterator.ElementIterator_currentElement();
                        
                        // paint element
                        generationGap = 
                        	element.display(elementIterator, player, elementIterator.ElementIterator_type(), context);                        
                    }
                    generationGap = (generationGap > 0)? generationGap-1: -1;
                } else {
                    generationGap = 0; // More elements follow.
                }
            }
        } else {
            generationGap = -1; // No more elements.
        }
        return generationGap;
    }
	
    /*********************************************************************
     * EVENTS 
     *********************************************************************/
    /**
     * Attempts to run the select event handler for this element if this element matches
     * the provided key code.
     *
     * @param player                    the player, in whose context this code is running
     * @param containingApp             the application to which this element belongs
     * @param type                      the type of this displayElement (like BOX or LABEL)
     * @param eventElement                  the event list for this element
     * @param keyCode                   the key code to run the handler for
     *
     * @return                          true if a handler exists and was run, false otherwise
     */
    protected boolean runKeySelectEventHandler(Player               player,
                                          Application          containingApp,
                                          byte                 type,
                                          EventElement         eventElement,
                                          Integer              keyCode)
    {
        // _selectEventAction is set together with the key codes in prepareEvents, so a match means
        // there is an action to run.
        if (eventElement != null && matchesASelectEventAcceleratorKeyCode(keyCode)) {
            player.evalBlock(containingApp, _selectEventAction);
            return true;
        }
        return false;
    }
    

    /**
     * Runs the select event handler for the first displayElement in the elements list matches
     * the provided key code.
     *
     * @param player                    the player, in whose context this code is running
     * @param containingApp             the application to which this element belongs
     * @param elements                   a list of displayelements to search
     * @param keyCode                   the key code to run the handler for
     *
     * @return                          true if a handler exists and was run, false otherwise
     */
    static boolean runKeySelectEventHandler(Player             player,
                                         Application        containingApp,
                                         DisplayElement []   elements,
                                         long []             elementsTfamo,
                                         EventElement []     eventLists,
                                         Integer            keyCode)
    {
        // Walks from the last index down, so the front-most element gets the first chance. The
        // search stops at the first element that handles the key.
        int index = elements.length;
        while (index-- > 0) {
            byte elementType = ViewState.elementTypeFromTFAMO(elementsTfamo[index]);
            if (elements[index].runKeySelectEventHandler(player, containingApp,
                                                       elementType, eventLists[index],
                                                       keyCode)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs the select event handler of the given event element.
     *
     * @param player                   The player, in whose context this code is running
     * @param containingApp            The application to which this element belongs
     * @param eventElement             The select event element to run
     * @param mouseCoordinates         The mouse cursor coordinates in an array
     *
     * @return                         always true
     */
    protected boolean runMouseSelectEventHandler(Player               player,
            Application          containingApp,
            EventElement         eventElement,
            int []               mouseCoordinates) 
    {
    	// Bounds were already checked within getMouseHitCandidates()
    		Code code = eventElement.getAction();
    		player.evalBlock(containingApp, code);
    		return true;
    }

    
    /**
     * Get mouse hit candidates.
     *
     * @param player                    the player, in whose context this code is running
     * @param containingApp             the application to which this element belongs
     * @param type                      the type of this displayElement (like BOX or LABEL)
     * @param eventList                 the event list for this element
     * @param mouseCoordinates              the mouse cursor coordinates
     * @param candidates_out            A Vector replaced with this element on a hit. ViewElements.
     * @param eventElements_out             A Vector replaced with the hit event element. EventElements.
     * @param containingApps_out            A Vector replaced with the hit application. Applications.
     *
     * @return                          the generation gap left after the child elements
     */
    protected int getMouseHitCandidates(Player               elementIterator,
                                         Player               player,
                                         Application          containingApp,
                                         byte                 type,
                                         EventElement         eventList,
                                         int []               mouseCoordinates,
                                         Vector               candidates_out,
                                         Vector               eventElements_out,
                                         Vector               containingApps_out)
    {
        // A hit replaces any earlier candidate. Children are tested after their parent, so a child
        // that also has a select event overrides its parent. Later siblings override earlier ones
        // too.
        if (eventList != null) {
            int relativeX = mouseCoordinates[0] - getX();
            int relativeY = mouseCoordinates[1] - getY();
            // The bounds are half-open. With x=10 and width=5, the hit columns are 10..14.
            if ((relativeX >= 0) && (relativeX < getWidth()) &&
                (relativeY >= 0) && (relativeY < getHeight())) {
                EventElement eventElement = eventList.findEvent(EVENT_SELECT);
                if (eventElement != null) {
                    candidates_out.removeAllElements();
                    candidates_out.addElement(this);

                    eventElements_out.removeAllElements();
                    eventElements_out.addElement(eventElement);

                    containingApps_out.removeAllElements();
                    containingApps_out.addElement(containingApp);
                }
            }
        }

        // Children are visited even if this element has no events, so that the iterator advances
        // past the whole subtree.
        int genGap = getMouseHitCandidatesFromChildElements(elementIterator, player, containingApp,
						                             mouseCoordinates,
						                             candidates_out,
						                             eventElements_out,
						                             containingApps_out);
        return genGap;
    }


    
    
    /**
     * Get mouse hit candidates.
     *
     * @param player                    the player, in whose context this code is running
     * @param containingApp             the application to which this element belongs
     * @param mouseCoordinates              the mouse cursor coordinates (x, y)
     * @param candidates_out            A Vector receiving the hit element.
     * @param eventElements_out         A Vector receiving the hit event element.
     * @param containingApps_out        A Vector receiving the hit application.
     *
     * @return  generationGap           the final number of iterator calls up-to-date by this call
     *                                  considering returns from nested calls
     */
    static int getMouseHitCandidatesFromChildElements(Player             elementIterator,
    								                  Player             player,
    								                  Application        containingApp, 
    								                  int []             mouseCoordinates,
    								                  Vector             candidates_out,
    								                  Vector             eventElements_out,
    								                  Vector             containingApps_out)
    {
        int generationGap;
        if (elementIterator.ElementIterator_hasMoreElements()) 
        {
            elementIterator.ElementIterator_advanceToNextElement();
            generationGap = elementIterator.ElementIterator_generationGap();
            
            if (generationGap <= 0) 
            {
        		if(elementIterator.ElementIterator_currentIsFirstChild())
        		{
                    while(generationGap == 0)
                    {
                    	DisplayElement element = elementIterator.ElementIterator_currentElement();
                        generationGap = element.getMouseHitCandidates(elementIterator, player, 
                        											  containingApp, 
                        											  elementIterator.ElementIterator_type(),
                        											  elementIterator.ElementIterator_eventList(), 
                        											  mouseCoordinates, 
                        											  candidates_out, 
                        											  eventElements_out, 
                        			                                  containingApps_out);
                    }
                    generationGap = (generationGap > 0)? generationGap-1: -1;
                } else {
                    generationGap = 0; // More elements follow.
                }
            }
        } else {
            generationGap = -1; // No more elements.
        }
        return generationGap;
    }


    
    
    /**
     * Attempts to run the pointer or select event handler for the given elements if they match the
     * passed in pointer activity.
     *
     * @param player                    the player, in whose context this code is running
     * @param containingApp             the application to which this element belongs
     * @param elements                  a list of displayelements to search starting with the front-most
     * @param params                    the pointer parameters (x, y, action)
     *
     * @return                          true if a handler was run, false otherwise
     */
    static boolean runPointerEventHandler(Player               player,
                                         Application          containingApp,
                                         DisplayElement []    elements,
                                         long []              elementsTfamo,
                                         EventElement []      eventLists,
                                         int []               params)
    {
        // Walks front-most first and stops at the first element that reports the pointer activity
        // as handled.
        int index = elements.length;
        while (index-- > 0) {
            byte elementType = ViewState.elementTypeFromTFAMO(elementsTfamo[index]);
            if (elements[index].runPointerEventHandler(player, containingApp,
                                                      elementType, eventLists[index],
                                                      params)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Attempts to run the pointer or select event handler for this element if this element is
     * underneath the provided coordinates, or if the pointer moved off of the element.
     *
     * @param player                    the player, in whose context this code is running
     * @param containingApp             the application to which this element belongs
     * @param type                      the type of this displayElement (like BOX or LABEL)
     * @param eventList                 the event list for this element
     * @param params                    the pointer parameters (x, y, action)
     *
     * @return                          true if the pointer activity was handled, false otherwise
     */
    protected boolean runPointerEventHandler(Player               player,
                                          Application          containingApp,
                                          byte                 type,
                                          EventElement         eventList,
                                          int []               params)
    {
        // params holds x, y and an action code at index 2. The on-select down and up actions are
        // paired for the select event: down records this element as the target, and up runs the
        // select action only when it lands on that same target.
        if (eventList != null) {

            if ((params[2] == Player.POINTER_ON_SELECT_DOWN) ||
                (params[2] == Player.POINTER_ON_SELECT_UP)) {

                EventElement eventElement = eventList.findEvent(EVENT_SELECT);

                if (eventElement != null) {

                    // Ensure the mouse cursor is in-bounds.
                    int relativeX = params[0] - getX();
                    int relativeY = params[1] - getY();
                    if ((relativeX >= 0) && (relativeX < getWidth()) &&
                        (relativeY >= 0) && (relativeY < getHeight())) {

                        if (params[2] == Player.POINTER_ON_SELECT_DOWN) {
                            player.setOnSelectTargetDisplayElement(this);
                        } else {
                            DisplayElement prevElement = player.getOnSelectTargetDisplayElement();
                            // The select action runs only when the release lands on the element
                            // that received the starting action. The stored target is cleared in
                            // either case.
                            if (prevElement != null && equals(prevElement)) {
                                player.setSelectedCoordinates(params[0], params[1], relativeX, relativeY);
                                Code code = eventElement.getAction();
                                player.evalBlock(containingApp, code);
                            }
                            player.setOnSelectTargetDisplayElement(null);
                        }
                        return true;
                    }
                }
            } else {

                // Every other action is dispatched to the pointer event handler.
                EventElement eventElement = eventList.findEvent(Player.EVENT_POINTER);


		        // Only a non-NULL event handler with the coordinates inside this element
		        //  will be processed.
		        if (eventElement != null) {

		            // Ensure the mouse cursor is in-bounds.
		            int relativeX = params[0] - getX();
		            int relativeY = params[1] - getY();
		            if ((relativeX >= 0) && (relativeX < getWidth()) &&
		                (relativeY >= 0) && (relativeY < getHeight())) {

		            	// For a move inside the bounds, enter is reported when the pointer reaches a
		            	// new target element. Staying on the same target only updates the
		            	// coordinates and runs no handler.
		            	if (params[2] == Player.POINTER_MOVEMENT_MOVED) {
		            		DisplayElement prevElement = player.getPointerTargetDisplayElement();
		            		
		            		if (prevElement == null) {
		            			player.setPointerMovementType(Player.POINTER_MOVEMENT_ENTER);
		            			player.setPointerCoordinates(params[0], params[1], relativeX, relativeY);
			                    Code code = eventElement.getAction();
			                    player.evalBlock(containingApp, code);
			                    player.setPointerTargetDetails(this, eventElement, containingApp);
			                    		            			
		            		} else if (!equals(prevElement)) {
		            			
		            			// leave the previous target first
		            			player.setPointerMovementType(Player.POINTER_MOVEMENT_LEAVE);
		            			// Assumes the player stored an event element together with every
		            			// non-null pointer target. setPointerTargetDetails always stores
		            			// the two together.
		            			Code prevAction = player.getPointerTargetEventElement().getAction();
		            			if (prevAction != null) {
		            				
		            				int prevRelativeX = params[0] - prevElement.getX();
		            				int prevRelativeY = params[1] - prevElement.getY();
		            				Application prevContainingApp = player.getPointerTargetContainingApp();
		            				player.setPointerCoordinates(params[0], params[1], prevRelativeX, prevRelativeY);
		    		                player.evalBlock(prevContainingApp, prevAction);
		            			}
		
		            			player.setPointerMovementType(Player.POINTER_MOVEMENT_ENTER);
		            			player.setPointerCoordinates(params[0], params[1], relativeX, relativeY);
			                    Code code = eventElement.getAction();
			                    player.evalBlock(containingApp, code);
			                    player.setPointerTargetDetails(this, eventElement, containingApp);
		            			
		            		} else {
			                    player.setPointerCoordinates(params[0], params[1], relativeX, relativeY);
		            		}
		            		
		            		return true;
		            		
		            	}
		            	
		                // For actions other than a move, the target details and coordinates are set
		                // before the handler runs, so the handler can read them.
		                if (params[2] == Player.POINTER_MOVEMENT_DOWN) {
		                    player.setPointerMovementType(Player.POINTER_MOVEMENT_DOWN);
		                } else {
		                    player.setPointerMovementType(Player.POINTER_MOVEMENT_UP);
		                }
		
		                player.setPointerTargetDetails(this, eventElement, containingApp);
		                player.setPointerCoordinates(params[0], params[1], relativeX, relativeY);
		                Code code = eventElement.getAction();
		                
		                player.evalBlock(containingApp, code);
		                
		                return true;
					} else {
	            		// For a move outside the bounds, the element that is still the pointer
	            		// target gets a leave call and is then cleared. It returns false, so
	            		// elements behind it can still claim the pointer.
	            		if ((params[2] == Player.POINTER_MOVEMENT_MOVED)) {
		            		DisplayElement prevElement = player.getPointerTargetDisplayElement();
		            		
		            		if (prevElement != null && equals(prevElement)) {
			            		player.setPointerMovementType(Player.POINTER_MOVEMENT_LEAVE);
	                            // relativeX and relativeY lie outside this element's size here,
	                            // and may be negative.
	                            player.setPointerCoordinates(params[0], params[1], relativeX, relativeY);
			                    Code code = eventElement.getAction();
			                    player.evalBlock(containingApp, code);
		                        player.setPointerTargetDetails(null, null, null);
		            		}
		            		
		            		return false;
	            		}
					}
		        }
            }
        }

        return false;
    }

    
    /**
     * Attempts to run the event handler of the given type for this element.
     *
     * @param player                    the player, in whose context this code is running
     * @param containingApp             the application to which this element belongs
     * @param type                      the type of this displayElement (like BOX or LABEL)
     * @param eventList                 the event list for this element
     * @param eventType                 the type of the event to run
     *
     * @return                          true if a handler exists and was run, false otherwise
     */
    protected boolean runNonSelectEventHandler(Player               player,
                                            Application          containingApp,
                                            byte                 type,
                                            EventElement         eventList,
                                            int                  eventType)
    {
        if (eventList != null) {
            EventElement event = eventList.findEvent(eventType);
            if (event != null) {
                Code code = event.getAction();
                player.evalBlock(containingApp, code);
                return true;
            }
        }
        return false;
    }
    

    /**
     * Attempts to run the event handler of the given type for the given elements.
     *
     * @param player                    the player, in whose context this code is running
     * @param containingApp             the application to which this element belongs
     * @param elements                  the list of display elements containing events
     * @param eventLists                the list of event lists containing event data
     * @param eventType                 the type of the event to run
     *
     * @return                          true if a handler exists and was run, false otherwise
     */
    static boolean runNonSelectEventHandler(Player               player,
                                          Application          containingApp,
                                          DisplayElement []    elements,
                                          long []              elementsTfamo,
                                          EventElement []      eventLists,
                                          int                  eventType)
    {
        int index = elements.length;
        while (index-- > 0) {
            byte elementType = ViewState.elementTypeFromTFAMO(elementsTfamo[index]);
            if (elements[index].runNonSelectEventHandler(player, containingApp, elementType,
                                                      eventLists[index], eventType)) {
                return true;
            }
        }
        return false;
    }
    
       


    /**
     * Attempts to get the element with an correct event element for this element if this element matches
     * the provided args.
     *
     * @param type                      the type of this displayElement (like BOX or LABEL)
     * @param eventList                 the event list for this element
     * @param eventType                 the event type to check for
     * @param keyCode                   the keyCode value for key event types
     *
     * @return                          this element if a handler exists, otherwise null
     */
    protected DisplayElement getElement(byte                 type,
                            EventElement         eventList,
                            int                  eventType,
                            int                  keyCode)
    {
        if (eventList != null) {
            // Select events are matched by accelerator key code. Every other event type only needs
            // a handler to be present, and keyCode is then ignored.
            if (eventType == EVENT_SELECT) {
                if (matchesASelectEventAcceleratorKeyCode(keyCode)) {
                    return this;
                }
            } else {
                EventElement selectEvent =
                    eventList.findEvent(eventType);
                if( selectEvent != null )
                {
                    return this;
                }
            }
        }
        
        return null;
    }

    
    /**
     * Finds the first displayElement in the elements list, starting with the front-most,
     * that has a handler for the given event.
     *
     * @param elements                   a list of displayelements to search
     * @param eventType
     * @param keyCode
     *
     * @return                          the first DisplayElement to have the correct event callback method
     */
    static DisplayElement getElement(DisplayElement []   elements, 
    									 long []             elementsTfamo,
    									 EventElement []     eventLists, 
    							         int                 eventType, 
    							         int                 keyCode)
    {
        // Searched from the last index down, so the front-most element with a matching handler
        // wins.
        int index = elements.length;
        while (index-- > 0) 
        {
            DisplayElement element = elements[index];
            byte elementType = ViewState.elementTypeFromTFAMO(elementsTfamo[index]);
            DisplayElement result = 
            	element.getElement(elementType, eventLists[index], eventType, keyCode);
            if (result != null) {
                return result;
            }
        }
        
        return null;
    }
    
    void cgc_markReferenced(Player player) {
    }

    /**
     * Marks every prepared element. The array must contain no null entries.
     */
    static void cgc_markAllReferenced(Player player, DisplayElement[] preparedElements) {
        for (int index = preparedElements.length ; index-- > 0 ; ) {
            preparedElements[index].cgc_markReferenced(player);
        }
    }

}
