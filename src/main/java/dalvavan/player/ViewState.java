/*
 * Holds one view state: a packed value id, tables of packed display elements, an optional action
 * with a delay expression, and component event handlers; states chain through setNext. Values are
 * packed into one int: an int without the marker bits is stored as is, while strings, booleans and
 * marker-colliding ints carry the marker, and strings and such ints also carry a slot in the
 * player's pool. prepare builds the DisplayElement array, optionally shows it, binds component
 * handlers and evaluates the delay. unprepare reverses these steps. The display and event methods
 * do nothing or return null/false until prepare has filled _preparedElements.
 */
package dalvavan.player;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.PaintContext;

import java.util.Vector;

import dalvavan.player.android.ViewElement;

public final class ViewState extends ViewElement {
	
	//Const
	static final long TFAMAO_TYPES_MASK     = 0xff00000000000000l;
	/**
	 * With the type mask above, these split each packed element long into bits 56–63 type, 48–55
	 * flags, 32–47 argument mask and 0–31 argument offset.
	 */
	static final long TFAMAO_FLAGS_MASK     = 0x00ff000000000000l;
	static final long TFAMAO_ARGMASK_MASK   = 0x0000ffff00000000l;
	static final long TFAMAO_ARGOFFSET_MASK = 0x00000000ffffffffl;
	
	/**
	 * Positions inside the three-entry array built by createComponentEventHandler.
	 */
	static final int COMPONENTEVENT_INDEX_EVENTINDEX		= 0;
	static final int COMPONENTEVENT_INDEX_INSTANCEEXPRESSION= 1;
	static final int COMPONENTEVENT_INDEX_HANDLER			= 2;
	
	/**
	 * Value id layout: the marker 0x68000000 in the bits of the marker mask, the type in bits
	 * 20–21, the pooled flag in bit 22 and a pool index in the low 20 bits. For example, a string
	 * pooled at index 5 gives 0x68000000|0x00400000|0x00100000|5 = 0x68500005.
	 */
	static final int VALUE_INTIDS_METADATA_MASK         = 0xfff00000;
	static final int VALUE_INTIDS_METADATA_MARKER_MASK  = 0xf8000000;
	static final int VALUE_INTIDS_METADATA_MARKER       = 0x68000000;
	static final int VALUE_INTIDS_TYPE_MASK             = 0x00300000;
	static final int VALUE_INTIDS_TYPE_INT              = 0x00000000;
	static final int VALUE_INTIDS_TYPE_STRING           = 0x00100000;
	static final int VALUE_INTIDS_TYPE_BOOLEAN          = 0x00200000;
	static final int VALUE_INTIDS_POOLED_FLAG           = 0x00400000;
	static final int VALUE_INTIDS_POOL_INDEX_MASK       = 0x000fffff;
	
	//Field-Macros
	static byte elementTypeFromTFAMO(long l)			{ return (byte)((l&TFAMAO_TYPES_MASK)>>>(7*8)); }
	/**
	 * Replaces the type byte and keeps the low 56 bits of l.
	 */
	static long setTFAMOElementType(long l,byte b)		{ return ((((long)b)<<(7*8))&TFAMAO_TYPES_MASK) | (l&(0xffffffffffffffl)); }
	static byte elementFlagsFromTFAMO(long l)			{ return (byte)((l&TFAMAO_FLAGS_MASK)>>>(6*8)); }
	/**
	 * ORs the flag bits in without clearing the others; clearTFAMOElementFlag below removes only
	 * the given bits.
	 */
	static long setTFAMOElementFlag(long l,byte b)		{ return ((((long)b)<<(6*8))&TFAMAO_FLAGS_MASK) | l; }
	static long clearTFAMOElementFlag(long l,byte b)	{ return (~((((long)b)<<(6*8))&TFAMAO_FLAGS_MASK)) & l; }
	static short elementArgMaskFromTFAMO(long l)		{ return (short)((l&TFAMAO_ARGMASK_MASK)>>>(4*8)); }
	/**
	 * The &0xffff stops a negative short from sign-extending into the flag and type bytes once
	 * widened to long.
	 */
	static long setTFAMOElementArgMask(long l,short s)	{ return (~(TFAMAO_ARGMASK_MASK)) & l | (((s)&0xffffl)<<(4*8)); }
	static int elementArgOffsetFromTFAMO(long l)		{ return (int)((l&TFAMAO_ARGOFFSET_MASK)>>>(0)); }
	/**
	 * The &0xffffffff likewise stops a negative int from sign-extending over the upper 32 bits.
	 */
	static long setTFAMOElementArgOffset(long l,int i)	{ return (~(TFAMAO_ARGOFFSET_MASK)) & l | (((i)&0xffffffffl)<<(0)); }

	
	
	//Constructor
	private ViewState(int yourValueIntId) {
		this._valueIntId = yourValueIntId;
	}
	
	/**
	 * A non-null string wins over a boolean, and a boolean over the int.
	 */
	public static ViewState createViewState(Player player,int intval,char[] stringval,Object booleanval,int varIndex,int flattenedArrayDims) {
		int valueIntId;
		if(stringval!=null) {
			valueIntId = (VALUE_INTIDS_METADATA_MARKER |
					VALUE_INTIDS_POOLED_FLAG           |
					VALUE_INTIDS_TYPE_STRING           |
					player.allocateNewPooledVariable(stringval));
		} else if(booleanval != null) {
			// Compared by identity, so any non-null object other than Player.BOOLEAN_TRUE encodes
			// false.
			if(Player.BOOLEAN_TRUE == booleanval) {
				valueIntId = VALUE_INTIDS_METADATA_MARKER | VALUE_INTIDS_TYPE_BOOLEAN | 1;
			} else {
				valueIntId = VALUE_INTIDS_METADATA_MARKER | VALUE_INTIDS_TYPE_BOOLEAN;
			}
		} else {
			// An int whose top bits match the marker would be read back as encoded, so it goes to
			// the pool. For example, 42 is stored as is, while 0x68000001 is pooled.
			if((intval & VALUE_INTIDS_METADATA_MARKER_MASK) != VALUE_INTIDS_METADATA_MARKER) {
				valueIntId = intval;
			} else {
				// an int colliding with the marker pattern is stored in the pool
				valueIntId = (VALUE_INTIDS_METADATA_MARKER |
						VALUE_INTIDS_POOLED_FLAG           |
						VALUE_INTIDS_TYPE_INT              |
						player.allocateNewPooledVariable(new int[]{intval}));
			}
		}
		return new ViewState(valueIntId);
	}
	
	void dispose(Player player) {
		// Only pooled ids hold a pool slot; plain ints and booleans have nothing to release.
		if((this._valueIntId & VALUE_INTIDS_METADATA_MARKER_MASK) == VALUE_INTIDS_METADATA_MARKER) {
			if(0 != (this._valueIntId & VALUE_INTIDS_POOLED_FLAG)) {
				player.releasePooledVariable(this._valueIntId & VALUE_INTIDS_POOL_INDEX_MASK);
			}
		}
	}
	
	public ViewState duplicate(Player player) {
		int clonedValueIntId;
		if((this._valueIntId & VALUE_INTIDS_METADATA_MARKER_MASK) == VALUE_INTIDS_METADATA_MARKER) {
			if(0 != (this._valueIntId & VALUE_INTIDS_POOLED_FLAG)) {
				// Type bits 0 mean a pooled int; otherwise a pooled string, since booleans are
				// never pooled. The copy gets its own pool slot, so disposing either state leaves
				// the other readable.
				if(0 == (this._valueIntId & VALUE_INTIDS_TYPE_MASK)) {
					int intvalue = player.getPooledVariableIntValue(this._valueIntId & VALUE_INTIDS_POOL_INDEX_MASK);
					clonedValueIntId = this._valueIntId & (~ VALUE_INTIDS_POOL_INDEX_MASK);
					clonedValueIntId |= player.allocateNewPooledVariable(new int[]{intvalue});
				} else {
					char[] stringvalue = player.getPooledVariableStringValue(this._valueIntId & VALUE_INTIDS_POOL_INDEX_MASK);
					clonedValueIntId = this._valueIntId & (~ VALUE_INTIDS_POOL_INDEX_MASK);
					clonedValueIntId |= player.allocateNewPooledVariable(stringvalue);
				}
			} else {
				clonedValueIntId = this._valueIntId;
			}
		} else {
			clonedValueIntId = this._valueIntId;
		}
		
		ViewState newViewState = new ViewState(clonedValueIntId);
		// Element tables, action and handler list are shared by reference with the original.
		newViewState._elements_types_flags_argMasks_argOffsets = this._elements_types_flags_argMasks_argOffsets;
		newViewState._elements_eventList = this._elements_eventList;
		newViewState._elements_generationGap = this._elements_generationGap;
		newViewState._delayOffs = this._delayOffs;
		newViewState._action = this._action;
		// Prepared state is not carried over: the copy starts unprepared, with _preparedElements
		// and _componentsBoundToHandlers null.
		newViewState._prepared = false;
		newViewState.setComponentEventHandlers(this._componentEventHandlers);
		return newViewState;
	}
	
	/**
	 * The caller must know the state holds an int; the pool read assumes the marker means a pooled
	 * int.
	 */
	int getIntValue(Player player) {
		return ((this._valueIntId & VALUE_INTIDS_METADATA_MARKER_MASK) != VALUE_INTIDS_METADATA_MARKER) ?
					this._valueIntId :
					player.getPooledVariableIntValue(this._valueIntId & VALUE_INTIDS_POOL_INDEX_MASK);
	}
	
	char[] getStringValue(Player player) {
		// Does no type check and always reads the pool, so it applies only to string states.
		return player.getPooledVariableStringValue(this._valueIntId & VALUE_INTIDS_POOL_INDEX_MASK);
	}
	
	Object getBooleanValue() {
		// Compares the whole id, so every id except the encoded true gives BOOLEAN_FALSE.
		return (VALUE_INTIDS_METADATA_MARKER | VALUE_INTIDS_TYPE_BOOLEAN | 1) == this._valueIntId ? Player.BOOLEAN_TRUE : Player.BOOLEAN_FALSE;
	}
	
	//Methods on Lists
	
	void setNext(ViewState viewState) { this._next = viewState; }
	ViewState getNext() { return this._next; }
	
	//ACTION
	
	void setElements(long[] elements_types_flags_argMasks_argOffsets,EventElement[] elementList_eventList,int[] elementList_generationGap) {
		this._elements_types_flags_argMasks_argOffsets = elements_types_flags_argMasks_argOffsets;
		this._elements_eventList = elementList_eventList;
		this._elements_generationGap = elementList_generationGap;
	}
	
	/**
	 * delayOffs is a code offset evaluated in prepare; Code.NO_CODE_OFFSET means a delay of 0.
	 */
	public void setAction(int delayOffs,Code action) {
		this._delayOffs = delayOffs;
		this._action = action;
	}
	
	public Code getAction() {
		return this._action;
	}
	
	//Component Events
	void setComponentEventHandlers(Object[][] componentEventHandlers) {
		this._componentEventHandlers = componentEventHandlers;
	}
	
	static Object[] createComponentEventHandler(int eventIndex, Code instanceExpression, Code handler) {
		// The entry order must match the COMPONENTEVENT_INDEX_* constants read in prepare.
		return new Object[]{new Integer(eventIndex), instanceExpression, handler};
	}
	
	boolean isPrepared() { return this._prepared; }
	
	void show(Player player,short instanceX,short instanceY,int cxs,int cys,int cxe,int cye) {
		if(null != this._elements_types_flags_argMasks_argOffsets) {
			// Passes _preparedElements, so it relies on prepare having run; cxs..cye bound the
			// area affected.
			player.ElementIterator_showChildElements(this._preparedElements,
					this._elements_types_flags_argMasks_argOffsets,
					this._elements_eventList,
					this._elements_generationGap,
					instanceX,
					instanceY,
					cxs,
					cys,
					cxe,
					cye);
        }
	}
	
	void hide(Player player,short instanceX,short instanceY,int cxs,int cys,int cxe,int cye) {
		if(null != this._elements_types_flags_argMasks_argOffsets) {
			player.ElementIterator_hideChildElements(this._preparedElements,
					this._elements_types_flags_argMasks_argOffsets,
					this._elements_eventList,
					this._elements_generationGap,
					instanceX,
					instanceY,
					cxs,
					cys,
					cxe,
					cye);
        }
	}
	
	int prepare(Player player,Application containingApp,boolean isVisible,short instanceX,short instanceY) {
		if(null != this._elements_types_flags_argMasks_argOffsets) {
			// One slot per packed element. Elements are prepared at (0,0); the instance offset is
			// applied only when showing.
			this._preparedElements = new DisplayElement[this._elements_types_flags_argMasks_argOffsets.length];
			player.ElementIterator_prepareChildElements(this._preparedElements,
						this._elements_types_flags_argMasks_argOffsets,
						this._elements_eventList,
						this._elements_generationGap,
							containingApp,
						(short)0,
						(short)0);
		}
		if(isVisible) {
			// A clip of 0..Integer.MAX_VALUE on both axes covers every element.
			this.show(player, instanceX, instanceY, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
		}
		
		if(null != this._componentEventHandlers) {
            int eventCount = this._componentEventHandlers.length;
            
            if(null == this._componentsBoundToHandlers) {
            	// Allocated on the first prepare after construction or unprepare, and indexed in
            	// step with _componentEventHandlers.
            	this._componentsBoundToHandlers = new Component[eventCount];
            }
            
            for(int iEvent = 0; iEvent < eventCount; iEvent ++) {
            	Object componentEvent[] = this._componentEventHandlers[iEvent];
            	// The instance expression leaves an InterfaceReference on the player stack, which
            	// is popped next.
            	player.evalBlock(containingApp, (Code)(componentEvent[COMPONENTEVENT_INDEX_INSTANCEEXPRESSION]));
            	
            	InterfaceReference reference = player.popReference();
            	Component instance = reference.getComponent();
            	// A reference without a component leaves its slot null, and unprepare and
            	// cgc_markReferenced skip it.
            	if(null != instance) {
            		int ifxId = reference.getInterfaceId();
            		// Passing this lets unprepare remove these bindings with
            		// deactivateEventHandlers(this).
            		instance.activateEventHandler(ifxId,
            				((Integer)componentEvent[COMPONENTEVENT_INDEX_EVENTINDEX]).intValue(),
            				containingApp,
            				(Code)componentEvent[COMPONENTEVENT_INDEX_HANDLER],
            				this);
            		this._componentsBoundToHandlers[iEvent] = instance;
            	}
            }
		}
		
		int delay = 0;
		// The delay expression runs after handlers are bound; its int result is returned to the
		// caller.
		if(Code.NO_CODE_OFFSET != this._delayOffs) {
			player.evalExpression(containingApp,this._delayOffs);
			delay = player.popInt();
		}
		
		this._prepared = true;
		return delay;
	}
	
	void unprepare(Player player,boolean isVisible,short instanceX,short instanceY) {
		if (isVisible) {
			// Hidden before the elements are unprepared, because hide still walks
			// _preparedElements.
			this.hide(player, instanceX, instanceY,
								0,
								0,
								Integer.MAX_VALUE,
								Integer.MAX_VALUE);
		}
		if(null != this._elements_types_flags_argMasks_argOffsets) {
			DisplayElement.unprepareChildElements(player,
					this._preparedElements,
					this._elements_types_flags_argMasks_argOffsets,
					this._elements_eventList);
		}
		
        if(null != this._componentsBoundToHandlers) {
        	final int activeComponentsCount = this._componentsBoundToHandlers.length;
                        
            for(int iActiveComponent = 0; iActiveComponent < activeComponentsCount; iActiveComponent ++) {
                final Component instance = this._componentsBoundToHandlers[iActiveComponent];
                if(null != instance) {
                        instance.deactivateEventHandlers(this);
                }
            }
            // Dropping the bound components and scheduling a collection lets components referenced
            // only from here be reclaimed.
            this._componentsBoundToHandlers = null;
            
            player.scheduleGC();
        }
		
		this._preparedElements = null;
		this._prepared = false;
		
		// Removes any player tasks registered with this state as sponsor, so none outlive the
		// prepared state.
		player.cancelTasksSponsoredBy(this);
	}
	
	void display(Player player,PaintContext canvas) {
		if(null != this._elements_types_flags_argMasks_argOffsets) {
			player.ElementIterator_displayChildElements(this._preparedElements,
					this._elements_types_flags_argMasks_argOffsets,
					this._elements_eventList,
					this._elements_generationGap,
					canvas);
		}
	}
	
	DisplayElement getElement(int eventType,int eventKey) {
		// Null before prepare and after unprepare.
		return (null != this._preparedElements) ?
				DisplayElement.getElement(this._preparedElements,this._elements_types_flags_argMasks_argOffsets,this._elements_eventList,eventType,eventKey) :
				null;
	}
	
	boolean runKeySelectEventHandler(Player player,Application containingApp,Integer key) {
		return (null != this._preparedElements) ?
				DisplayElement.runKeySelectEventHandler(player, containingApp, this._preparedElements,
							this._elements_types_flags_argMasks_argOffsets, this._elements_eventList, key) :
				false;
	}
	
	/**
	 * Adds matches to the three output vectors; adds nothing when the state has no element table.
	 */
	void getMouseHitCandidates(Player player,Application containingApp,int[] mouseCoordinates,Vector candidates_out, Vector eventElements_out, Vector containingApps_out) {
		if(this._elements_types_flags_argMasks_argOffsets != null) {
			player.ElementIterator_getMouseHitCandidates(
								this._preparedElements,
								this._elements_types_flags_argMasks_argOffsets,
								this._elements_eventList,
								this._elements_generationGap,
								containingApp, mouseCoordinates,
								candidates_out,
								eventElements_out,
								containingApps_out);
		}
	}
	
	boolean runNonSelectEventHandler(Player player,Application containingApp, int eventType) {
		return (null != this._preparedElements) ?
				DisplayElement.runNonSelectEventHandler(player,
						containingApp,
						this._preparedElements,
						this._elements_types_flags_argMasks_argOffsets,
						this._elements_eventList,
						eventType) :
				false;
	}
	
	boolean runPointerEventHandler(Player player,Application containingApp,int[] params) {
		return (null != this._preparedElements) ?
				DisplayElement.runPointerEventHandler(player,
						containingApp,
						this._preparedElements,
						this._elements_types_flags_argMasks_argOffsets,
						this._elements_eventList,
						params) :
				false;
	}
	
	/**
	 * Marks prepared elements and bound components so the player's collector keeps them.
	 */
	void cgc_markReferenced(Player player) {
		if(null != this._preparedElements) {
			DisplayElement.cgc_markAllReferenced(player, this._preparedElements);
		}
		
        if(null != this._componentsBoundToHandlers) {
        	final int activeComponentsCount = this._componentsBoundToHandlers.length;
                        
            for(int iActiveComponent = 0; iActiveComponent < activeComponentsCount; iActiveComponent ++) {
                final Component instance = this._componentsBoundToHandlers[iActiveComponent];
                if(null != instance) {
                        player.cgc_process_component(instance);
                }
            }
        }
	}
	
	//Data-Members
	private ViewState _next;
	private int _delayOffs = Code.NO_CODE_OFFSET;
	private boolean _prepared = false;
	
	private Code _action;
	/**
	 * Each entry is a three-entry array from createComponentEventHandler.
	 */
	private Object[][] _componentEventHandlers;
	
    private Component[] _componentsBoundToHandlers;
	
	private long[] _elements_types_flags_argMasks_argOffsets;
    private EventElement[] _elements_eventList;
    private int[] _elements_generationGap;
    private DisplayElement[] _preparedElements;

    /**
     * The packed value id, fixed at construction; duplicate builds a new one instead of sharing a
     * pool slot.
     */
    private final int _valueIntId;

}
