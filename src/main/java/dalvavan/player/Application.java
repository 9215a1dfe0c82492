/*
 * Loads an application, partition or component from a tagged binary stream and keeps its state
 * while it runs. decode checks a header and then reads nested tag sections that fill the string
 * table, variable ids, functions, view states, templates and interfaces. Imports are resolved
 * against ancestor applications, which share pooled slots, Code objects and view-state holders.
 * The copy constructor clones a decoded prototype into a component instance with fresh pooled
 * storage and duplicated view states. At run time, variables are read and written through int ids:
 * each write to a state variable re-selects the variable's active view state, and input handling,
 * painting and garbage marking walk the prepared states and the dynamic instance elements.
 */
package dalvavan.player;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.PaintContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance holds the decoded tables of an application, a partition, a component class or a
 * component instance. As a Component it also answers interface lookups and calls, and it paints,
 * shows and hides its content.
 */
public final class Application extends Component {

    /**
     * decode reads a UTF string after the version fields and rejects the stream unless it equals
     * this text exactly.
     */
    private static final String COPYRIGHT = "Copyright DalvaVan Inc.";
    /**
     * decode rejects the stream unless its first version byte equals MAJOR_VERSION.
     */
    private static final int MAJOR_VERSION = 3;
    private static final int MINOR_VERSION = 0;

    /**
     * decode requires the stream to start with exactly this int, read big-endian by
     * DataInputStream.readInt.
     */
    private static final int HEADER = 1969906275;
    
    /**
     * Top-level tags handled by decode; PARTITION and APPLICATION bodies go through the same
     * decodeApplication call.
     */
    private static final byte PARTITION = 2;
    private static final byte APPLICATION = 1;
     
    
    /**
     * A zero tag byte ends the tag loops in decode, decodeApplication and decodeViewState.
     */
    private static final byte NULL = 0;
    /**
     * Section tags matched by decodeApplication; any tag it does not know is skipped through its
     * length prefix.
     */
    private static final byte TEMPLATES = 7;
    private static final byte FUNCTIONS = 6;
    private static final byte CODE = 16;
    private static final byte EXECUTE = 8;
    private static final byte STATES = 9;
    private static final byte STRINGS = 10;
    private static final byte VARIABLES = 5;
    private static final byte INTERFACES = 13;
    
    /**
     * Top-level tag for a component body, which carries a type byte and a size before the usual
     * application sections.
     */
    private static final byte COMPONENT = 12;
    
    /**
     * Tags inside one view-state record. STATE_VARIABLES and STATE_EXECUTE share the value 4
     * without clashing, because the first is matched only in decodeApplication and the second only
     * in decodeViewState.
     */
    private static final byte STATE_DISPLAY = 1;
    private static final byte STATE_VARIABLES = 4;
    private static final byte STATE_PLAY     = 3;
    private static final byte STATE_EXECUTE = 4;
    private static final byte STATE_EVENTS  = 5;

    /**
     * Kinds stored in _applicationType. Only APP_APPLICATION and APP_PARTITION start visible, and
     * the copy constructor marks each clone as APP_COMPONENT_INSTANCE.
     */
    static final byte APP_UNKNOWN=-1;
    static final byte APP_APPLICATION=0;
    static final byte APP_PARTITION=1;
    static final byte APP_COMPONENT_CLASS=2;
    static final byte APP_COMPONENT_INSTANCE=3 ;
    /**
     * Layout of a variable int id. If its top five bits (mask 0xf8000000) equal this marker, the
     * id carries flags, two type bits and a 20-bit pool index; otherwise the whole int is the
     * value of a plain int variable. A plain int value that happens to match the marker is boxed
     * into the pool, as setParameter and setVariableFromStackPop do.
     */
    static final int VARIABLE_INTIDS_METADATA_MARKER= 0x68000000;
    static final int VARIABLE_INTIDS_METADATA_MARKER_MASK = 0xf8000000;
    static final int VARIABLE_INTIDS_METADATA_MASK = 0xfff00000;
    /**
     * Set on arrays declared with zero cells; clearTemporaryVariables resets such arrays to zero
     * length instead of clearing their cells.
     */
    static final int VARIABLE_INTIDS_RESIZABLE_ARRAY_FLAG = 0x04000000;
    static final int VARIABLE_INTIDS_ARRAY_FLAG = 0x02000000;
    /**
     * Exported and imported variables keep their view-state chain and active state in ViewState[]
     * holders, which the importer shares with the exporter.
     */
    static final int VARIABLE_INTIDS_EXPORTED_FLAG = 0x01000000;
    static final int VARIABLE_INTIDS_IMPORTED_FLAG = 0x00800000;
    /**
     * Set when the value lives in the player's variable pool. A marked id without this flag is a
     * private boolean whose value sits in the low bits as 0 or 1.
     */
    static final int VARIABLE_INTIDS_POOLED_FLAG = 0x00400000;
    /**
     * The two type bits of an id use other numbers than the TYPE_ codes read from the stream,
     * where 3 means array and 4 means handle.
     */
    static final int VARIABLE_INTIDS_TYPE_MASK = 0x00300000;
    static final int VARIABLE_INTIDS_TYPE_INT = 0x00000000;
    static final int VARIABLE_INTIDS_TYPE_STRING = 0x00100000;
    static final int VARIABLE_INTIDS_TYPE_BOOLEAN = 0x00200000;
    static final int VARIABLE_INTIDS_TYPE_HANDLE = 0x00300000;
    /**
     * The low 20 bits hold the pool slot index, so at most 0x100000 slots (0 to 1048575) can be
     * addressed.
     */
    static final int VARIABLE_INTIDS_POOL_INDEX_MASK = 0x000fffff;
    
    /**
     * Canonical Boolean objects for state values. findState compares booleans by reference, so
     * boolean values must be one of these two objects.
     */
    private static final Object BOOLEAN_FALSE = Player.BOOLEAN_FALSE;
    private static final Object BOOLEAN_TRUE = Player.BOOLEAN_TRUE;
    
    /**
     * A declaration byte keeps its access in bits 4 and 5 (mask 0x30) and its type in the low
     * three bits; for example 0x13 is an exported (16) array (3).
     */
    private static final byte MASK_ACCESS = 48;
    private static final int MASK_TYPE = 0x07;
    /**
     * Access values after masking with MASK_ACCESS; a declaration that is not private is followed
     * by a string-table index for its name.
     */
    private static final byte ACCESS_PRIVATE = 0;
    private static final byte ACCESS_EXPORT = 16;
    private static final byte ACCESS_IMPORT = 32;
    
    /**
     * Declared type codes as read from the stream by decodeVariable; an array declaration is
     * followed by a subtype byte and its dimension sizes.
     */
    private static final int TYPE_INT=0;
    private static final int TYPE_STRING=1;
    private static final int TYPE_BOOLEAN=2;
    private static final int TYPE_ARRAY=3;
    private static final int TYPE_HANDLE=4;
    private static final int TYPE_VOID=7;

    /**
     * EMPTY_VIEWSTATE_CHAIN and EMPTY_EXPORTED_VARIABLE_NAMES are compared by identity to tell
     * whether the instance has been given its own storage yet.
     */
    private static final int[] EMPTY_VARIABLE_INTIDS = new int[0];
    private static final Vector EMPTY_EXPORTED_VARIABLE_NAMES = new Vector(0);
    private static final Object[] EMPTY_VIEWSTATE_CHAIN = new Object[0];
    /**
     * Static out-parameter that varIntIdForExportedVariable fills with the exporter's chain holder
     * in [0] and active-state holder in [1]. decodeVariable reads it right after the call, so its
     * contents hold only until the next lookup.
     */
    static ViewState[][] decodeVariable_tempExportTrackerPair_out = new ViewState[2][];
    /**
     * String table decoded from the STRINGS section. Names, string view-state values and interface
     * names refer into it by index, and clones share the same table.
     */
    private char[][]                 _strings=(char[][])null;

    /**
     * One int id per variable index. This covers application variables and the arguments and
     * locals of decoded functions, events and execution blocks, appended in decode order.
     */
    private int[]              _variableIntIds=EMPTY_VARIABLE_INTIDS;
    /**
     * Indexed by variable index, for state variables only. An entry is either a ViewState chain
     * head for an unshared scalar, or a ViewState[] with one head for an exported or imported
     * scalar or one head per cell for an array. A variable index at or above its length has no
     * view states.
     */
    private Object[]          _viewStateChainForVariable=EMPTY_VIEWSTATE_CHAIN;
    /**
     * Names of exported variables in declaration order. The n-th name matches the n-th id that
     * carries the exported flag, and varIntIdForExportedVariable relies on this.
     */
    private Vector           _exportedVariableNames=EMPTY_EXPORTED_VARIABLE_NAMES;
    /**
     * Function table in declaration order. It includes imported functions, which point at the
     * exporter's Code; interface calls index into it.
     */
    private Code[]             _functions= null;
    /**
     * View states in decode order. The copy constructor duplicates them by position, and the
     * chains of a clone are rebuilt by index into this array.
     */
    private ViewState[]  _states= null;
    private Vector       _dynamicInstanceElements = null;     // CGC target
    /**
     * Maps an exported function name to its Code. Imports in descendant applications look names up
     * here, and removeYourself deregisters these Code owners.
     */
    private Hashtable    _functionNames = null;
    /**
     * Child partitions keyed by name; addChildPartition replaces an existing child of the same
     * name.
     */
    private Hashtable    _partitions = null;
    /**
     * Maps a template name to a two-element array: the decoded display list and the Application
     * that owns it.
     */
    private Hashtable    _templates = null;
    /**
     * Interface names and, at the same index, the slot in _functions of each interface's first
     * function.
     */
    private char[][]   _interfaceNames = (char[][])null;
    private int[]        _interfaceFunctionOffsets = null;
    /**
     * Screen offset given by show. It is passed to states and dynamic elements whenever they are
     * shown, hidden, prepared or unprepared.
     */
    private short                 _instanceX = 0;
    private short                 _instanceY = 0;
    private boolean              _isVisible = true;
    private byte _applicationType=APP_UNKNOWN;
    /**
     * Bytecode from the CODE section; clones share the same array.
     */
    private byte[] _bcode;
    private final char[] _name;
    private final int _order;
    private final Application _parent;
    private boolean              _refresh;
    private final char[]                _url;
    /**
     * Offset read from the EXECUTE section, copied to clones and exposed through getActionOffs.
     */
    private int _actionOffs;

    /**
     * Active view state per state variable, in the same shape as _viewStateChainForVariable: a
     * ViewState for an unshared scalar, or a ViewState[] holder for shared and array variables.
     */
    private Object[] _activeViewStateForVariable;    
    
    /**
     * Builds a component instance from a decoded prototype p. Read-only tables are shared:
     * bytecode, strings, interface tables and exported names. Exported functions get duplicated
     * Code owned by this, pooled variables get fresh slots with default values, and view states
     * and their chains are duplicated so the instance switches states on its own. _states is
     * filled before the chains are rebuilt, because duplicateViewStateChain finds the duplicates
     * by index.
     */
    Application(Player player, Application p){
        super(player);
        this._bcode=p._bcode;
        this._name=p._name;
        this._order=p._order;
        this._parent=p._parent;
        this._refresh=p._refresh;
        this._strings=p._strings;
        this._url = p._url;
        
        this._interfaceNames=p._interfaceNames;
        this._interfaceFunctionOffsets=p._interfaceFunctionOffsets;
        
        this._applicationType=Application.APP_COMPONENT_INSTANCE;
        this._isVisible=false;

        // A copy of the function table. Entries for exported functions are replaced just below;
        // private and imported entries stay shared with p.
        if (p._functions != null){
            this._functions = new Code[p._functions.length];
            for (int i = 0, n = p._functions.length; i < n; i++){
                this._functions[i] = p._functions[i];
            }
        }
        if (p._functionNames != null) {
            this._functionNames = new Hashtable();
            for (Enumeration en = p._functionNames.keys(); en.hasMoreElements();) {
                // find the slot of the prototype's exported function
                Object name = en.nextElement();
                Code prototypeCode=(Code)p._functionNames.get(name);
                int k;
                // Scans by identity from the last slot down for the prototype's Code and stops
                // with k at its index.
                for (k = p._functions.length; k > 0 && p._functions[--k] != prototypeCode;){}
                
                // cross-register code and _functionNames
                Code code = prototypeCode.duplicate();
                // The duplicate takes the same slot, so interface offsets and function indexes
                // still work on the instance.
                this._functions[k] = code;
                this._functionNames.put(name, code);
                // new owner of duplicated code
                player.registerCodeOwnerForExportedFunction(code, this);
            }

        }

        _actionOffs =p._actionOffs;

        // The instance starts with the empty id array, so this sizes _variableIntIds to exactly
        // the prototype's count.
        this.increaseVariableCapacity(p._variableIntIds.length);
        for (int n = p._variableIntIds.length, i = 0; i < n; i++){
            int intId=p._variableIntIds[i];
            // A plain int id is its own value and is copied as it is.
            if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                _variableIntIds[i] = intId;
            } else if ((intId & VARIABLE_INTIDS_POOLED_FLAG) == 0) {
                // A marked id without the pooled flag is an inline boolean, so copying the id
                // copies its value.
                _variableIntIds[i] = intId;
            } else if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) == 0) {
                int pooledVarIndex;
                // Pooled scalars get a new pool slot holding the type's default, and only the low
                // 20 index bits change. For example, 0x68400007 (marker, pooled, int, slot 7) with
                // new slot 12 becomes 0x6840000C.
                if ((intId & VARIABLE_INTIDS_TYPE_MASK) == VARIABLE_INTIDS_TYPE_INT) {
                    pooledVarIndex = player.allocateNewPooledVariable(new int[] { 0 });
                    _variableIntIds[i] = (intId & ~VARIABLE_INTIDS_POOL_INDEX_MASK) | pooledVarIndex;
                } else if (VARIABLE_INTIDS_TYPE_STRING == (intId & VARIABLE_INTIDS_TYPE_MASK)) {
                    pooledVarIndex = player.allocateNewPooledVariable(Player.EMPTY_STRING);
                    _variableIntIds[i] = (intId & ~VARIABLE_INTIDS_POOL_INDEX_MASK) | pooledVarIndex;
                } else if (VARIABLE_INTIDS_TYPE_BOOLEAN == (intId & VARIABLE_INTIDS_TYPE_MASK)) {
                    pooledVarIndex = player.allocateNewPooledVariable(new boolean[] { false });
                    _variableIntIds[i] = (intId & ~VARIABLE_INTIDS_POOL_INDEX_MASK) | pooledVarIndex;
                } else if (VARIABLE_INTIDS_TYPE_HANDLE == (intId & VARIABLE_INTIDS_TYPE_MASK)) {
                    pooledVarIndex = player.allocateNewPooledVariable(InterfaceReference.NULL_INSTANCE);
                    _variableIntIds[i] = (intId & ~VARIABLE_INTIDS_POOL_INDEX_MASK) | pooledVarIndex;
                }
            } else {
                // allocate a fresh pooled array with the prototype's dimensions and default values
                
                int [][]dimMul = (int [][]) ((Object [])player.getPooledVariableArrayBlob( intId & VARIABLE_INTIDS_POOL_INDEX_MASK ))[1];
                // Row 1, index 0 is the total cell count; when it is 0, pooledArrayValue stays
                // null. The prototype's dimMul table is reused in the new blob.
                int arraySize = dimMul[1][0];
                Object pooledArrayValue=null;
                if ((intId & VARIABLE_INTIDS_TYPE_MASK) == VARIABLE_INTIDS_TYPE_INT) {
                    if (arraySize != 0) {
                        pooledArrayValue = new int[arraySize];
                    }
                } else if (VARIABLE_INTIDS_TYPE_STRING == (intId & VARIABLE_INTIDS_TYPE_MASK)) {
                    if (arraySize != 0) {
                        char[][] array = new char[arraySize][];
                        for( int j=0;j<arraySize;j++) {
                            array[j] = Player.EMPTY_STRING;
                        }
                        pooledArrayValue = array;
                    }
                } else if (VARIABLE_INTIDS_TYPE_BOOLEAN == (intId & VARIABLE_INTIDS_TYPE_MASK)) {
                    if (arraySize != 0) {
                        pooledArrayValue = new boolean[arraySize];
                    }
                } else if (VARIABLE_INTIDS_TYPE_HANDLE == (intId & VARIABLE_INTIDS_TYPE_MASK)) {
                    if (arraySize != 0) {
                        InterfaceReference[] array = new InterfaceReference[arraySize];
                        for( int j=0;j<arraySize;j++) {
                            array[j] = InterfaceReference.NULL_INSTANCE;
                        }
                        pooledArrayValue = array;
                    }
                }          
                // The blob is stored as [cells, dimMul], the layout that the array readers in this
                // class expect.
                int pooledVarIndex = player.allocateNewPooledVariable(new Object[] { pooledArrayValue, dimMul });
                _variableIntIds[i] = (intId & ~VARIABLE_INTIDS_POOL_INDEX_MASK) | pooledVarIndex;
            }
        }

        // Shared by reference; the instance adds no exports of its own.
        _exportedVariableNames = p._exportedVariableNames;

        if (p._states != null) {
            _states = new ViewState[p._states.length];
            for ( int i = 0, n = p._states.length; i < n; i++){
                ViewState oldvs = p._states[i];
                // States are duplicated in order, so _states[i] of the clone corresponds to
                // p._states[i].
                ViewState vs = oldvs.duplicate(player);
                _states[i]=vs;
            }
        }

        if (p._templates != null) {
            this._templates = new Hashtable();
            for (Enumeration en = p._templates.keys(); en.hasMoreElements();){
                Object key = en.nextElement();
                Object[] array = (Object[])p._templates.get(key);
                // The display list is shared with p, but the owner slot names the instance.
                Object[] data = new Object[2];
                data[0] = array[0];
                data[1] = this;
                this._templates.put(key, data);
            }
        }

        // Identity test against the sentinel: p has state variables only if decode replaced the
        // sentinel.
        if (EMPTY_VIEWSTATE_CHAIN != p._viewStateChainForVariable) {
            _viewStateChainForVariable = new Object[((Object[])p._viewStateChainForVariable).length];
            for (int i= p._viewStateChainForVariable.length;i-->0;) {
                // The clone's ids keep p's flags, so they tell which holder shape p used.
                int variableIntId = _variableIntIds[i];
                boolean variableViewStatesAreExported = ((variableIntId & VARIABLE_INTIDS_METADATA_MARKER_MASK) == VARIABLE_INTIDS_METADATA_MARKER) &&
                    ((variableIntId & VARIABLE_INTIDS_EXPORTED_FLAG) != 0 || (variableIntId & VARIABLE_INTIDS_IMPORTED_FLAG) != 0);
                // Shared and array variables hold a ViewState[] of chain heads; plain scalar state
                // variables hold a single head.
                if (p._viewStateChainForVariable[i] instanceof ViewState[]) {
                    ViewState[] viewStateChainsHEads = ((ViewState[])p._viewStateChainForVariable[i]);
                    ViewState[] dupViewStateChains = new ViewState[viewStateChainsHEads.length];
                    for (int j=viewStateChainsHEads.length;j-->0;) {
                        // Each head becomes the matching chain over the clone's states. For
                        // exported or imported variables, the clone is registered as owner of each
                        // state in the chain.
                        dupViewStateChains[j] = duplicateViewStateChain(player, viewStateChainsHEads[j], p, variableViewStatesAreExported);
                    }
                    _viewStateChainForVariable[i] = dupViewStateChains;
                } else {
                    ViewState viewStateChainHead = (ViewState) p._viewStateChainForVariable[i];
                    _viewStateChainForVariable[i] = duplicateViewStateChain(player, viewStateChainHead, p, variableViewStatesAreExported);
                }
            }
        } else {
            _viewStateChainForVariable = EMPTY_VIEWSTATE_CHAIN;
        }
        // Holders for shared and array variables become new arrays of the same length; slots of
        // unshared scalars stay null.
        if (p._activeViewStateForVariable != null) {
            _activeViewStateForVariable = new Object[p._activeViewStateForVariable.length];
            for (int i=p._activeViewStateForVariable.length;i-->0;) {
                // fresh, empty holders of the same size; no state is active yet
                if (p._activeViewStateForVariable[i] instanceof ViewState[]) {
                    ViewState[] viewStateChains = ((ViewState[])p._activeViewStateForVariable[i]);
                    _activeViewStateForVariable[i] = new ViewState[viewStateChains.length];
                }
            }
        }

    }

    /**
     * General constructor. Callers pass the kind of application, and only applications and
     * partitions start visible.
     */
    Application(Player player,char[] url,Application parent, char[] name,int order,byte applicationType){
        super(player);
        this._url = url;
        this._parent = parent;
        this._name = name;
        this._order = order;
        this._applicationType=applicationType;
        _isVisible=this._applicationType==Application.APP_APPLICATION||Application.APP_PARTITION==_applicationType;
    }

    boolean isComponentInstance() {
        return Application.APP_COMPONENT_INSTANCE==_applicationType;
    }

    /**
     * Top-level application: no parent, no name and order 0.
     */
    Application(Player player,char[] url) {
        this(player,url,null,null,0,Application.APP_APPLICATION);
    }
    /**
     * Rebuilds a view-state chain of the prototype out of this instance's duplicated
     * view states; states of a shared chain are registered with this as their code owner.
     */
    private ViewState duplicateViewStateChain(Player player, ViewState prototypeChainHead,
        Application prototype, boolean viewStatesInThisChainAreShared)
    {
        ViewState returnValue;
        // A null head gives a null, empty chain.
        if (prototypeChainHead == null) {
            returnValue = null;
        } else {
            // Maps a prototype state to the clone at the same position; indexOfViewState throws if
            // the state is not one of the prototype's.
            int index=prototype.indexOfViewState(prototypeChainHead);
            returnValue = this._states[index];
            ViewState oldnext=prototypeChainHead.getNext();
            ViewState next=returnValue;
            if (viewStatesInThisChainAreShared) {
                player.registerCodeOwnerForExportedViewState(next, this);
            }
            while(oldnext!=null){
                index=prototype.indexOfViewState(oldnext);
                ViewState vs = this._states[index];
                // Links are set explicitly, so the new chain runs only through this instance's
                // states, in the prototype's order.
                next.setNext(vs);
                oldnext=oldnext.getNext();
                next=vs;
                if (viewStatesInThisChainAreShared) {
                    player.registerCodeOwnerForExportedViewState(next, this);
                }
            }
        }
        return returnValue;
    }

    /**
     * Identity search from the end; it throws RuntimeException when the state is absent instead of
     * returning -1.
     */
    private int indexOfViewState(ViewState state) {
        for (int i = this._states.length; i-->0;) {
            if (state == this._states[i]) return i;
        }
        throw new RuntimeException();
    }

    /**
     * Tears this application down in this order: child partitions through player.removeApp, then
     * view-state links and state resources, sponsored tasks, owned pool slots and exported
     * function registrations. termApp is passed on to the children and to
     * unlinkVariablesFromStates.
     */
    void removeYourself(Player player,boolean termApp) {
        Enumeration kids = getChildren();
        if (kids != null) {
            while (kids.hasMoreElements()) {
                Application kid = (Application)kids.nextElement();
                player.removeApp(kid,termApp);
            }
        }
        // unload local and shared view-state chains
        this.unlinkVariablesFromStates(player, termApp);
        
        // cancel all tasks sponsored by this
        player.cancelTasksSponsoredBy(this);
        
        // release the pooled variables this application owns
        for (int i=this._variableIntIds.length;i-->0;) {
            // Releases the slots of ids that are marked, pooled and not imported; plain ints and
            // inline booleans own no slot.
            int variableIntId=this._variableIntIds[i];
            if ((variableIntId & VARIABLE_INTIDS_METADATA_MARKER_MASK) == VARIABLE_INTIDS_METADATA_MARKER && 
                (variableIntId & VARIABLE_INTIDS_POOLED_FLAG) != 0 && (variableIntId & VARIABLE_INTIDS_IMPORTED_FLAG) == 0) {
                // imported variables belong to the exporter and are left alone
                player.releasePooledVariable(variableIntId & VARIABLE_INTIDS_POOL_INDEX_MASK);
            }
        }
        // deregister the functions this application exported
        if (this._functionNames != null) {
            // The values of _functionNames are the Code objects that this application registered
            // as owner in decodeFunction or in the copy constructor.
            for (Enumeration en=this._functionNames.elements();en.hasMoreElements();) {
                Object code = en.nextElement();
                player.deregisterCodeOwnerForExportedFunction(code);
            }
        }
    }

    public boolean isVisible() {
        return this._isVisible;
    }

    public char[] getURL() {
        return _url;
    }

    Application getParent(){
        return this._parent;
    }

    Enumeration getChildren(){
        return this._partitions != null ? this._partitions.elements() : null;
    }

    /**
     * A nameless application yields a new empty array, so the result is never null.
     */
    char[] getName() {
        return this._name == null ? "".toCharArray() : this._name;
    }

    int getOrder() {
        return this._order;
    }

    void setRefresh(boolean refresh){
        this._refresh = refresh;
    }

    boolean isRefresh(){
        return this._refresh;
    }

    byte[] getBytes(){
        return this._bcode;
    }

    /**
     * Keyed by the partition's name as a String; a second partition with the same name replaces
     * the first.
     */
    void addChildPartition(Application partition){
        if (this._partitions == null) {
            this._partitions = new Hashtable();
        }
        this._partitions.put(new String(partition.getName()), partition);
    }

    /**
     * Returns the removed partition, or null when there is no such name or no partition was ever
     * added.
     */
    Application removeChildPartition(String partition) {
        return this._partitions != null ? (Application)this._partitions.remove(partition) : null;
    }

    /**
     * The index must be within the STRINGS table; an index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    char[] getString(int index){
        return this._strings[index];
    }

    /**
     * Prepends state to the chain picked by the variable's id shape, so a chain lists its states
     * in reverse decode order. findState takes the first match from the head, so when two states
     * share a value, the one decoded last wins. For arrays, arrayIndex picks the cell's chain;
     * scalars ignore it.
     */
    void addViewStateToStateVariable(int iVar, int arrayIndex, ViewState state) {
        int intId=this._variableIntIds[iVar];
        // A plain int id keeps its chain head directly in the holder slot.
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
            // prepend to the singly-linked chain of the variable
            ViewState oldvs = (ViewState) this._viewStateChainForVariable[iVar];
            state.setNext(oldvs);
            this._viewStateChainForVariable[iVar] = state;
        } else if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) == 0) {//not an array
            // An unshared marked scalar uses the same single-head form.
            if ((intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) == 0) {
                ViewState oldvs = (ViewState) this._viewStateChainForVariable[iVar];
                state.setNext(oldvs);
                this._viewStateChainForVariable[iVar]=state;
            } else { // is an import/export, so share the same singly linked list
                // For a shared scalar, slot 0 of the holder array is the head that the exporter
                // and its importers all see.
                ViewState[] viewStateChain = ((ViewState[])this._viewStateChainForVariable[iVar]);
                state.setNext(viewStateChain[0]);
                viewStateChain[0] = state;
            }
        } else { // variable is an array
            // For an array there is one chain per flattened cell, and arrayIndex comes from
            // decodeIndexIntoFlatArray.
            ViewState[] viewStateChain = ((ViewState[])this._viewStateChainForVariable[iVar]);
            state.setNext(viewStateChain[arrayIndex]);
            viewStateChain[arrayIndex] = state;
        }       
    }

    
    /**
     * Removes each state found in viewStatesToRemove from the chain and returns the new head.
     * Removed states get their next link cleared, and shared ones are deregistered as exported
     * view states. Leading matches are dropped first, then inner ones are spliced out. For
     * example, A→B→C→D with B and C removed becomes A→D, because the continue re-tests A's new
     * successor instead of advancing.
     */
    private ViewState removeViewStatesFromChainReturnNewHead(Player player, 
        ViewState viewStateChainHead, Hashtable viewStatesToRemove, boolean viewStatesAreExported)
    {
        while (viewStateChainHead != null && viewStatesToRemove.containsKey(viewStateChainHead)) {
            if (viewStatesAreExported) {
                player.deregisterCodeOwnerForExportedViewState(viewStateChainHead);
            }
            ViewState oldHead = viewStateChainHead;
            viewStateChainHead = viewStateChainHead.getNext();
            oldHead.setNext(null);
        }
        ViewState prev = viewStateChainHead;
        while (prev != null) {
            ViewState next = prev.getNext();
            if (next != null && viewStatesToRemove.containsKey(next)){
                if (viewStatesAreExported) {
                    player.deregisterCodeOwnerForExportedViewState(next);
                }
                ViewState afterNext = next.getNext();
                prev.setNext(afterNext);
                next.setNext(null);
                // the state now after prev may have to be removed as well
                continue;
            }
            prev = next;
        }
        return viewStateChainHead;
    }
    
    /**
     * Runs removeViewStatesFromChainReturnNewHead on each chain of variable iVar. It also clears
     * any active-state slot that pointed at a removed state, so updateState will not unprepare
     * that state later.
     */
    private void removeViewStatesFromStateVariable(Player player, int iVar, Hashtable viewStatesToRemove) {
        int intId=this._variableIntIds[iVar];
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
            // A plain int chain cannot be shared, because sharing needs the exported or imported
            // flag, so nothing is deregistered.
            boolean viewStatesAreShared = false;
            ViewState viewStateChainHead = (ViewState)_viewStateChainForVariable[iVar];
            viewStateChainHead = this.removeViewStatesFromChainReturnNewHead(
                player,viewStateChainHead,viewStatesToRemove,viewStatesAreShared);
            _viewStateChainForVariable[iVar] = viewStateChainHead;
            if (this._activeViewStateForVariable[iVar] != null && viewStatesToRemove.containsKey(this._activeViewStateForVariable[iVar])) {
                this._activeViewStateForVariable[iVar] = null;
            }
        } else {
            if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) != 0) {
                // For arrays, each cell's chain and active slot are processed; the holder arrays
                // themselves stay in place.
                ViewState[] viewStateChains = (ViewState[])this._viewStateChainForVariable[iVar];
                boolean viewStatesAreShared = (intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) != 0;
                for (int i=viewStateChains.length;i-->0;) {
                    ViewState viewStateChainHead = viewStateChains[i];
                    viewStateChainHead = this.removeViewStatesFromChainReturnNewHead(
                        player,viewStateChainHead,viewStatesToRemove,viewStatesAreShared);
                    viewStateChains[i] = viewStateChainHead;
                    ViewState[] arrayElementsActiveViewStates = (ViewState[])this._activeViewStateForVariable[iVar];
                    if (arrayElementsActiveViewStates[i] != null && viewStatesToRemove.containsKey(arrayElementsActiveViewStates[i])) {
                        arrayElementsActiveViewStates[i] = null;
                    }
                }
                return;
            }
            if ((intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) == 0) {
                boolean viewStatesAreShared = false;
                ViewState viewStateChainHead = (ViewState)_viewStateChainForVariable[iVar];
                viewStateChainHead = this.removeViewStatesFromChainReturnNewHead(
                    player,viewStateChainHead,viewStatesToRemove,viewStatesAreShared);
                _viewStateChainForVariable[iVar] = viewStateChainHead;
                if (this._activeViewStateForVariable[iVar] != null && viewStatesToRemove.containsKey(this._activeViewStateForVariable[iVar])) {
                    this._activeViewStateForVariable[iVar] = null;
                }
            } else { // is an import/export, so share the same singly linked list
                // For a shared scalar, only slot 0 is used in both holders.
                boolean viewStatesAreShared = (intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) != 0;
                ViewState[] viewStateChains = (ViewState[])this._viewStateChainForVariable[iVar];
                ViewState viewStateChainHead = viewStateChains[0];
                viewStateChains[0] = this.removeViewStatesFromChainReturnNewHead(
                    player,viewStateChainHead,viewStatesToRemove,viewStatesAreShared);
                ViewState[] arrayElementsActiveViewStates = (ViewState[])this._activeViewStateForVariable[iVar];
                if (arrayElementsActiveViewStates[0] != null && viewStatesToRemove.containsKey(arrayElementsActiveViewStates[0])) {
                    arrayElementsActiveViewStates[0] = null;
                }
            } 
        }
    }    
    
    /**
     * When termApp is false, this application's states are first removed from the chains of all
     * state variables, which also detaches them from chains shared with other applications. Then
     * each prepared state is unprepared and every state is disposed. With termApp set, the chains
     * are left linked.
     */
    private void unlinkVariablesFromStates(Player player,boolean termApp) {
         if (this._states != null) {
            if (!termApp) {
                // The Hashtable serves as a set of the states, with each state as both key and
                // value.
                Hashtable viewStatesToRemove = new Hashtable();
                for (int i=this._states.length;i-->0;) {
                    viewStatesToRemove.put(this._states[i],this._states[i]);
                }
                // The loop bound is the holder length, so only state variables are visited.
                for (int iVar=0;iVar<this._viewStateChainForVariable.length;iVar++) {
                    this.removeViewStatesFromStateVariable(player,iVar,viewStatesToRemove);
                }
            }
            for ( int i = 0, n = this._states.length; i < n; i++){
                ViewState vs = this._states[i];
                if ( vs.isPrepared() ) {
                    vs.unprepare(player,this.isVisible(),this._instanceX,this._instanceY);
                }
                vs.dispose(player);
            }
        }

    }
    
    /**
     * Sets variable iVar to newValue without touching view states, unlike setVariableFromStackPop.
     * newValue must be an Integer, char[], Boolean or InterfaceReference that matches the
     * variable's type; a wrong type throws ClassCastException.
     */
    void setParameter(Player player, int iVar, Object newValue){
        int variableValue;
        int intId=this._variableIntIds[iVar];
        int intValue;
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
            // plain int variable, the value is kept in the id itself
            intValue=((Integer)newValue).intValue();
            // A value outside the marker pattern is stored as the id itself.
            if ((intValue & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                variableValue=intValue;
            } else {
                // a value that looks like metadata is boxed into the variable pool
                int pooledVarIndex = player.allocateNewPooledVariable(new int[] { intValue });
                // The variable becomes a pooled int: later writes take the pooled branch, and
                // removeYourself releases the slot.
                variableValue= (VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_INT) | pooledVarIndex;
            }
        } else {
            // arrays cannot be passed as parameters
            if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) != 0) {
                throw new RuntimeException();
            }
            switch (intId & VARIABLE_INTIDS_TYPE_MASK) {
                case VARIABLE_INTIDS_TYPE_INT:
                    int intVal = ((Integer)newValue).intValue();
                    player.setPooledVariableValue(intVal,intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    break;
                case VARIABLE_INTIDS_TYPE_STRING:
                    char[] stringValue = (char[]) newValue;
                    player.setPooledVariableValue(stringValue,intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    break;
                case VARIABLE_INTIDS_TYPE_BOOLEAN:
                    // Unboxing needs a Boolean; null throws NullPointerException.
                    boolean boolValue = (Boolean)newValue;
                    if ((intId & VARIABLE_INTIDS_POOLED_FLAG) != 0) {
                        player.setPooledVariableValue(boolValue,intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    } else {
                        // For an inline boolean the value replaces the low bits: 1 for true, 0 for
                        // false.
                        intId = (intId & ~VARIABLE_INTIDS_POOL_INDEX_MASK)|(boolValue ? 0x01 : 0x00);
                    }
                    break;
                case VARIABLE_INTIDS_TYPE_HANDLE:
                    InterfaceReference value=(InterfaceReference)newValue;
                    player.setPooledVariableValue(value,intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    break;
            }
            variableValue=intId; // local value changed, just don't move the pointer
        }
        this._variableIntIds[iVar] = variableValue;
    }

    /**
     * Pushes the value of iVar onto stack; player serves the pool lookups. For arrays, the index
     * (the dimension count, then one index per dimension) must already be on stack, and it is
     * popped before the element is pushed.
     */
    void pushOntoStackFromVariable(Player player, int iVar, Player stack){
        int intId=this._variableIntIds[iVar];
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
            // For a plain int the id is the value.
            stack.pushInt(intId);
        } else if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) == 0) {
            switch (intId & VARIABLE_INTIDS_TYPE_MASK) {
                case VARIABLE_INTIDS_TYPE_INT:
                    int intValue = player.getPooledVariableIntValue(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    stack.pushInt(intValue);
                    break;

                case VARIABLE_INTIDS_TYPE_STRING:
                    char[] stringValue = player.getPooledVariableStringValue(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    stack.pushString( stringValue );
                    break;
                case VARIABLE_INTIDS_TYPE_BOOLEAN:
                    if ((intId & VARIABLE_INTIDS_POOLED_FLAG) != 0) {
                        boolean boolValue = player.getPooledVariableBooleanValue(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                        stack.pushBoolean(boolValue );
                    } else {
                        // For an inline boolean, low bits equal to 1 mean true.
                        boolean boolValue = 0x01 == (intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                        stack.pushBoolean(boolValue );
                    }
                    break;
                case VARIABLE_INTIDS_TYPE_HANDLE:
                    InterfaceReference value = player.getPooledVariableReferenceValue(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    stack.pushReference(value);
                    break;
           }

        } else {
            Object[] arrayBlob = player.getPooledVariableArrayBlob( intId & VARIABLE_INTIDS_POOL_INDEX_MASK );
            int [][]dimMul =(int [][])arrayBlob[1];
            // Pops and bounds-checks the index. A wrong dimension count throws RuntimeException,
            // and an index out of range throws ArrayIndexOutOfBoundsException.
            int arrayindex=popIndexIntoFlatArray(dimMul,stack);
            switch (intId & VARIABLE_INTIDS_TYPE_MASK) {
                case VARIABLE_INTIDS_TYPE_INT:
                    int[] intArrayValue = (int[]) arrayBlob[0];
                    stack.pushInt( intArrayValue[arrayindex] );
                    break;
                case VARIABLE_INTIDS_TYPE_STRING:
                    char[][] stringArrayValue = (char[][]) arrayBlob[0];
                    stack.pushString( stringArrayValue[arrayindex] );
                    break;
                case VARIABLE_INTIDS_TYPE_BOOLEAN:
                    boolean[] boolArrayValue = (boolean[]) arrayBlob[0];
                    stack.pushBoolean( boolArrayValue[arrayindex] );
                    break;
                case VARIABLE_INTIDS_TYPE_HANDLE:
                    InterfaceReference[] handleArrayValue = (InterfaceReference[]) arrayBlob[0];
                    stack.pushReference( handleArrayValue[arrayindex] );
                    break;
           }
        }
    } 
 
    /**
     * Pops a value into variable iVar, popping the flat index first for arrays, and then
     * re-selects the active view state if iVar is a state variable. intValue, stringValue and
     * boolValue keep the written value for updateState; for a handle they stay at their defaults.
     */
    void setVariableFromStackPop(Player player, int iVar, Player stack, Player gcScheduler) {
        int intValue=0;
        char[] stringValue=null;
        boolean boolValue=false;

        int type=-1;
        int arrayindex=-1;
        int intId=this._variableIntIds[iVar];
        boolean variableIsArray;
        boolean variableHasMetadata;
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
            // A plain int variable has int type, no holder array and no cells.
            type = 0;//int
            variableHasMetadata=false;
            variableIsArray=false;
            intValue = stack.popInt();
            if ((intValue & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                intId=intValue;
            } else {
                // a value that looks like metadata is boxed into the variable pool
                int variablePoolIndex = player.allocateNewPooledVariable(new int[]{intValue});
                // Boxed as in setParameter. The new id has neither the exported nor the imported
                // flag, so the variable keeps the single-head holder form.
                intId = VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_INT | variablePoolIndex;
            }
        } else if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) == 0) {
            variableIsArray=false;
            type=intId & VARIABLE_INTIDS_TYPE_MASK;
            variableHasMetadata=(intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) != 0;
            switch( type ) {
                case VARIABLE_INTIDS_TYPE_INT:
                    intValue = stack.popInt();
                    player.setPooledVariableValue(intValue,  intId & VARIABLE_INTIDS_POOL_INDEX_MASK );
                    break;
                case VARIABLE_INTIDS_TYPE_STRING:
                    stringValue = (char[]) stack.popString();
                    player.setPooledVariableValue(stringValue, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    break;
                case VARIABLE_INTIDS_TYPE_BOOLEAN:
                    
                    boolValue = (Boolean)stack.popBoolean();
                    if ((intId & VARIABLE_INTIDS_POOLED_FLAG) != 0) {
                        player.setPooledVariableValue(boolValue,intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    } else {
                        intId = (intId & ~VARIABLE_INTIDS_POOL_INDEX_MASK)|(boolValue ? 0x01 : 0x00);
                    }
                    break;
                case VARIABLE_INTIDS_TYPE_HANDLE:
                    player.setPooledVariableValue((InterfaceReference) stack.popReference(), intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                    break;
           }

        } else {
            variableIsArray=true;
            type=intId & VARIABLE_INTIDS_TYPE_MASK;
            Object[] arrayBlob = player.getPooledVariableArrayBlob( intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
            int [][]dimMul =(int [][]) arrayBlob[1];
            arrayindex= popIndexIntoFlatArray(dimMul,stack);
            variableHasMetadata=(intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) != 0;
            switch( type ) {
                case VARIABLE_INTIDS_TYPE_INT:
                    int[] intArrayValue = (int[]) arrayBlob[0];
                    intValue = stack.popInt();
                    intArrayValue[arrayindex]=intValue;
                    break;
                case VARIABLE_INTIDS_TYPE_STRING:
                    char[][] stringArrayValue = (char[][]) arrayBlob[0];
                    stringValue = (char[]) stack.popString();
                    stringArrayValue[arrayindex]=stringValue;
                    break;
                case VARIABLE_INTIDS_TYPE_BOOLEAN:
                    boolean[] boolArrayValue = (boolean[]) arrayBlob[0];
                    boolValue = (Boolean)stack.popBoolean();
                    boolArrayValue[arrayindex]=boolValue;
                    break;
                case VARIABLE_INTIDS_TYPE_HANDLE:
                    InterfaceReference[] handleArrayValue = (InterfaceReference[]) arrayBlob[0];
                    if ( handleArrayValue[arrayindex] != null ) {
                        // A GC run is scheduled whenever a non-null handle cell is overwritten.
                        gcScheduler.scheduleGC();
                    }
                    handleArrayValue[arrayindex]=(InterfaceReference) stack.popReference();
                    break;
           }

        }
        // Writes the id back. It changes for plain ints, newly boxed ints and inline booleans, and
        // stays the same for other pooled values.
        this._variableIntIds[iVar] = intId;
        // Only indexes below the holder length are state variables. The boolean is passed as one
        // of the two canonical objects because findState compares booleans by reference.
        if ( iVar < this._viewStateChainForVariable.length ) {
            updateState(player, iVar, arrayindex, type, intValue, stringValue, boolValue?BOOLEAN_TRUE:BOOLEAN_FALSE, variableHasMetadata, variableIsArray);
        }
    }

    /**
     * Returns the state to make active for a value: currentViewState if it still matches, else the
     * first match walking from firstViewState, else null. For example, with chain S1→S2→S3 holding
     * 1, 2 and 3 and current S2, the value 3 returns S3 and the value 5 returns null. Handle and
     * other types throw RuntimeException.
     */
    ViewState findState(Player player, ViewState currentViewState, ViewState firstViewState, int type,
        int intValue, char[] stringValue, Object boolValue)
    {
        ViewState newViewState = currentViewState;
        switch( type ) {
            case VARIABLE_INTIDS_TYPE_INT:
                if( currentViewState == null || intValue != currentViewState.getIntValue(player) ) {
                    newViewState = firstViewState;
                    while ( newViewState != null && intValue != newViewState.getIntValue(player) ) {
                        newViewState = newViewState.getNext();
                    }
                }
                break;
            case VARIABLE_INTIDS_TYPE_STRING:
                if( currentViewState == null || 
                     !Player.charArraysEqual(stringValue,currentViewState.getStringValue(player)) ) {
                    newViewState = firstViewState;
                    while ( newViewState != null && 
                            !Player.charArraysEqual(stringValue,newViewState.getStringValue(player)) ) {
                        newViewState = newViewState.getNext();
                    }
                }
                break;
            case VARIABLE_INTIDS_TYPE_BOOLEAN:
                // Reference comparison: boolValue and the state's value must both be the canonical
                // Boolean objects.
                if( currentViewState == null || boolValue != currentViewState.getBooleanValue() ) {
                    newViewState = firstViewState;
                    while ( newViewState != null && boolValue != newViewState.getBooleanValue() ) {
                        newViewState = newViewState.getNext();
                    }
                }
                 break;
            default:
                throw new RuntimeException();
        }
        return newViewState;
    }
     
    /**
     * Finds the new active state for one variable or array cell. On a change it unprepares the old
     * state, records the new one in the variable's holder shape and prepares it. A shared state is
     * prepared for the owner the player registered, so states decoded by another application run
     * for that application. The delay returned by prepare goes with the state's action to
     * dispatchTransitionAction.
     */
    private void updateState(Player player, int iVar, int arrayindex, int type,
        int intValue, char[] stringValue, Object boolValue, boolean variableHasMetadata, boolean variableIsArray)
    {
        ViewState currentViewState;
        ViewState firstViewState;
        ViewState newViewState;
        if (!variableIsArray) {
            if (!variableHasMetadata) {
                currentViewState=(ViewState)this._activeViewStateForVariable[iVar]; 
                firstViewState = (ViewState)this._viewStateChainForVariable[iVar];
                newViewState = findState(player, currentViewState, firstViewState, type, intValue, stringValue, boolValue);
            } else {
                // imported/exported variables keep chain and active state in one-element holders
                ViewState[] viewStatesToUpdate = (ViewState[])this._activeViewStateForVariable[iVar];
                currentViewState=viewStatesToUpdate[0];
                viewStatesToUpdate = (ViewState[])this._viewStateChainForVariable[iVar];
                firstViewState = viewStatesToUpdate[0];
                newViewState = findState(player, currentViewState, firstViewState, type, intValue, stringValue, boolValue);
            }
        } else {
            // array variables keep one chain and one active state per element
            ViewState[] viewStatesToUpdate = (ViewState[])this._activeViewStateForVariable[iVar];
            currentViewState=viewStatesToUpdate[arrayindex];
            viewStatesToUpdate = (ViewState[])this._viewStateChainForVariable[iVar];
            firstViewState = viewStatesToUpdate[arrayindex];
            newViewState = findState(player, currentViewState, firstViewState, type, intValue, stringValue, boolValue);
        }
        // The same state, including null on both sides, needs no change.
        if (currentViewState != newViewState) {
            if ( currentViewState != null ) {
                currentViewState.unprepare(player,this.isVisible(),this._instanceX,this._instanceY);
            }
            if (!variableIsArray) {
                if (!variableHasMetadata) {
                    this._activeViewStateForVariable[iVar]=newViewState; 
                } else {
                    ViewState[] viewStatesToUpdate = (ViewState[])this._activeViewStateForVariable[iVar];
                    viewStatesToUpdate[0] = newViewState;
                }
            } else {
                ViewState[] viewStatesToUpdate = (ViewState[])this._activeViewStateForVariable[iVar];
                viewStatesToUpdate[arrayindex]=newViewState;
            }
            if ( newViewState != null ) {
                Application viewStateOwner;
                if (variableHasMetadata) {
                    viewStateOwner = player.codeOwnerForExportedViewState(newViewState);
                } else {
                    viewStateOwner = this;
                }
                // prepare gets this application's visibility and offset, even when the owner is
                // another application.
                int delay = newViewState.prepare(player,viewStateOwner,this.isVisible(),this._instanceX,this._instanceY);
                Code action = newViewState.getAction();
                if (action != null) {
                    player.dispatchTransitionAction(viewStateOwner,newViewState,delay,action);
                }
            }
        }
    }
    
    /**
     * Pops arrayCount values into consecutive variables from iFirstStateVariableCopied upward, so
     * the first variable receives the value on top of the stack. No view state is updated.
     */
    void setParametersFromStackPop(Player player, int iFirstStateVariableCopied, int arrayCount, Player stack){
        for (int i = iFirstStateVariableCopied; i < iFirstStateVariableCopied+arrayCount; ++i){

            int variableValue;
            int intId=this._variableIntIds[i];
            if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                int intValue = stack.popInt();
                if ((intValue & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                    variableValue=intValue;
                } else {
                    int pooledVarIndex = player.allocateNewPooledVariable(new int[] { intValue });
                    variableValue= (VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_INT) | pooledVarIndex;
                }
            } else {
                // variable carries metadata
                switch (intId & VARIABLE_INTIDS_TYPE_MASK) {
                    case VARIABLE_INTIDS_TYPE_INT:
                        int intValue = stack.popInt();
                        player.setPooledVariableValue(intValue,intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                        break;
                    case VARIABLE_INTIDS_TYPE_STRING:
                        char[] stringValue = (char[]) stack.popString();
                        player.setPooledVariableValue(stringValue,intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                        break;
                    case VARIABLE_INTIDS_TYPE_BOOLEAN:
                        boolean boolValue = (Boolean)stack.popBoolean();
                        if ((intId & VARIABLE_INTIDS_POOLED_FLAG) != 0) {
                            player.setPooledVariableValue(boolValue,intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                        } else {
                            intId = (intId & ~VARIABLE_INTIDS_POOL_INDEX_MASK)|(boolValue ? 0x01 : 0x00);
                        }
                        break;
                    case VARIABLE_INTIDS_TYPE_HANDLE:
                        InterfaceReference value=(InterfaceReference)stack.popReference();
                        player.setPooledVariableValue(value,intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                        break;
                }
                // The id is written back as in setParameter.
                variableValue=intId;
            }
            this._variableIntIds[i] = variableValue;
        }
    }
    
     /**
      * Deactivates the current view state of iVar, or of one array cell whose index is popped from
      * stack, without picking a new one. The variable's value is left unchanged, so the next write
      * starts findState with no current state.
      */
     void clearStateVariable(Player player, int iVar, Player stack) {
        int intId=this._variableIntIds[iVar];
        boolean variableIsArray;
        boolean variableHasMetadata;
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
            variableIsArray=false;
            variableHasMetadata=false;
        } else if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) == 0) {
            variableIsArray=false;
            variableHasMetadata=(intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) != 0;
        } else {
            variableIsArray=true;
            variableHasMetadata=(intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) != 0;
        }
        int arrayindex=-1;
        if (variableIsArray) {
            Object[] arrayBlob = player.getPooledVariableArrayBlob( intId & VARIABLE_INTIDS_POOL_INDEX_MASK );
            int [][]dimMul =(int [][]) arrayBlob[1];
            arrayindex= popIndexIntoFlatArray(dimMul,stack);
        }
        ViewState currentViewState;
        if (!variableIsArray) {
            if (!variableHasMetadata) {
                currentViewState=(ViewState)this._activeViewStateForVariable[iVar]; 
                this._activeViewStateForVariable[iVar]=null;
            } else {
                ViewState[] oldValue = (ViewState[])this._activeViewStateForVariable[iVar];
                currentViewState=oldValue[0]; 
                oldValue[0]=null;
            }
        } else {
            currentViewState=((ViewState[])this._activeViewStateForVariable[iVar])[arrayindex]; 
            ((ViewState[])this._activeViewStateForVariable[iVar])[arrayindex]=null;
        }
        // The state is only unprepared; its chain stays intact for later selection.
        if ( currentViewState != null ) {
            currentViewState.unprepare(player,this.isVisible(),this._instanceX,this._instanceY);
        }
    }

     
    /**
     * Resizes array variable iVar to the dimensions in dim and stores the new blob at the same
     * pool index, so the variable id stays valid. The view-state holders sized at decode are not
     * changed.
     */
    void resizeArray(Player player, int iVar, int[] dim, Player gcScheduler) {
        int pooledArrayBlobIndex = this._variableIntIds[iVar] & VARIABLE_INTIDS_POOL_INDEX_MASK;
        Object[] arrayBlob = player.getPooledVariableArrayBlob(pooledArrayBlobIndex);
        arrayBlob=Application.resizeArray(this._variableIntIds[iVar] & VARIABLE_INTIDS_TYPE_MASK,arrayBlob,dim, gcScheduler);
        player.setPooledVariableArrayBlob(arrayBlob,pooledArrayBlobIndex);
    }

    /**
     * Builds a new [cells, dimMul] blob for dim and copies the overlap of the old cells row by
     * row. For example, going from old dims [2,3] to new [3,2] gives a 2 by 2 overlap. The loop
     * copies old cells 0-1 to new 0-1, skips old cell 2, copies old 3-4 to new 2-3 and skips old
     * 5. New cells 4-5, the added row, keep their default. Gaps in string and handle arrays are
     * filled with EMPTY_STRING and NULL_INSTANCE.
     */
    private final static Object[] resizeArray(int datatype,Object[] pooledArrayBlob, int[]dim, Player gcScheduler) {

        int nlastdim = dim.length;
        int [][]dimMul = generateDimMulFromDims(dim);

        int [][]p_dimmul = (int [][])pooledArrayBlob[1];
        int i=nlastdim-1;
        Object data = pooledArrayBlob[0];
        Object newdata = null;
        int arraySize = dimMul[1][0];
        int oldArraySize = p_dimmul[1][0];

        switch(datatype){
            case VARIABLE_INTIDS_TYPE_INT:
                newdata = new int[arraySize];
                break;                      
            case VARIABLE_INTIDS_TYPE_STRING:
                char[][] strings = new char[arraySize][];
                // With no old cells the copy loop does not run, so string cells are filled here;
                // otherwise the loop fills the gaps.
                if (oldArraySize == 0) {
                    for( int j=0;j<arraySize;j++) {
                        strings[j] = Player.EMPTY_STRING;
                    }
                }
                newdata = strings;
                break;
            case VARIABLE_INTIDS_TYPE_BOOLEAN:
                newdata = new boolean[arraySize];
                break;
            case VARIABLE_INTIDS_TYPE_HANDLE:
                InterfaceReference[] handles = new InterfaceReference[arraySize];
                // The old handles go with the old array, so a GC run is scheduled.
                if (oldArraySize != 0) {
                    gcScheduler.scheduleGC();
                }
                newdata = handles;
                break;
        }
        if (oldArraySize != 0) {
            // per dimension: overlapping extent, and cells to skip in the new and in the old array
            int[] overlap = new int[nlastdim];
            int[] oldSkip = new int[nlastdim];
            int[] newSkip = new int[nlastdim];
            // For the innermost dimension: the overlap, and the number of cells past it in one row
            // of each array.
            overlap[i] = Math.min(dim[i], p_dimmul[0][i]);
            newSkip[i] = Math.max(0, dimMul[0][i]-overlap[i]);
            oldSkip[i] = Math.max(0, p_dimmul[0][i]-overlap[i]);
            for( --i;i>-1;--i){
                overlap[i] = Math.min(dimMul[0][i], p_dimmul[0][i]);
                // For outer dimensions, the skipped cells are whole blocks of the next dimension's
                // cell count.
                newSkip[i] = dimMul[1][i+1]*Math.max(0, dimMul[0][i]-overlap[i]);
                oldSkip[i] = p_dimmul[1][i+1]*Math.max(0, p_dimmul[0][i]-overlap[i]);
            }
            int[] currentIndex = new int[nlastdim];
            int newindex = 0;
            int oldindex = 0;
            // Odometer walk: copy one innermost segment, then for each finished dimension skip or
            // fill its tail in both arrays, reset its counter and advance the next outer one. The
            // inner break leaves the loop while a dimension still has rows left.
            while (newindex < arraySize) {
                int segment = overlap[nlastdim-1];
                System.arraycopy(data, oldindex,newdata, newindex, segment);
                newindex += segment;
                oldindex += segment;
                i = nlastdim-1;
                while (true) {
                    if (VARIABLE_INTIDS_TYPE_STRING == datatype) {
                        for( int n=newSkip[i];n-->0;){
                            ((char[][])newdata)[newindex++] = Player.EMPTY_STRING;
                        }
                    } else if (VARIABLE_INTIDS_TYPE_HANDLE == datatype) {
                        for( int n=newSkip[i];n-->0;){
                            ((InterfaceReference [])newdata)[newindex++] = InterfaceReference.NULL_INSTANCE;
                        }
                    } else {
                        // int and boolean arrays already start at zero or false, so a gap only
                        // advances the index.
                        newindex += newSkip[i];
                    }
                    oldindex += oldSkip[i];
                    currentIndex[i] = 0;
                    if (--i<0){
                        break;
                    }
                    if (!(++currentIndex[i] >= overlap[i])){
                        break;
                    }
                }
            }
        }                
        Object[] result = new Object[2];
        result[0]=newdata;
        result[1]=dimMul;
        return result;
    }
    
    /**
     * dimIndex 0 is the outermost dimension; row 0 of dimMul holds the sizes.
     */
    int getArrayLength(Player player, int iVar, int dimIndex) {
        int pooledArrayBlobIndex = this._variableIntIds[iVar] & VARIABLE_INTIDS_POOL_INDEX_MASK;
        int [][]dimMul = (int [][]) player.getPooledVariableArrayBlob( pooledArrayBlobIndex )[1];
        return dimMul[0][dimIndex];
    }
    
    /**
     * Resets count variables from iVarStart to their defaults. Plain and pooled ints become 0,
     * strings EMPTY_STRING, booleans false and handles NULL_INSTANCE. Fixed arrays keep their size
     * and have their cells cleared, and resizable arrays go back to zero length. View states are
     * not updated.
     */
    void clearTemporaryVariables(Player player, int iVarStart, int count, Player gcScheduler) {
         for ( int i=iVarStart;i<iVarStart+count;i++) {
                int intId=this._variableIntIds[i];
                if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) {
                    this._variableIntIds[i]=0;
                } else {
                    int type=intId & VARIABLE_INTIDS_TYPE_MASK;
                        if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) == 0) {
                            switch (type) {
                                case VARIABLE_INTIDS_TYPE_INT:
                                    player.setPooledVariableValue(0, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                                    break;
                                case VARIABLE_INTIDS_TYPE_STRING:
                                    player.setPooledVariableValue(Player.EMPTY_STRING, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                                    break;
                                case VARIABLE_INTIDS_TYPE_BOOLEAN:
                                    if ((intId & VARIABLE_INTIDS_POOLED_FLAG) != 0) {
                                        player.setPooledVariableValue(false, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                                    } else {
                                        this._variableIntIds[i]=(intId & ~VARIABLE_INTIDS_POOL_INDEX_MASK)|0x00;
                                    }
                                    break;
                                case VARIABLE_INTIDS_TYPE_HANDLE:
                                    player.setPooledVariableValue(InterfaceReference.NULL_INSTANCE, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                                    break;
                            }
                        } else {
                            int pooledArrayBlobIndex = intId & VARIABLE_INTIDS_POOL_INDEX_MASK;
                            Object[] arrayBlob = player.getPooledVariableArrayBlob(pooledArrayBlobIndex);
                            if ((intId & VARIABLE_INTIDS_RESIZABLE_ARRAY_FLAG) != 0) {
                                // resizable arrays are reset to zero length, keeping the number of dimensions
                                int[][] dimMul = (int[][])arrayBlob[1];
                                // new int[n] gives n dimensions of size 0, so row 1 is all zeros
                                // and the blob's cell array is null.
                                dimMul = generateDimMulFromDims( new int[dimMul[0].length] );
                                arrayBlob = new Object[] {
                                    null,
                                    dimMul
                                };
                                player.setPooledVariableArrayBlob(arrayBlob, pooledArrayBlobIndex);
                                // continue skips the cell clearing below.
                                continue;
                            }
                            Object nullValues = arrayBlob[0];
                            switch (type) {
                                case VARIABLE_INTIDS_TYPE_INT:
                                    int[] intarray = (int[])nullValues;
                                    for (int pos = intarray.length; --pos >= 0;) {
                                        intarray[pos] = 0;
                                    }
                                    break;
                                case VARIABLE_INTIDS_TYPE_STRING:
                                    char[][] stringarray = (char[][])nullValues;
                                    for (int pos = stringarray.length; --pos >= 0;) {
                                        stringarray[pos] = Player.EMPTY_STRING;
                                    }
                                    break;
                                case VARIABLE_INTIDS_TYPE_BOOLEAN:
                                    boolean[] boolarray = (boolean[])nullValues;
                                    for (int pos = boolarray.length; --pos >= 0;) {
                                        boolarray[pos] = false;
                                    }
                                    break;
                                case VARIABLE_INTIDS_TYPE_HANDLE:
                                    InterfaceReference[] handlearray = (InterfaceReference[])nullValues;
                                    for (int pos = handlearray.length; --pos >= 0;) {
                                        // A GC run is scheduled for each non-null handle dropped.
                                        if (handlearray[pos] != null) {
                                            gcScheduler.scheduleGC();
                                        }
                                        handlearray[pos] = null;
                                    }
                                    break;
                            }    
                        }         
                    }
            }
        
    }
    
    /**
     * The next free variable index is the current length, so callers read it before
     * increaseVariableCapacity grows the table by the block they decode.
     */
    private int nextVarId() {
        return this._variableIntIds.length;
    }

    /**
     * Accepts only scalar string variables, judged by the array flag and the type bits, and writes
     * into the pool without updating view states.
     */
    void setVariableStringValue(Player player, int iVar, char[] newValue) {
        int intId=this._variableIntIds[iVar];
        if (  (intId & VARIABLE_INTIDS_ARRAY_FLAG) != 0 || VARIABLE_INTIDS_TYPE_STRING != (intId & VARIABLE_INTIDS_TYPE_MASK)) throw new RuntimeException();
        player.setPooledVariableValue(newValue, intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
    }

    /**
     * New slots hold 0, the id of a plain int with value 0, until decodeVariable or the copy
     * constructor fills them. Each call reallocates and copies the whole table.
     */
    private void increaseVariableCapacity(int inc){
        int[] temp = this._variableIntIds;
        this._variableIntIds = new int[temp.length + inc];
        System.arraycopy(temp, 0, this._variableIntIds, 0, temp.length);
    }

    /**
     * Same check as setVariableStringValue; returns the pooled char[] itself.
     */
    char []getVariableValueAsString(Player player, int iVar) {
        int intId=this._variableIntIds[iVar];
        if (  (intId & VARIABLE_INTIDS_ARRAY_FLAG) != 0 || VARIABLE_INTIDS_TYPE_STRING != (intId & VARIABLE_INTIDS_TYPE_MASK)) throw new RuntimeException();
        return  player.getPooledVariableStringValue(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
    }

    Code getCodeForFunction(int index){
        return this._functions[index];
    }

    Object[] getTemplate(String key){
        return this._templates != null ? (Object[])this._templates.get(key) : null;
    }

    int getActionOffs(){
        return this._actionOffs;
    }

    /**
     * Wraps comp in a dynamic instance element and appends it to the display list. If this
     * application is visible, the element's function keys are invalidated and it is shown at once
     * at the instance offset.
     */
    void addComponentToDisplayList(Player player,Component comp, short x, short y) {
        if ( this._dynamicInstanceElements == null ) {
            this._dynamicInstanceElements = new Vector(1);
        }
        InstanceElement dynamicElement = InstanceElement.createDynamicInstanceElement(comp, x, y);
        this._dynamicInstanceElements.addElement(dynamicElement);
        if ( this.isVisible() ) {
            dynamicElement.maybeInvalidateFunctionKeys(player);
            dynamicElement.show(this._instanceX, this._instanceY);
        }
    }

    /**
     * Removes the first element that holds comp. If the application is visible, the element is
     * hidden before its function keys are invalidated. Nothing happens when comp is not found.
     */
    void removeComponentFromDisplayList(Player player,Component comp) {
        if ( this._dynamicInstanceElements != null ) {
            int max=this._dynamicInstanceElements.size();
            for (int i=0;i<max;i++){
                InstanceElement element = (InstanceElement)this._dynamicInstanceElements.elementAt(i);
                if ( element.holding(comp) ) {
                    this._dynamicInstanceElements.removeElementAt(i);
                    if ( this.isVisible() ) {
                        element.hide(this._instanceX, this._instanceY);
                        element.maybeInvalidateFunctionKeys(player);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Reads a whole application stream into this object. After the header checks it loops over
     * top-level tags until a zero tag; application, partition and component bodies all decode into
     * this same object.
     */
    void decode(Player player,DataInputStream dat) throws IOException{

        // header, major version, three skipped bytes, copyright notice
        if (Application.HEADER != dat.readInt() || Application.MAJOR_VERSION != dat.readUnsignedByte() ||
              dat.skipBytes(3) != 3 || !COPYRIGHT.equals(dat.readUTF())) {
            // Any header, version, skip or notice mismatch ends decoding with IOException before a
            // section is read.
            throw new IOException();
        }
        for (int tag = dat.readByte(); tag != Application.NULL; tag = dat.readByte()) {
            switch (tag) {
                case PARTITION:
                case APPLICATION:
                    decodeApplication(player,dat);
                    break;
                case COMPONENT:

                    // component type
                    dat.readByte();
                    
                    // component size
                    decodeUnsigned(dat);

                    // The component's type byte and size have been read and dropped; its body uses
                    // the application section format.
                    decodeApplication(player, dat);
                    break;
                default:
                    // Unknown top-level tags are skipped through their length prefix.
                    skip(dat);
                    break;
            }
        }
    }

    /**
     * Skips a block whose length comes as a decodeUnsigned prefix. DataInputStream.skipBytes
     * returns fewer bytes only at the end of the stream, so a short count means a truncated block
     * and throws IOException.
     */
    private static void skip(DataInputStream in)throws IOException{
        int count = decodeUnsigned(in);
        if (count != in.skipBytes(count)){
            throw new IOException();
        }
    }

    /**
     * Decodes the sections of one body until a zero tag. Sections refer to each other by index, so
     * the stream must give STRINGS before sections that name things, and STATE_VARIABLES before
     * STATES, which reads variable ids and holders. FUNCTIONS, STATES and TEMPLATES can add
     * further variables as they decode.
     */
    private void decodeApplication(Player player,DataInputStream dat)throws IOException{

        for (int tag = dat.readByte(); tag != Application.NULL; tag = dat.readByte()){
            switch (tag){
            case VARIABLES:
                // fall-through
            case STATE_VARIABLES:{    
                // First index of this block, read before the table grows.
                int iVar = nextVarId();
                int count = decodeUnsigned(dat);
                this.increaseVariableCapacity(count);

                // state variables get view-state chain and active-state slots
                if (STATE_VARIABLES==tag) {
                    // The holders have count slots indexed by variable index, so they line up with
                    // this block only when the state variables start at index 0. Variables at or
                    // above count are treated as non-state.
                    this._viewStateChainForVariable = new Object[count];
                    this._activeViewStateForVariable = new Object[count];
                } 
                for ( int i = 0;i < count; i++){
                    decodeVariable(player,dat,iVar + i);
                }
                break;
            }
            case FUNCTIONS:{

                // Each own function appends its arguments and locals to the variable table while
                // it is decoded; the table holds len functions in stream order.
                int len = decodeUnsigned(dat);
                this._functions = new Code[len];

                for ( int i = 0;i < len;i++) {
                    this._functions[i] = decodeFunction(player,dat);     
                }
                break;
            }
            case EXECUTE:
                this._actionOffs = decodeUnsigned(dat);
                break;
            case STATES:
                // decodeViewState also links each decoded state into its variable's chain.
                int len = decodeUnsigned(dat);
                this._states = new ViewState[len];
                for (int i = 0; i < len; i++){
                    this._states[i] = decodeViewState(player,dat);
                }
                break;
            case STRINGS:
                len = decodeUnsigned(dat);
                this._strings = new char[len][];
                for (int i = 0;i < len; i++){
                    // readUTF reads a two-byte length followed by modified UTF-8.
                    this._strings[i] = dat.readUTF().toCharArray();
                }
                break;
                
            case INTERFACES:
                len = decodeUnsigned(dat);
                // Parallel arrays, filled by decodeInterface at the same index.
                this._interfaceNames = new char[len][];
                this._interfaceFunctionOffsets= new int[len];
                for ( int i = 0;i < len; i++) {
                    decodeInterface(dat,i);
                }
                break;
            case TEMPLATES:
                // decodeTemplate stores the templates; only their count is read here.
                len = decodeUnsigned(dat);
                for (int i = 0;i < len; i++){
                    decodeTemplate(player,dat);
                }
                break;
            case CODE:
                len = decodeUnsigned(dat);
                byte[] bytecode = new byte[len];
                // readFully throws EOFException if the stream ends early.
                dat.readFully(bytecode);
                this._bcode = bytecode;
                break;
            default:
                Application.skip(dat);
                break;
            }
        }

    }       

    /**
     * Reads a name index, a function count and, when the count is positive, the index in
     * _functions of the interface's first function. call adds the function number to that index;
     * for example, offset 4 and function 2 run _functions[6]. A count of 0 stores 0.
     */
    private void decodeInterface(DataInputStream dat, int iInterface) throws IOException {
            int istr = decodeUnsigned(dat);       
            this._interfaceNames[iInterface] = this._strings[istr];
            int numFun = decodeUnsigned(dat);
            this._interfaceFunctionOffsets[iInterface] = numFun > 0 ? decodeUnsigned(dat) : 0;
            
    }

    /**
     * Decodes one declaration into _variableIntIds[iVar], allocating pool storage as needed and
     * recording exports. Private and exported ints, booleans, strings, handles and arrays each get
     * their own id; an import reuses the exporter's id. Private ints start as plain value 0 and
     * private booleans are inline, while strings, handles, arrays and exported variables are
     * pooled.
     */
    private void decodeVariable(Player player,DataInputStream dat,int iVar)throws IOException{
        byte type = (byte)dat.readByte();
        // Bits 4-5 give the access; after masking, the low three bits give the declared type.
        byte access = (byte)(type & MASK_ACCESS);
        type &= MASK_TYPE;
        byte subtype;
        int[] arraySizes;
        // An array carries a subtype byte, its number of dimensions and each size, outermost
        // first.
        if ( TYPE_ARRAY == type){
            subtype = (byte)dat.readByte();
            int asizeLen = Application.decodeUnsigned(dat);
            arraySizes=new int[asizeLen];
            for (int i = 0;i < asizeLen; i++){
                arraySizes[i] = Application.decodeUnsigned(dat);
            }
        } else {
            subtype = type;
            arraySizes=null;
        }

        char[] name;
        // Private declarations carry no name index.
        if ( access == ACCESS_PRIVATE){
            name = null;
        } else {
            int istr = Application.decodeUnsigned(dat);
            name = this._strings[istr];
        }
        
        int iVarIntid;
        if ( access == ACCESS_IMPORT){
            // Throws RuntimeException when no ancestor exports the name.
            int exportedIntId = this.varIntIdForExportedVariable(name,decodeVariable_tempExportTrackerPair_out);
            // same pooled variable as the exporter, flagged as imported instead of exported
            iVarIntid = VARIABLE_INTIDS_IMPORTED_FLAG | (exportedIntId & ~VARIABLE_INTIDS_EXPORTED_FLAG);
            // share the exporter's view-state chain and active-state holders
            if ( iVar < this._viewStateChainForVariable.length ) {
                // Holders are shared only when the importer's variable is a state variable;
                // otherwise the lookup's holders are not used.
                this._viewStateChainForVariable[iVar]=Application.decodeVariable_tempExportTrackerPair_out[0];
                this._activeViewStateForVariable[iVar]=Application.decodeVariable_tempExportTrackerPair_out[1];
            }
        } else if (type == TYPE_INT) {
            // An exported int needs a pool slot so that importers, which reuse this id, see the
            // same value.
            if (access != ACCESS_EXPORT) {
                // private ints keep their value directly in the id
                iVarIntid = 0;
            } else {
                int pooledVarIndex = player.allocateNewPooledVariable(new int[] { 0 });
                iVarIntid= (VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_INT) | pooledVarIndex;
            }
        } else if (TYPE_BOOLEAN == type) {
            if (access != ACCESS_EXPORT) {
                // Inline boolean, with false in the low bits.
                iVarIntid = VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_TYPE_BOOLEAN;
            } else {
                int pooledVarIndex = player.allocateNewPooledVariable(new boolean[] {false});
                iVarIntid= (VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_BOOLEAN) | pooledVarIndex;
            }
        } else if (TYPE_STRING == type) {
            // Strings and handles are pooled whatever their access.
            int pooledVarIndex = player.allocateNewPooledVariable(Player.EMPTY_STRING);
            iVarIntid= (VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_STRING) | pooledVarIndex;
        } else if (TYPE_HANDLE == type) {
            int pooledVarIndex = player.allocateNewPooledVariable(InterfaceReference.NULL_INSTANCE);
            iVarIntid= (VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_TYPE_HANDLE) | pooledVarIndex;
        } else if (TYPE_ARRAY == type) {
            // Row 1, index 0 is the total cell count; for example, dims [2,3] give 6.
            int[][] dimMul = generateDimMulFromDims( arraySizes );
            Object pooledArrayValue=null;
            int flattenedArrayLength=dimMul[1][0];
            if (subtype == TYPE_INT) {
                iVarIntid= (VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_ARRAY_FLAG | VARIABLE_INTIDS_TYPE_INT);
                if (flattenedArrayLength != 0) {
                    pooledArrayValue = new int[flattenedArrayLength];
                }
            } else if (TYPE_STRING == subtype) {
                iVarIntid= (VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_ARRAY_FLAG | VARIABLE_INTIDS_TYPE_STRING);
                if (flattenedArrayLength != 0) {
                    char[][] array = new char[flattenedArrayLength][];
                    for( int j=0;j<flattenedArrayLength;j++) {
                        array[j] = Player.EMPTY_STRING;
                    }
                     pooledArrayValue = array;
                }
            } else if (TYPE_BOOLEAN == subtype) {
                iVarIntid= (VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_ARRAY_FLAG | VARIABLE_INTIDS_TYPE_BOOLEAN);
                if (flattenedArrayLength != 0) {
                    pooledArrayValue = new boolean[flattenedArrayLength];
                }
            } else if (TYPE_HANDLE == subtype) {
                iVarIntid= (VARIABLE_INTIDS_METADATA_MARKER | VARIABLE_INTIDS_POOLED_FLAG | VARIABLE_INTIDS_ARRAY_FLAG | VARIABLE_INTIDS_TYPE_HANDLE);
                if (flattenedArrayLength != 0) {
                    InterfaceReference[] array = new InterfaceReference[flattenedArrayLength];
                    for( int j=0;j<flattenedArrayLength;j++) {
                        array[j] = InterfaceReference.NULL_INSTANCE;
                    }
                    pooledArrayValue = array;
                }
            } else {
                throw new RuntimeException();
            }      
            
            int pooledVarIndex = player.allocateNewPooledVariable( new Object[] { pooledArrayValue, dimMul } );
            iVarIntid |= pooledVarIndex;
            // Zero cells mark the array resizable and give it no holders; otherwise a state array
            // gets one chain and one active slot per cell.
            if ( flattenedArrayLength == 0 ) {
                iVarIntid |= VARIABLE_INTIDS_RESIZABLE_ARRAY_FLAG;
            } else {
                // one view-state chain and one active state per array element
                if ( iVar < this._viewStateChainForVariable.length ) {
                    this._viewStateChainForVariable[iVar]=new ViewState[flattenedArrayLength];
                    this._activeViewStateForVariable[iVar]=new ViewState[flattenedArrayLength];
                }
            }
                
        } else {
            throw new RuntimeException();
        }
        // An export sets the flag and appends the name, keeping the names in the order of the
        // exported ids. A state variable without holders gets one-element holders here, so
        // importers can share them.
        if (access == ACCESS_EXPORT) {
            iVarIntid |= VARIABLE_INTIDS_EXPORTED_FLAG;
            if ( Application.EMPTY_EXPORTED_VARIABLE_NAMES == this._exportedVariableNames  ) {
                this._exportedVariableNames  = new Vector(1);
            }
            this._exportedVariableNames.addElement(name);
            if (iVar < this._viewStateChainForVariable.length && this._viewStateChainForVariable[iVar] == null) {
                this._viewStateChainForVariable[iVar]=new ViewState[1];
                this._activeViewStateForVariable[iVar]=new ViewState[1];
            }
        }
        this._variableIntIds[iVar] = iVarIntid;
    }

    // row 0: the dimensions; row 1: the number of cells from each dimension inwards
    private final static int[][] generateDimMulFromDims(int []dim) {
        int [][] result=new int[2][dim.length];
        for (int i = dim.length; i-->0;) {
            result[0][i] = dim[i];
        }
        // Row 1 multiplies from the innermost dimension outward: dims [2,3,4] give row 1
        // [24,12,4], so row 1, index 0 is the total cell count. An empty dim array throws
        // ArrayIndexOutOfBoundsException.
        int size=dim[dim.length-1];
        result[1][dim.length-1] = size;
        for (int i = dim.length-1; i-->0;) {
            size *= dim[i];
            result[1][i] = size;
        }
        return result;
    }

    /**
     * Pops the dimension count, then one index per dimension starting with the outermost, and
     * returns the row-major flat index. For example, dims [2,3] (row 1 [6,3]) with indexes 1 then
     * 2 give 3*1+2 = 5. A count that differs from the array's dimensions throws RuntimeException,
     * and an index outside its dimension throws ArrayIndexOutOfBoundsException.
     */
    private final static int popIndexIntoFlatArray(int [][]dimMul,Player stack) {
        int ndim = stack.popInt();
        if (ndim != dimMul[0].length) {
            throw new RuntimeException();
        }

        int arrayindex = 0;
        for (int i = 1; i < ndim; ++i) {
            int index = stack.popInt();
            if ((index < 0) || !(index < dimMul[0][i-1])) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            arrayindex += dimMul[1][i]*index;
        }
        int last = stack.popInt();
        if ((last < 0) || !(last < dimMul[0][ndim-1])) {
            throw new ArrayIndexOutOfBoundsException(last);
        }
        arrayindex += last;
        return arrayindex;
    }
    
    /**
     * Same computation as popIndexIntoFlatArray, with the count and indexes read from the stream
     * as decodeUnsigned values.
     */
    private final static int decodeIndexIntoFlatArray(int [][]dimMul,DataInputStream dat) throws IOException {
        int ndim = Application.decodeUnsigned(dat);
        if (ndim != dimMul[0].length) {
            throw new RuntimeException();
        }

        int arrayindex = 0;
        for (int i = 1; i < ndim; ++i) {
            int index = Application.decodeUnsigned(dat);
            if ((index < 0) || !(index < dimMul[0][i-1])) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            arrayindex += dimMul[1][i]*index;
        }
        int last = Application.decodeUnsigned(dat);
        if ((last < 0) || !(last < dimMul[0][ndim-1])) {
            throw new ArrayIndexOutOfBoundsException(last);
        }
        arrayindex += last;
        return arrayindex;
    }
    
    private int varIntIdForExportedVariable(char[] name, ViewState[][] exportTrackerPairOut) {
        // searches the ancestors; an exporter's n-th exported name belongs to its n-th exported variable
        // an exported variable without view states gives the importer holders of its own, not the
        // ones that the last import left
        exportTrackerPairOut[0] = new ViewState[1];
        exportTrackerPairOut[1] = new ViewState[1];
        Application parent;
         // Searches from the parent outward, so the nearest ancestor that exports the name wins.
         for (parent = this.getParent();parent != null;parent = parent.getParent()) {
                // Names are tried from last to first, and i is the name's position among that
                // ancestor's exports.
                for (int i = parent._exportedVariableNames.size();i-->0;) {
                    char[] exportName = (char[])parent._exportedVariableNames.elementAt(i);
                    if ( Player.charArraysEqual(exportName,name) ) {
                        int exportVariableIndex=-1;
                        for (int j=0,n=parent._variableIntIds.length;j<n;j++) {
                            int intId = parent._variableIntIds[j];
                            // decodeVariable clears the exported flag on imported ids, so they do
                            // not shift this count.
                            if (VARIABLE_INTIDS_METADATA_MARKER != (intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) ||  
                                (intId & VARIABLE_INTIDS_EXPORTED_FLAG) == 0) {
                                continue;
                            }
                            exportVariableIndex++;
                            if (exportVariableIndex == i) {
                                // Holders are passed on only when the exporter's variable is one
                                // of its state variables.
                                if (j < parent._viewStateChainForVariable.length) {
                                    exportTrackerPairOut[0] = (ViewState[])parent._viewStateChainForVariable[j];
                                    exportTrackerPairOut[1] = (ViewState[])parent._activeViewStateForVariable[j];
                                }

                                return parent._variableIntIds[j];
                            }
                        }
                    }
                }
            }
        // Reached when no ancestor exports the name.
        throw new RuntimeException();
    }

    /**
     * Decodes one function declaration. An imported function must exist in an ancestor with the
     * same argument count and is returned as the exporter's Code. Otherwise the arguments and then
     * the locals are appended as variables, and a new Code records the code offset, the first
     * argument index and both counts. Exported functions are registered by name and by owner.
     */
    private Code decodeFunction(Player player,DataInputStream dat) throws IOException{

        int type = dat.readByte();
        int access = type & MASK_ACCESS;
        String name = null;

        if (access != ACCESS_PRIVATE){
            int istr = Application.decodeUnsigned(dat);
            name = new String(this._strings[istr]);
        }

        Code code;

        if (access == ACCESS_IMPORT){
            code = this.importFunction(name);
            int nargs = Application.decodeUnsigned(dat);
            // A missing import or a different argument count throws RuntimeException.
            if (code == null || code.getArgCount() != nargs) {
                throw new RuntimeException();
            }
            for (int i = 0; i < nargs; i++){
                // argument type, not needed for an import
                dat.readByte();
            }
        } else {
            // Arguments come first, so indexes argid to argid+nargs-1 are the arguments and the
            // locals follow directly after them.
            int argid = nextVarId();
            int nargs = Application.decodeUnsigned(dat);
            this.increaseVariableCapacity(nargs);
            for (int i = 0; i < nargs; i++){
                decodeVariable(player,dat,argid+i);
            }
            int varid = nextVarId();
            int nvars = Application.decodeUnsigned(dat);
            this.increaseVariableCapacity(nvars);
            for (int i = 0; i < nvars; i++){
                decodeVariable(player,dat,varid+i);
            }
            code = Code.createCode(Application.decodeUnsigned(dat),argid,nargs,nvars);
        }

        if (access == ACCESS_EXPORT){
            if (this._functionNames == null) {
                this._functionNames = new Hashtable();
            }
            this._functionNames.put(name, code);
            player.registerCodeOwnerForExportedFunction(code, this);
        }
        return code;
    }

    /**
     * Nearest ancestor first; returns null when no ancestor exports the name.
     */
    private Code importFunction(String name){
        for (Application p = this.getParent();p != null;p = p.getParent()) {
            if (p._functionNames != null) {
                Code func = (Code)p._functionNames.get(name);
                if (func != null) {
                    return func;
                }
            }
        }
        return null;
    }

    /**
     * An execution block has locals but no arguments, so its Code gets argument count 0, with the
     * locals starting at varid.
     */
    private Code decodeExecutionBlock(Player player,DataInputStream dat) throws IOException{
        int varid = nextVarId();
        int nvars = Application.decodeUnsigned(dat);
        this.increaseVariableCapacity(nvars);
        for (int i = 0; i < nvars; i++){
            decodeVariable(player,dat,varid+i);
        }
        return Code.createCode(Application.decodeUnsigned(dat),varid,0,nvars);
    }

    /**
     * Decodes one template as [display list, owner]. An import reuses the ancestor's array, owner
     * included, and a missing one throws RuntimeException; otherwise the display list is decoded
     * here and this is the owner.
     */
    private void decodeTemplate(Player player,DataInputStream dat)throws IOException{
        int access = dat.readByte() & MASK_ACCESS;

        String name = null;
        if (access != ACCESS_PRIVATE){
            int istr = Application.decodeUnsigned(dat);
            name = new String(this._strings[istr]);
        }

        Object[] data;

        if (access == ACCESS_IMPORT){
            data = importTemplate(name);
            if (data == null) {
                throw new RuntimeException();
            }
        } else{
            data = new Object[2];
            data[0] = decodeDisplayList(player,dat);
            data[1] = this;
        }

        if (this._templates == null) {
            this._templates = new Hashtable();
        }
        this._templates.put(name, data);
    }

    private Object[] importTemplate(String name){
        for (Application p = this.getParent();p != null;p = p.getParent()) {
            if (p._templates != null){
                Object data = p._templates.get(name);
                if (data != null) {
                    return (Object[])data;
                }
            }
        }
        return null;
    }

    /**
     * Decodes one view state: its state variable, a flat cell index for arrays, the value that
     * activates it, then tagged sections for display, play, action and component events. The
     * display and play element lists are joined into one. The state is prepended to its variable's
     * chain, and states of shared variables are registered with this as owner.
     */
    private ViewState decodeViewState(Player player,DataInputStream dat)throws IOException{
        int iStateVariableCopied = Application.decodeUnsigned(dat);

        int arrayindex=-1;
        int type=0;
        // A plain int id, including 0 for a private int, fails the marker test, so type stays int
        // and arrayindex stays -1.
        int intId=this._variableIntIds[iStateVariableCopied];
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) == VARIABLE_INTIDS_METADATA_MARKER) {
            boolean variableIsArray = ((intId & VARIABLE_INTIDS_ARRAY_FLAG) != 0);
            if (variableIsArray) {
                Object[] arrayBlob = player.getPooledVariableArrayBlob( intId & VARIABLE_INTIDS_POOL_INDEX_MASK );
                int [][]dimMul =(int [][]) arrayBlob[1];
                arrayindex= Application.decodeIndexIntoFlatArray(dimMul,dat);
            }
            type=intId & VARIABLE_INTIDS_TYPE_MASK;
        }
        int intval = 0;
        char[] strval = null;
        Object boolval = null;

        switch (type ){
            case VARIABLE_INTIDS_TYPE_INT:
                intval = decodeInteger(dat);
                break;
            case VARIABLE_INTIDS_TYPE_STRING:
                int istr = Application.decodeUnsigned(dat);
                strval = this._strings[istr];
                break;
            case VARIABLE_INTIDS_TYPE_BOOLEAN:
                // Mapped to the canonical objects that findState compares by reference.
                boolval = dat.readBoolean() ? BOOLEAN_TRUE : BOOLEAN_FALSE;
                break;
            default:
                // A handle-typed variable throws RuntimeException.
                throw new RuntimeException();
        }

        ViewState vs = ViewState.createViewState(player,intval,strval,boolval,iStateVariableCopied,arrayindex);

        // display and play elements are collected separately, then joined into one element list
        long[] display_element_types_flags_argMasks_argOffsets = null;
        EventElement[] display_eventList = null;
        int[] display_generationGap = null;
        int num_of_elements_display = 0;
        
        long []play_element_types_flags_argMasks_argOffsets = null;
        int num_of_elements_play = 0;     
        
        for (int tag = dat.readByte();tag != Application.NULL;tag = dat.readByte()){
            switch (tag) {
                case STATE_DISPLAY:
                    Object[] data = decodeDisplayList(player,dat);
                    if (data != null) {
                        display_element_types_flags_argMasks_argOffsets = (long[])data[0];
                        display_eventList = (EventElement[])data[1];
                        display_generationGap = (int[])data[2];
                        num_of_elements_display = display_element_types_flags_argMasks_argOffsets.length;
                    }
                    break;
                case STATE_PLAY:
                    play_element_types_flags_argMasks_argOffsets = decodePlayList(dat);
                    if ( play_element_types_flags_argMasks_argOffsets != null ) {
                        num_of_elements_play=play_element_types_flags_argMasks_argOffsets.length;
                    }
                    break;
                case STATE_EXECUTE:
                    int delayOffs = Application.decodeUnsigned(dat);                
                    Code action = decodeExecutionBlock(player,dat);
                    // A zero delay offset is stored as Code.NO_CODE_OFFSET.
                    vs.setAction(delayOffs==0?Code.NO_CODE_OFFSET:delayOffs,action);
                    break;
                case STATE_EVENTS:
                    Object[][] evts = decodeEventsBlock(player,dat);
                    vs.setComponentEventHandlers(evts);
                    break;  
                default:
                    skip(dat);
                    break;
            }
        }
        
        int num_of_elements=num_of_elements_display+num_of_elements_play;
        if ( num_of_elements > 0 ) {
            long[] element_types_flags_argMasks_argOffsets=new long[num_of_elements];
            EventElement[] eventList=new EventElement[num_of_elements] ;
            int[] generationGap=new int[num_of_elements];

            // display elements first, then play elements
            if (num_of_elements_display>0) {
               System.arraycopy(display_element_types_flags_argMasks_argOffsets,0,element_types_flags_argMasks_argOffsets,0,num_of_elements_display);
               System.arraycopy(display_eventList,0,eventList,0,num_of_elements_display);
               System.arraycopy(display_generationGap,0,generationGap,0,num_of_elements_display);
            }
            if (num_of_elements_play>0) {
               // Play elements have no event lists or generation gaps, so their slots stay null
               // and 0.
               System.arraycopy(play_element_types_flags_argMasks_argOffsets,0,element_types_flags_argMasks_argOffsets,num_of_elements_display,num_of_elements_play);
            }
            // when both are present, the end of the display list and the start of the play list are no longer list bounds
            if (num_of_elements_display>0&&num_of_elements_play>0) {
                element_types_flags_argMasks_argOffsets[num_of_elements_display-1] = ViewState.clearTFAMOElementFlag(element_types_flags_argMasks_argOffsets[num_of_elements_display-1],DisplayElement._ELEMENT_LAST_CHILD_FLAG);
                element_types_flags_argMasks_argOffsets[num_of_elements_display] = ViewState.clearTFAMOElementFlag(element_types_flags_argMasks_argOffsets[num_of_elements_display],DisplayElement._ELEMENT_FIRST_CHILD_FLAG);
            }

            vs.setElements(element_types_flags_argMasks_argOffsets,eventList,generationGap);

        }
        // Linking happens after the elements are set, using the same cell index.
        this.addViewStateToStateVariable(iStateVariableCopied,arrayindex,vs);
        if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) == VARIABLE_INTIDS_METADATA_MARKER && 
            (intId & (VARIABLE_INTIDS_EXPORTED_FLAG | VARIABLE_INTIDS_IMPORTED_FLAG)) != 0
        ) {
            player.registerCodeOwnerForExportedViewState(vs, this);
        }     
        return vs;
    }

    /**
     * Decodes a display list into [packed element longs, event lists, generation gaps], or null
     * when it has no elements. tuple is a one-element cursor shared with the recursive
     * decodeChildElements; it starts at -1 and is advanced before each element.
     */
    private Object[] decodeDisplayList(Player player,DataInputStream dat)throws IOException{
        Object[] result;
        int num_of_element=Application.decodeUnsigned(dat);
        if( num_of_element == 0) {
            result=null;
        } else {
            long[] element_types_flags_argMasks_argOffsets=new long[num_of_element];
            EventElement[] eventList=new EventElement[num_of_element] ;
            int[] generationGap=new int[num_of_element];
            int[] tuple=new int[]{-1};
            // The first element opens the top level, and the last element gets the flag that
            // closes it once decoding is done.
            element_types_flags_argMasks_argOffsets[0]= ViewState.setTFAMOElementFlag(element_types_flags_argMasks_argOffsets[0],DisplayElement._ELEMENT_FIRST_CHILD_FLAG);
            decodeChildElements(player,tuple,num_of_element,-1,dat,element_types_flags_argMasks_argOffsets,eventList, generationGap);
            element_types_flags_argMasks_argOffsets[num_of_element-1] = ViewState.setTFAMOElementFlag(element_types_flags_argMasks_argOffsets[num_of_element-1],DisplayElement._ELEMENT_LAST_CHILD_FLAG); 
            result = new Object[3];
            result[0]= element_types_flags_argMasks_argOffsets;
            result[1]= eventList;
            result[2]= generationGap;
        }
        return result;
    }
    
    /**
     * Decodes elements while the cursor is below total, tracking their nesting. An element's
     * position field is 0 for top level (parent -1), or else the distance back to its parent. A
     * parent equal to generation means a sibling. A parent at the previous element starts a nested
     * level, with FIRST_CHILD and recursion. A smaller parent closes levels: the previous element
     * gets LAST_CHILD and the parent is returned to the caller. generationGap counts the levels
     * closed before an element.
     */
    private int decodeChildElements(Player player,int[] tuple,int total,int generation,DataInputStream dat,long[] element_types_flags_argMasks_argOffsets,EventElement[] eventList, int[] generationGap) throws IOException {

        tuple[0]++;
        while ( tuple[0] < total )  {
            int type = dat.readByte();
            int relativePosition = decodeUnsigned(dat);          
            // Example: element 0 is top level, element 1 has parent 0 (field 1) and element 2 is
            // top level (field 0). Element 1 recurses with generation 0. Element 2 has parent -1 <
            // 0, so element 1 gets LAST_CHILD, element 2 is decoded, generationGap[2] becomes 1
            // and -1 is returned. Since -1 equals the outer generation, the outer loop continues.
            int absolutePosition= ( relativePosition == 0 ? -1 : tuple[0] - relativePosition );
            if ( generation == absolutePosition ) {
                decodeDisplayElement(player,dat,tuple[0],type,element_types_flags_argMasks_argOffsets,eventList);
            } else if ( tuple[0]-1==absolutePosition ) {
                element_types_flags_argMasks_argOffsets[tuple[0]]= ViewState.setTFAMOElementFlag(element_types_flags_argMasks_argOffsets[tuple[0]],DisplayElement._ELEMENT_FIRST_CHILD_FLAG);
                decodeDisplayElement(player,dat,tuple[0],type,element_types_flags_argMasks_argOffsets,eventList);
                int finalRelativePosition = decodeChildElements(player,tuple,total,absolutePosition,dat,element_types_flags_argMasks_argOffsets,eventList,generationGap);
                // A returned parent above this level keeps unwinding, and each level passed adds
                // one to the gap of the current element.
                if ( finalRelativePosition != generation ) {
                    if ( tuple[0] < total ) generationGap[tuple[0]]++;
                    return finalRelativePosition;
                }
            } else if ( absolutePosition < generation ) {
                element_types_flags_argMasks_argOffsets[tuple[0]-1]= ViewState.setTFAMOElementFlag(element_types_flags_argMasks_argOffsets[tuple[0]-1],DisplayElement._ELEMENT_LAST_CHILD_FLAG);
                decodeDisplayElement(player,dat,tuple[0],type,element_types_flags_argMasks_argOffsets,eventList);
                if ( tuple[0] < total ) generationGap[tuple[0]]++;
                return absolutePosition;
            }
            tuple[0]++;
        }
        return -1;
    }  
    
    /**
     * Packs the element into one long: the type read plus 1, the argument mask and, when the mask
     * is non-zero, a variable index for the arguments (else -1). A non-zero event count is
     * followed by that many event handlers.
     */
    private void decodeDisplayElement(Player player,DataInputStream dat,int position,int type,long[] element_types_flags_argMasks_argOffsets,EventElement[] eventList) throws IOException {
        element_types_flags_argMasks_argOffsets[position]= ViewState.setTFAMOElementType(element_types_flags_argMasks_argOffsets[position],(byte)(type+1));
        int mask = decodeUnsigned(dat);
        element_types_flags_argMasks_argOffsets[position]= ViewState.setTFAMOElementArgMask(element_types_flags_argMasks_argOffsets[position],(short)mask);
        int stateVariableCopied = (mask != 0) ? Application.decodeUnsigned(dat) : -1;
        element_types_flags_argMasks_argOffsets[position]= ViewState.setTFAMOElementArgOffset(element_types_flags_argMasks_argOffsets[position],stateVariableCopied);
        int eventlistLength=Application.decodeUnsigned(dat);
        if ( eventlistLength != 0 )  {
            eventList[position]=decodeEventList(player,dat,eventlistLength);
        }      
    }
    
    /**
     * Decodes len handlers recursively into a linked list in stream order, with the first one read
     * at the head. A non-zero accelerator count is followed by one value; a zero count gives -1.
     * Each handler body is an execution block with its own locals.
     */
    private EventElement decodeEventList(Player player,DataInputStream dat,int len) throws IOException{
        EventElement eventElement;
        byte type = (byte)dat.readByte();

        int naccels = Application.decodeUnsigned(dat);
        int accelerators;
        if (naccels != 0){
            accelerators = Application.decodeUnsigned(dat);
        } else {
            accelerators = -1;
        }
        Code code = decodeExecutionBlock(player,dat);

        EventElement list;
        if (len > 1) {
            list = decodeEventList(player,dat,len-1);
        } else {
            list = null;
        }
        eventElement = new EventElement(type,accelerators,code,list);
        return eventElement;
    }

    /**
     * Decodes a flat play list into packed longs of type plus 23, mask and variable index; a zero
     * mask stores index 0. The first and last elements get FIRST_CHILD and LAST_CHILD, and an
     * empty list gives null.
     */
    private long[] decodePlayList(DataInputStream dat)throws IOException{      

        long[] result;
        int num_of_element=Application.decodeUnsigned(dat);
        if( num_of_element == 0) {
            result=null;
        } else {
            result=new long[num_of_element];
            for (int i=0;i<num_of_element;i++) {
                int type = dat.readByte();
                short mask = (short)decodeUnsigned(dat); 
                int stateVariableCopied = mask != 0 ? Application.decodeUnsigned(dat) : 0; 

                result[i]=ViewState.setTFAMOElementType(result[i], (byte)(type+23));
                result[i]=ViewState.setTFAMOElementArgMask(result[i], mask);
                result[i]=ViewState.setTFAMOElementArgOffset(result[i], stateVariableCopied);
            }
            result[0]= ViewState.setTFAMOElementFlag(result[0],DisplayElement._ELEMENT_FIRST_CHILD_FLAG);
            result[num_of_element-1]= ViewState.setTFAMOElementFlag(result[num_of_element-1],DisplayElement._ELEMENT_LAST_CHILD_FLAG);
        }
        return result;
    }
    
    /**
     * Each entry reads and drops one number, then reads an event offset, a code offset for the
     * instance expression and an event body with arguments and locals;
     * ViewState.createComponentEventHandler combines them.
     */
    private Object[][] decodeEventsBlock(Player player,DataInputStream dat) throws IOException{
        Object[][] data;
        int len = Application.decodeUnsigned(dat);
        data = new Object[len][];
        for (int i = 0; i < len; i++){
            Application.decodeUnsigned(dat);
            int evtoffs = Application.decodeUnsigned(dat);
            int instanceExpressionOffset = Application.decodeUnsigned(dat);
            Code key = Code.createCode(instanceExpressionOffset);
            Code code = decodeEvent(player,dat);

            data[i] = ViewState.createComponentEventHandler(evtoffs,key,code);
        }
        return data;
    }

    /**
     * Same layout as an own function: arguments, then locals, then the code offset.
     */
    private Code decodeEvent(Player player,DataInputStream dat)throws IOException{
        int argid = nextVarId();
        int nargs = Application.decodeUnsigned(dat);
        this.increaseVariableCapacity(nargs);
        for (int i = 0; i < nargs; i++){
            decodeVariable(player,dat,argid+i);
        }
        int varid = nextVarId();
        int nvars = Application.decodeUnsigned(dat);
        this.increaseVariableCapacity(nvars);
        for (int i = 0; i < nvars; i++){
            decodeVariable(player,dat,varid+i);
        }
        return Code.createCode(Application.decodeUnsigned(dat),argid,nargs,nvars);
    }

    /**
     * Reads a length byte from 1 to 4 and that many big-endian bytes, with the first byte
     * sign-extended. For example, length 2 with bytes 0xFF 0x38 gives (-1 << 8) | 0x38 = -200. Any
     * other length throws RuntimeException.
     */
    private static int decodeInteger(DataInputStream dat)throws IOException{
        int len = dat.readUnsignedByte();
        if (len == 0 || len > 4){
            throw new RuntimeException();
        }
        int value = dat.readByte();
        while (--len > 0){
            value = value << 8;
            value |= dat.readByte() & 0xff;
        }
        return value;
    }

    // seven bits per byte, high bit set on all but the last byte
    static  int decodeUnsigned(DataInputStream dat) throws IOException {
        int i;
        int value;
        // Groups are big-endian: bytes 0x81 0x05 give (1 << 7) | 5 = 133, and a single byte below
        // 0x80 is its own value.
        byte byte0 = dat.readByte();
        i = byte0&0x7F;
        value = i;
        while ((byte0 & 0x80) != 0) {            
            byte byte1 = dat.readByte();
            i = byte1&0x7F;
            value = (value << 7)|i;
            byte0 = byte1;
        }
        return value;
        
    }
    /**
     * Returns the index of the first interface with this name, or -1 when none matches or no
     * INTERFACES section was decoded.
     */
    @Override
    public int getInterfaceId(char[] name_c){        
        int handle;
        if ( this._interfaceNames == null) {
            handle=-1;
        } else {
            int result=-1;
            for (int i = 0; i < this._interfaceNames.length; i++) {
                if ( Player.charArraysEqual(name_c,this._interfaceNames[i]) ) {
                    result=i;
                    break;
                }
            }
            handle=result;
        }
        return handle;     
    }
   
    /**
     * Converts the name to char[] and uses the same lookup.
     */
    @Override
    public int getInterfaceId(String name) {
        return getInterfaceId(name.toCharArray());
    }
    
    /**
     * The handle is an index from getInterfaceId. The function runs from slot
     * _interfaceFunctionOffsets[handle] + index, with this application passed to evalFunction.
     */
    @Override
    public void call(int iInterfaceHandle, int iInterfaceFunctionIndex,CallContext context){
        Code actionCode = this.getCodeForFunction(_interfaceFunctionOffsets[iInterfaceHandle] + iInterfaceFunctionIndex);
        uieInternal_getPlayer().evalFunction(this, actionCode);
    }

    /**
     * Dynamic elements are drawn first, then the prepared states in array order.
     */
    @Override
    public void paint(PaintContext canvas){
        
        if (this._dynamicInstanceElements != null) {
            for (int i = 0, n = this._dynamicInstanceElements.size(); i < n; i++){
                InstanceElement element = (InstanceElement)this._dynamicInstanceElements.elementAt(i);
                element.display(canvas);
            }
        }
        
        if (this._states != null){
            Player player = uieInternal_getPlayer();
            for (int i = 0, n = this._states.length; i < n; i++){
                ViewState vs = this._states[i];
                // only prepared (active) view states are drawn
                if (vs.isPrepared()) {
                    vs.display(player,canvas);
                }
            }
        }
    }

    /**
     * Narrows x and y to short, keeping their low 16 bits. It then shows the dynamic elements and
     * the prepared states at that offset; states get the bounds 0, 0, Integer.MAX_VALUE,
     * Integer.MAX_VALUE.
     */
    @Override
    public void show(int x, int y){
        this._instanceX = (short)x;
        this._instanceY = (short)y;
        this._isVisible = true;
        if (this._dynamicInstanceElements != null) {
            for (int i = 0, n = this._dynamicInstanceElements.size(); i < n; i++){
                InstanceElement element = (InstanceElement)this._dynamicInstanceElements.elementAt(i);
                element.show(this._instanceX,this._instanceY);
            }
        }
        for (int i = 0, n = this._states == null ? 0 : this._states.length; i < n; i++){
            ViewState vs = this._states[i];
            if (vs.isPrepared()) {
                vs.show(this.uieInternal_getPlayer(),this._instanceX,this._instanceY,0,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Marks the application hidden first, so later prepare and unprepare calls see it as
     * invisible. It then hides the dynamic elements and prepared states at the stored offset.
     */
    @Override
    public void hide(){

        this._isVisible = false;
        if (this._dynamicInstanceElements != null) {
            for (int i = 0, n = this._dynamicInstanceElements.size(); i < n; i++){
                InstanceElement element = (InstanceElement)this._dynamicInstanceElements.elementAt(i);
                element.hide(this._instanceX,this._instanceY);
            }
        }
        for (int i = 0, n = this._states == null ? 0 : this._states.length; i < n; i++){
            ViewState vs = this._states[i];
            if (vs.isPrepared()) {
                vs.hide(this.uieInternal_getPlayer(),this._instanceX,this._instanceY,0,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Offers the key to prepared states from last to first, then to dynamic elements from the
     * newest; the first handler that returns true stops the search.
     */
    boolean runKeySelectEventHandler(Player player,Integer key) {
        /*
         * application bytecode
         */
        if (this._states != null) {
            for (int i = this._states.length; i--> 0;) {
                ViewState vs = this._states[i];
                if ( vs.isPrepared() && vs.runKeySelectEventHandler(player,this,key) )
                    return true;
            }
        }
        
        /*
         * dynamically added component instances
         */
        if (this._dynamicInstanceElements != null) {
            for (int i = this._dynamicInstanceElements.size(); i-->0;) {
                InstanceElement element = (InstanceElement)this._dynamicInstanceElements.elementAt(i);
                if ( element.runKeySelectEventHandler(player,key) )
                    return true;
            }
        }
        return false;
    }

    /**
     * Collects hit candidates from prepared states, last to first, then from dynamic elements,
     * newest first; the candidate vectors fill in that order.
     */
    void getMouseHitCandidates(Player player,int[] coordinates,Vector candidates, Vector evendElementsMask, Vector applicationMask){
        // traverses application's display objects
        if (this._states != null) {
            for (int i = this._states.length; i-->0;) {
                ViewState vs = this._states[i];
                if ( vs.isPrepared() ) vs.getMouseHitCandidates(player,this,coordinates,candidates,evendElementsMask,applicationMask);
            }
        }
        
        // then the dynamically added component instances
        if (this._dynamicInstanceElements != null) {
            for (int i = this._dynamicInstanceElements.size(); i-->0;) {
                InstanceElement element = (InstanceElement)this._dynamicInstanceElements.elementAt(i);
                element.getMouseHitCandidates(player,coordinates,candidates,evendElementsMask,applicationMask);
            }
        }

    }

    /**
     * Same order and stop rule as runKeySelectEventHandler, for a pointer event at coordinates.
     */
    boolean runPointerEventHandler(Player player,int[] coordinates){
         /*
         * application bytecode
         */
        if (this._states != null) {
            for (int i = this._states.length; i--> 0;) {
                ViewState vs = this._states[i];
                if ( vs.isPrepared() && vs.runPointerEventHandler(player,this,coordinates) )
                    return true;
            }
        }
        
        /*
         * dynamically added component instances
         */
        if (this._dynamicInstanceElements != null) {
            for (int i = this._dynamicInstanceElements.size(); i-->0;) {
                InstanceElement element = (InstanceElement)this._dynamicInstanceElements.elementAt(i);
                if ( element.runPointerEventHandler(player,coordinates) ) 
                    return true;
            }
        }
        return false;
    }

    /**
     * Same order and stop rule as runKeySelectEventHandler, for an event code.
     */
    boolean runNonSelectEventHandler(Player player,int event) {
         /*
         * application bytecode
         */
        if (this._states != null) {
            for (int i = this._states.length; i--> 0;) {
                ViewState vs = this._states[i];
                if ( vs.isPrepared() && vs.runNonSelectEventHandler(player,this,event) )
                    return true;
            }
        }
        
        /*
         * dynamically added component instances
         */
        if (this._dynamicInstanceElements != null) {
            for (int i = this._dynamicInstanceElements.size(); i-->0;) {
                InstanceElement element = (InstanceElement)this._dynamicInstanceElements.elementAt(i);
                if ( element.runNonSelectEventHandler(player,event) )
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the first non-null element for the event, searching prepared states last to first
     * and then dynamic elements newest first; returns null if none has one.
     */
    DisplayElement getElement(int eventType, int eventKey){
        DisplayElement elem;
        if (this._states != null) {
            for (int i = this._states.length; i-->0;) {
                ViewState vs = this._states[i];
                if ( vs.isPrepared() ) {
                    elem = vs.getElement(eventType,eventKey);
                    if ( elem != null ) return elem;
                }
            }
        }
        if (this._dynamicInstanceElements != null) {
            for (int i = this._dynamicInstanceElements.size(); i-->0;) {
                InstanceElement element = (InstanceElement)this._dynamicInstanceElements.elementAt(i);
                elem = element.getElement(eventType,eventKey);
                if ( elem != null ) return elem;
            }
        }
        return null;
    }

     /**
      * Marks this application and what it references. Child partitions are processed recursively,
      * and each child's mark is cleared again after its traversal. Then handles in pooled scalars
      * and handle arrays, the prepared states and the dynamic elements are marked.
      */
     void cgc_process_application(Player player) {
        this.setMarked();
        // traverse partitions
        Enumeration kids=this.getChildren();
        if (kids != null) {
            while (kids.hasMoreElements()) {
                Application comp = (Application)kids.nextElement();
                comp.cgc_process_application(player);
                comp.clearMarked();
            }
        }
        // traverse application's local reference variables
        for (int i = this._variableIntIds.length; i-->0;) {
            int intId = this._variableIntIds[i];
            if ((intId & VARIABLE_INTIDS_METADATA_MARKER_MASK) != VARIABLE_INTIDS_METADATA_MARKER) continue;
            // Only pooled handle variables can hold references.
            if ((intId & VARIABLE_INTIDS_TYPE_MASK) != VARIABLE_INTIDS_TYPE_HANDLE) continue;
            if ((intId & VARIABLE_INTIDS_ARRAY_FLAG) == 0) {
                InterfaceReference ref = player.getPooledVariableReferenceValue(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                if ( ref != null )  player.cgc_process_interface(ref); 
            } else {
                Object[] arrayBlob=player.getPooledVariableArrayBlob(intId & VARIABLE_INTIDS_POOL_INDEX_MASK);
                InterfaceReference[] refs = (InterfaceReference[]) arrayBlob[0];
                // A zero-length resizable array has no cell array.
                if (refs == null) continue;
                for (int j = refs.length; j-->0;) {
                    if ( refs[j] != null ) {
                        player.cgc_process_interface(refs[j]);
                    }
                }    
            }
        }
          
        // traverse application's local display elements
        if ( this._states != null ) {
            for (int i = this._states.length; i-->0;) {
                ViewState vs = this._states[i];
                if ( vs.isPrepared() ) {
                    vs.cgc_markReferenced(player);
                }
            }
        }
        // traverse application's custom element list
        if ( this._dynamicInstanceElements != null ) {
            for (int i = 0, n = this._dynamicInstanceElements.size(); i < n; i++){
                InstanceElement element = (InstanceElement)this._dynamicInstanceElements.elementAt(i);
                element.cgc_markReferenced(player);
            }
        }     
    }

}
