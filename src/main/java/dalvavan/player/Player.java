package dalvavan.player;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.PaintContext;

import components.com_dalvavan_Properties.com_dalvavan_PropertiesFactory;
import components.data.DataParserFactory;
import components.data.HashFactory;
import components.data.ListFactory;
import components.uie_Alert.uie_AlertFactory;
import components.uie_Bytes.uie_BytesFactory;
import components.uie_BytesWriter.uie_BytesWriterFactory;
import components.uie_DateTime2.uie_DateTime2Factory;
import components.uie_Hashtable.uie_HashtableFactory;
import components.uie_HttpRequest.uie_HttpRequestFactory;
import components.uie_Image.uie_ImageFactory;
import components.uie_Location.uie_LocationFactory;
import components.uie_Media.uie_MediaFactory;
import components.uie_NativeMenu.uie_NativeMenuFactory;
import components.uie_PCache.uie_PCache;
import components.uie_Picture.uie_PictureFactory;
import components.uie_PlayerEvents.uie_PlayerEvents;
import components.uie_PlayerEvents.uie_PlayerEventsFactory;
import components.uie_Recordset.uie_RecordsetFactory;
import components.uie_Strings.uie_StringsFactory;
import components.uie_System.uie_SystemFactory;
import components.uie_TextBox.uie_TextBoxFactory;
import components.uie_Vibrate.uie_VibrateFactory;
import components.uie_WebView.uie_WebViewFactory;
import components.xmldata.XMLDataFactory;
import components.xmldata.XMLNodeSetFactory;
import components.xmldata.XMLParserFactory;
import components.xmldata.uie_XmlDataFactory;
import components.xmldata.uie_XmlNodeSetFactory;
import components.xmldata.uie_XmlParserFactory;
import components.xmldata.uie_XmlParser2Factory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import dalvavan.player.generic.PlayerApp;

/**
 * Player is itself a Component: createComponentInstance("uie_Display") returns this instance, and
 * scripts reach its display-list functions through call(); as a Runnable, its run() is the body of
 * the reader thread that start() launches.
 */
public final class Player extends Component implements Runnable {

    /**
     * The dirty rectangle starts at full screen so the first task processed repaints everything.
     * The worker queue starts empty, which means the sentinel's _next points back to itself, the
     * test that workerQueueTake and queueDelayedTask rely on.
     */
    public Player(PlayerApp device, int cacheLen) {
        super(null);
        _device = device;
        _cacheLen = cacheLen;
        _dirtyRectLeft = 0;
        _dirtyRectTop = 0;
        _dirtyRectRight = _device.getWidth();
        _dirtyRectBottom = _device.getHeight();
        // The sentinel has type -1 and no sponsor; it is never taken, because taking stops as soon
        // as head._next == head.
        _workerHead = new EvalTask(-1, null, null, null, null, 0);
        _workerHead._next = _workerHead;

        // Until the first key release, a timer repaints the whole display every 2 seconds,
        // starting 1 second after construction, through repaintAll, which queues a REPAINT task
        // like any other.
        initialPaintTimer = new java.util.Timer();
        initialPaintTimer.schedule(new java.util.TimerTask() {
            public void run() {
                // Once queueKeyUp has cleared awaitingFirstKeyPress, the next tick cancels the
                // timer; any exception from cancel is swallowed so the timer thread never fails.
                if (awaitingFirstKeyPress == false) {
                    try {
                        initialPaintTimer.cancel();
                    } catch (Throwable t) {
                    }
                    return;
                }
                repaintAll();
            }
        }, 1000, 2000);
    }

    //
    private Vector/*Object*/            _variablePool = new Vector(256);
    /**
     * Slot indices released by releasePooledVariable are stacked here, and _freeListMarker counts
     * the valid entries; allocation takes from the top, so the most recently released index is
     * reused first.
     */
    private int[]                       _freeList = new int[256];
    private int                         _freeListMarker = 0;
    /**
     * Bitmask selecting one of the ACCESS values below and
     * one of the TYPE values below.
     */
    static final byte MASK_ACCESS               = 0x30;
    /**
     * <code>ACCESS_EXPORT</code> indicates that a variable to which it is applied is in the
     * "exports" section of a .uie file.
     */
    static final byte ACCESS_EXPORT             = 0x10;
    /**
     * <code>ACCESS_IMPORT</code> indicates that a variable to which it is applied is in the
     * "imports" section of a .uie file.
     */
    static final byte ACCESS_IMPORT             = 0x20;
    /**
     * <code>ACCESS_PRIVATE</code> indicates that a variable to which it is applied is in the
     * "privates" section of a .uie file.
     */
    static final byte ACCESS_PRIVATE            = 0x00;
    //
    static final byte VARIABLE_MASK_TYPE_RESIZABLE      = (byte)0x80;
    /**
     * For typed instructions the low three bits (MASK_TYPE) select one of these operand types;
     * TYPE_VOID uses the value 7, the same bits as the mask itself.
     */
    static final int TYPE_INT                   = 0x00;
    static final int TYPE_STRING                = 0x01;
    static final int TYPE_BOOLEAN               = 0x02;
    static final int TYPE_ARRAY                 = 0x03;
    static final int TYPE_HANDLE                = 0x04;
    static final int MASK_TYPE                  = 0x07;
    static final int TYPE_VOID          = 0x07;

    /*
     * Constants for 'target types' of primitive UJML events.
     */
    static final byte EVENT_SELECT      = 0;
    /**
     * These event codes travel as the int field of a NON_SELECT_EVENT task and are handed to each
     * application's runNonSelectEventHandler.
     */
    static final byte EVENT_REQUEST_FAIL        = 1;
    static final byte EVENT_REQUEST_START       = 2;
    static final byte EVENT_REQUEST_OK          = 3;
    static final byte EVENT_SOUND_PLAY          = 4;
    static final byte EVENT_SOUND_STOP          = 5;

    /**
     * Passed by notifyResource to a resource element when its fetch succeeds or ends as
     * BROKEN_RES.
     */
    static final byte EVENT_RESOURCE_OK         = 10;
    static final byte EVENT_RESOURCE_FAIL       = 11;

    /**
     * Key-down and key-up event codes queued by queueKeyDown/queueKeyUp and their process* twins.
     */
    static final byte EVENT_KEY_DOWN             = 12;
    static final byte EVENT_KEY_UP               = 13;
    static final byte EVENT_POINTER              = 14;

    static final int EVENT_STR_REQUEST_URL = 0;
    static final int EVENT_STR_ONKEY = 1;

    public static final int DEBUG_LOG_TIME = 1;
    public static final int DEBUG_LOG_HEAP = 2;

    /**
     * Reuses the most recently released slot if there is one, otherwise appends. Example: with a
     * pool of size 3, after releasePooledVariable(1) this returns 1; the next call returns 3 and
     * grows the pool to 4.
     */
    int allocateNewPooledVariable(Object initialValue) {
        int variablePoolIndex = -1;
        if (_freeListMarker > 0) {
            variablePoolIndex = _freeList[--_freeListMarker];
        }
        // -1 is the local "no free slot" marker, since pool indices are never negative.
        if (-1 == variablePoolIndex) {
            variablePoolIndex = _variablePool.size();
            _variablePool.addElement(initialValue);
        } else {
            _variablePool.setElementAt(initialValue, variablePoolIndex);
        }
        return variablePoolIndex;
    }
    /**
     * The free list grows by 256 beyond the current count whenever it is full, so release never
     * fails for lack of room. The slot receives the empty marker, so its old value is no longer
     * referenced and can be garbage collected.
     */
    void releasePooledVariable(int variablePoolIndex) {
        if (_freeListMarker >= _freeList.length) {
            int[] newFreeList = new int[_freeListMarker+256];
            System.arraycopy(_freeList, 0, newFreeList, 0, _freeList.length);
            _freeList = newFreeList;
        }
        _freeList[_freeListMarker++] = variablePoolIndex;
        _variablePool.setElementAt(VARIABLE_POOL_EMPTY_SLOT_MARKER, variablePoolIndex);
    }

    /**
     * Identity-compared marker put in released pool slots; no value written by the setters can
     * equal it.
     */
    private static Object VARIABLE_POOL_EMPTY_SLOT_MARKER = new Object();

    /**
     * Int and boolean variables are stored as one-element arrays and updated in place, so anyone
     * holding that array sees the new value; string, reference and array values are replaced in
     * the slot instead.
     */
    void setPooledVariableValue(int newValue, int variablePoolIndex) {
        ((int[])_variablePool.elementAt(variablePoolIndex))[0] = newValue;
    }
    void setPooledVariableValue(boolean newValue, int variablePoolIndex) {
        ((boolean[])_variablePool.elementAt(variablePoolIndex))[0] = newValue;
    }
    void setPooledVariableValue(char[] newValue, int variablePoolIndex) {
        _variablePool.setElementAt(newValue, variablePoolIndex);
    }
    /**
     * Overwriting a non-null reference may leave the old component unreachable, so a collection is
     * requested; it runs later through cgc_ifScheduled, after the current task.
     */
    void setPooledVariableValue(InterfaceReference newValue, int variablePoolIndex) {
        if (null != _variablePool.elementAt(variablePoolIndex)) {
            scheduleGC();
        }
        _variablePool.setElementAt(newValue, variablePoolIndex);
    }
    /**
     * Replaces the whole backing array of an array variable, as resizing needs; the getter below
     * returns that same array.
     */
    void setPooledVariableArrayBlob(Object[] replacementBlob, int variablePoolIndex) {
        _variablePool.setElementAt(replacementBlob, variablePoolIndex);
    }

    int getPooledVariableIntValue(int variablePoolIndex) {
        return ((int[])_variablePool.elementAt(variablePoolIndex))[0];
    }
    boolean getPooledVariableBooleanValue(int variablePoolIndex) {
        return ((boolean[])_variablePool.elementAt(variablePoolIndex))[0];
    }
    /**
     * Strings are stored as char[] and returned without copying, so a caller that changes the
     * array changes the variable.
     */
    char[] getPooledVariableStringValue(int variablePoolIndex) {
        return (char[])_variablePool.elementAt(variablePoolIndex);
    }
    InterfaceReference getPooledVariableReferenceValue(int variablePoolIndex) {
        return (InterfaceReference)_variablePool.elementAt(variablePoolIndex);
    }
    Object[] getPooledVariableArrayBlob(int variablePoolIndex) {
        return (Object[])_variablePool.elementAt(variablePoolIndex);
    }
    /*
     * The literal boolean values for use on the stack.
     */
    final static Object BOOLEAN_FALSE   = new Boolean(false);
    /**
     * Booleans on the object stack are compared by identity with these two instances; popBoolean
     * treats anything that is not BOOLEAN_TRUE, including null, as false. Each is a separately
     * constructed Boolean, which keeps those identity checks independent of Boolean caching.
     */
    final static Object BOOLEAN_TRUE    = new Boolean(true);

    /**
     * Default pushed by the event-data and bag string getters when there is no value to return.
     */
    static final char[] EMPTY_STRING = "".toCharArray();

    /**
     * Content value marking a failed read: the resource counts as arrived, but listeners get a
     * fail event and applications are not decoded.
     */
    private static final Object BROKEN_RES = RemoteObject.BROKEN_RES;

    /**
     * Tag placed in _readList in place of a RemoteObject; the reader then removes the URL from the
     * device's persistent store instead of fetching it.
     */
    private static final Object READER_DISCARD = new Object();

    /**
     * Argument to the discard function that clears the whole in-memory cache instead of matching
     * URLs.
     */
    public static final String DISCARD_ALL = "/*";

    /*
     * Constants of the Park-Miller 'Lehmer linear congruential generator' used by
     * 'srand()': LCG_A is 7**5, LCG_M is (2**31 - 1), LCG_Q is LCG_M / LCG_A and
     * LCG_R is LCG_M % LCG_A.
     */
    private static final int    LCG_A   = 16807;
    private static final int    LCG_M   = Integer.MAX_VALUE;
    private static final int    LCG_Q   = 127773;
    private static final int    LCG_R   = 2836;

    /** Magic number at the start of a package. */
    private static final int PKG_MAGIC      = 0x82FA59B3;
    /**
     * pkgDecompose throws IOException unless the package header's version field equals this value
     * exactly.
     */
    private static final int PKG_VERSION    = 0x00010000;

    /* Bytecode operations. */
    private final static int OP_JMP     = 0x61;
    private final static int OP_JMPF    = 0x62;
    private final static int OP_FIRE    = 0x65;

    /**
     * Both evaluation stacks start at this length and are doubled together by stackResize, so
     * their lengths always match.
     */
    private static final int STACK_LENGTH_INITIAL = 16;

    private final static int OP_RET     = 0x00;
    private final static int OP_PUSH    = 0x01;
    private final static int OP_PUSHB   = 0x02;
    private final static int OP_PUSHT   = 0x03;
    private final static int OP_PUSHF   = 0x04;
    private final static int OP_PUSHN   = 0x05;
    private final static int OP_NOP     = 0x80;
    private final static int OP_POP     = 0x08;
    private final static int OP_STRNG   = 0x18;
    private final static int OP_LT      = 0x21;
    private final static int OP_GT      = 0x22;
    private final static int OP_OR      = 0x24;
    private final static int OP_AND     = 0x23;
    private final static int OP_NOT     = 0x25;
    private final static int OP_NULL    = 0x26;
    /**
     * A typed instruction keeps its operation in the upper five bits and its TYPE_* in the low
     * three; for example 0x69 masks to OP_LOADV (0x68) with type 1, TYPE_STRING. The mask also
     * removes the sign extension of bytes 0x80 and above.
     */
    private final static int MASK_OP        = 0xF8;
    /**
     * Bit 3 separates typed instructions, decoded by op and type, from untyped ones, which are
     * switched on the whole byte; OP_ADD (0x10) has bit 3 clear and so is untyped.
     */
    private final static int MASK_OP_TYPED  = 0x08;
    private final static int OP_ADD         = 0x10;
    private final static int OP_SUB         = 0x11;
    private final static int OP_MULT        = 0x12;
    private final static int OP_DIV         = 0x13;
    private final static int OP_MOD         = 0x14;
    private final static int OP_MIN         = 0x15;
    private final static int OP_MAX         = 0x16;
    private final static int OP_CLEAR       = 0x28;
    private final static int OP_STORE       = 0x48;
    private final static int OP_LOADV       = 0x68;
    private final static int OP_CALL        = 0x88;
    private final static int OP_CALLS       = 0xA8;
    private final static int OP_CALLX       = 0xC8;
    private final static int OP_CALLC       = 0xE8;
    /**
     * Bit 4 marks the indirect form of an instruction, whose operands are popped from the int
     * stack instead of read inline: OP_STORE 0x48 becomes OP_STOREI 0x58, and OP_JMP 0x61 becomes
     * OP_JMPI 0x71.
     */
    private final static int MASK_OP_IND    = 0x10;
    private final static int OP_EQ          = 0x20;
    private final static int OP_CALLI       = (MASK_OP_IND | OP_CALL);

    private final static int OP_CLEARI  = 0x38;
    private final static int OP_STOREI  = 0x58;
    private final static int OP_LOADC   = 0x60;
    private final static int OP_JMPI    = 0x71;
    private final static int OP_JMPFI   = 0x72;
    private final static int OP_LOADVI  = 0x78;
    private final static int OP_LOADCI  = 0x70;
    private final static int OP_FIREI   = 0x75;

    private static final int OP_CALLCI                  = (MASK_OP_IND | OP_CALLC);
    private static final int OP_CALLXI                  = (MASK_OP_IND | OP_CALLX);
    private static final int OP_CALLSI                  = (MASK_OP_IND | OP_CALLS);

    /* Constants for function numbers in standard-library
     * Application functions called with OP_CALL* instructions. */
    private static final int FUNCTION_STRCAT                    = 0;
    private static final int FUNCTION_STREQ                     = 1;
    private static final int FUNCTION_STRLEN                    = 2;
    private static final int FUNCTION_MSEC                      = 3;
    private static final int FUNCTION_SRAND                     = 4;
    private static final int FUNCTION_URL_ENCODE                = 5;
    private static final int FUNCTION_LOAD_APP                  = 6;
    private static final int FUNCTION_UNLOAD_APP                = 7;
    private static final int FUNCTION_REPLACE_APP               = 8;
    private static final int FUNCTION_LOAD_PART                 = 9;
    private static final int FUNCTION_UNLOAD_PART               = 10;
    private static final int FUNCTION_UNLOAD_SELF               = 11;
    private static final int FUNCTION_PREFETCH                  = 12;
    private static final int FUNCTION_SUBSTRING                 = 13;
    private static final int FUNCTION_STRING2INT                = 14;
    private static final int FUNCTION_GET_INT_PROP              = 15;
    private static final int FUNCTION_GET_STR_PROP              = 16;
    private static final int FUNCTION_GET_TEXT_WIDTH            = 17;
    private static final int FUNCTION_GET_TEXT_HEIGHT           = 18;
    private static final int FUNCTION_GET_BOOL_PROP             = 20;
    private static final int FUNCTION_BROWSE_TO                 = 21;
    private static final int FUNCTION_PHONE_TO                  = 22;
    private static final int FUNCTION_DISCARD                   = 23;
    private static final int FUNCTION_TRACE                     = 24;
    private static final int FUNCTION_BAG_LOAD                  = 25;
    private static final int FUNCTION_BAG_SET_STRING            = 26;
    private static final int FUNCTION_BAG_SET_INT               = 27;
    private static final int FUNCTION_BAG_SET_BOOL              = 28;
    private static final int FUNCTION_BAG_GET_STRING            = 29;
    private static final int FUNCTION_BAG_GET_INT               = 30;
    private static final int FUNCTION_BAG_GET_BOOL              = 31;
    private static final int FUNCTION_BAG_STORE                 = 32;
    private static final int FUNCTION_BAG_REMOVE_KEY            = 33;
    private static final int FUNCTION_BAG_REMOVE                = 34;
    private static final int FUNCTION_BAG_CLOSE                 = 35;
    private static final int FUNCTION_IS_SUPPORTED              = 36;
    private static final int FUNCTION_CURRENT_DATE              = 37;
    private static final int FUNCTION_CREATE_INSTANCE           = 85;
    /**
     * <code>FUNCTION_INSTANCE_OF</code> is the standard-library function "instanceOf()".
     */
    private static final int FUNCTION_INSTANCE_OF               = 87;
    /**
     * <code>FUNCTION_CAST_INTERFACE</code> is the standard-library function "castInterface()".
     */
    private static final int FUNCTION_CAST_INTERFACE            = 88;
    /**
     * <code>FUNCTION_IS_SAME_INSTANCE</code> is the standard-library function "isSameInstance()".
     */
    private static final int FUNCTION_IS_SAME_INSTANCE          = 89;
    /**
     * <code>FUNCTION_RESIZE_ARRAY</code> is the standard-library function "resizeArray()".
     * For resizing array variables.
     */
    private static final int FUNCTION_RESIZE_ARRAY              = 90;

    private static final int FUNCTION_GET_ARRAY_LENGTH          = 91;

    private static final int FUNCTION_GET_MTEXT_HEIGHT          = 76;

    private static final int FUNCTION_STR_CHAR_AT               = 81;

    private static final int FUNCTION_GET_STR_EVENT_DATA        = 74;
    private static final int FUNCTION_GET_SELF                  = 86;

    private static final int FUNCTION_IS_EXTENSION_AVAILABLE    = 84;

    /**
     * Codes passed with the resource's ID to a fetch listener's callback, for fetchAndHold
     * requests and by the reader thread.
     */
    private static final int CALLBACK_FETCHSUCCEEDED = 0;
    private static final int CALLBACK_FETCHFAILED = 1 ;
    private static final int CALLBACK_FETCHSTARTED = 2;

    /**
     * Key codes outside any device range: KEY_NONE and the F-keys sit at the bottom of the int
     * range, so they cannot clash with ordinary key codes.
     */
    public static final int KEY_UNLOAD = -300;
    public static final int KEY_BACKSPACE = -301;
    public static final int KEY_NONE = Integer.MIN_VALUE;
    public static final int KEY_F1 = Integer.MIN_VALUE + 1;
    public static final int KEY_F2 = Integer.MIN_VALUE + 2;



    /**
     * _state moves INIT to STARTED in start(), between STARTED and FROZEN in pause/resume, and to
     * SHUTDOWN on QUIT, which both threads treat as final and exit on.
     */
    private final static int STATE_INIT         = 0;
    private final static int STATE_STARTED      = 1;
    private final static int STATE_FROZEN       = 2;
    private final static int STATE_SHUTDOWN     = 3;

    /**
     * Logical key names turned into device key codes by _device.getKeyMapValue; accelerator text
     * from _device.getAccel is also the event data of key tasks.
     */
    public static final String ACCEL_UNLOAD     = "UNLOAD";
    public static final String ACCEL_BACKSPACE  = "BACKSPACE";
    public static final String ACCEL_POUND      = "POUND";
    public static final String ACCEL_STAR       = "STAR";
    public static final String ACCEL_F1         = "F1";
    public static final String ACCEL_F2         = "F2";
    public static final String ACCEL_UP         = "UP";
    public static final String ACCEL_DOWN       = "DOWN";
    public static final String ACCEL_LEFT       = "LEFT";
    public static final String ACCEL_RIGHT      = "RIGHT";
    public static final String ACCEL_BACK       = "BACK";

    public static final String ACCEL_FIRE           = "FIRE";
    public static final String ACCEL_GAME_A         = "GAME_A";
    public static final String ACCEL_GAME_B         = "GAME_B";
    public static final String ACCEL_GAME_C         = "GAME_C";
    public static final String ACCEL_GAME_D         = "GAME_D";
    public static final String ACCEL_SPACE          = "SPACE";

    private int _debugLog;

    /**
     * <code>PROP_INT_SCREEN_WIDTH</code> is the property for querying for the pixel-width of the current screen.
     */
    public static final int PROP_INT_SCREEN_WIDTH = 0;

    /**
     * <code>PROP_INT_SCREEN_HEIGHT</code> is the property for querying for the pixel-height of the current screen.
     */
    public static final int PROP_INT_SCREEN_HEIGHT = 1;

    /**
     * Device-answered integer properties; FUNCTION_GET_INT_PROP passes these codes straight to
     * _device.getIntProperty.
     */
    public static final int PROP_INT_COLOR_DEPTH = 2;

    /**
     * Boolean property codes, answered by _device.getBooleanProperty through
     * FUNCTION_GET_BOOL_PROP.
     */
    public static final int PROP_BOOL_IS_COLOR = 0;

    public static final int PROP_BOOL_HAS_STYLUS  = 1;
    public static final int PROP_BOOL_HAS_WHEEL   = 2;
    public static final int PROP_BOOL_HAS_TRANS   = 3;

    /**
     * <code>PROP_INT_POINTER_EVENT_TYPE</code> is the property for querying for the type of event for the
     * current pointer event.
     */
    public static final int PROP_INT_POINTER_EVENT_TYPE = 10;
    /**
     * <code>PROP_INT_POINTER_X_ABS</code> is the property for querying for the absolute X value of the
     * current pointer event.
     */
    public static final int PROP_INT_POINTER_X_ABS = 11;
    /**
     * <code>PROP_INT_POINTER_Y_ABS</code> is the property for querying for the absolute Y value of the
     * current pointer event.
     */
    public static final int PROP_INT_POINTER_Y_ABS = 12;
    /**
     * <code>PROP_INT_POINTER_X_REL</code> is the property for querying for the relative X value of the
     * current pointer event.
     */
    public static final int PROP_INT_POINTER_X_REL = 13;
    /**
     * <code>PROP_INT_POINTER_Y_REL</code> is the property for querying for the relative Y value of the
     * current pointer event.
     */
    public static final int PROP_INT_POINTER_Y_REL = 14;
    /**
     * <code>PROP_INT_POINTER_STATE</code> is the property for querying for the ON (press registered)/OFF
     * state of any current pointer event.
     */
    public static final int PROP_INT_POINTER_STATE = 15;

    /**
     * <code>PROP_INT_FN_KEY_COUNT</code> is the property for querying the number of player-recognized 'command'
     * keys available (soft-buttons).
     */
    public static final int PROP_INT_FN_KEY_COUNT = 7;

    /**
     * <code>PROP_INT_ONSELECT_X_ABS</code> is the property for querying the absolute X coordinate
     * of the last ADVANCE event registered.
     */
    public static final int PROP_INT_ONSELECT_X_ABS = 3;
    /**
     * <code>PROP_INT_ONSELECT_Y_ABS</code> is the property for querying the absolute Y coordinate
     * of the last ADVANCE event registered.
     */
    public static final int PROP_INT_ONSELECT_Y_ABS = 4;
    /**
     * <code>PROP_INT_ONSELECT_X_REL</code> is the property for querying the relative X coordinate
     * of the last ADVANCE event registered.
     */
    public static final int PROP_INT_ONSELECT_X_REL = 5;
    /**
     * <code>PROP_INT_ONSELECT_Y_REL</code> is the property for querying the relative Y coordinate
     * of the last ADVANCE event registered.
     */
    public static final int PROP_INT_ONSELECT_Y_REL = 6;

    /**
     * <code>PROP_STR_SOUND_EXT</code> is the property for querying the list of supported sound extensions
     * for the device.
     */
    public static final int PROP_STR_SOUND_EXT = 2;

    /**
     * <code>PROP_STR_IMAGE_EXT</code> is the property for querying the list of supported image extensions
     * for the device.
     */
    public static final int PROP_STR_IMAGE_EXT = 1;

    /**
     * <code>PROP_STR_LOCALE</code> is the property for querying the
     * language in which the user prefers to interact with the device.
     */
    public static final int PROP_STR_LOCALE = 0;

    public static final int PROP_STR_PLATFORM = 100;

    public static final int PROP_NETWORK_RESPONSE_CODE = 100;

    //
    static final int PROP_INT_SYSTEM_FIRST = 10000;

    /**
     * Of these system properties, only PROP_INT_SYSTEM_INSTANCES is answered here (the size of
     * _components); the others reach the device through the default branch of
     * FUNCTION_GET_INT_PROP.
     */
    public static final int PROP_INT_SYSTEM_INSTANCES = 10000;
    public static final int PROP_INT_SYSTEM_HEAP_USED = 10001;
    public static final int PROP_INT_SYSTEM_HEAP_FREE = 10002;
    public static final int PROP_INT_SYSTEM_HEAP_TOTAL = 10003;

    public static final int PROP_INT_CACHE_INFO = 10004;

    public static final int PROP_INT_COMPONENTS_INFO = 10005;

    public static final int PROP_INT_EDIT_BOX_MAX_SIZE = 10006;

    /**
     * Codes for the static isSupported below; scripts calling FUNCTION_IS_SUPPORTED ask the device
     * instead.
     */
    public static final int FEATURE_POLYGON_BG          = 0;
    public static final int FEATURE_OVAL                = 1;
    public static final int FEATURE_PROPERTY_BAG        = 2;
    public static final int FEATURE_STYLUS_EVENT_XY     = 3;
    public static final int FEATURE_BROWSE_TO           = 4;
    public static final int FEATURE_PHONE_TO            = 5;
    public static final int FEATURE_SOUND               = 6;
    public static final int FEATURE_UTC_DATETIME        = 9;
    public static final int FEATURE_UNLOAD_EVENT        = 10;
    public static final int FEATURE_PACKAGES            = 11;
    public static final int FEATURE_IMG_PNG             = 26;
    public static final int FEATURE_IMG_JPG             = 27;
    public static final int FEATURE_IMG_GIF             = 30;
    public static final int FEATURE_SND_WAV             = 31;
    public static final int FEATURE_SND_MID             = 32;
    public static final int FEATURE_SND_AU              = 33;
    public static final int FEATURE_SND_MLD             = 34;
    public static final int FEATURE_SND_RNG             = 35;
    public static final int FEATURE_SND_MP3             = 36;
    public static final int FEATURE_SND_MMF             = 39;
    public static final int FEATURE_SND_QCP             = 38;
    public static final int FEATURE_IMAGE_ALPHA         = 40;
    public static final int FEATURE_ROUND_RECT_ARC      = 41;
    public static final int FEATURE_IMAGE_SCALING       = 42;
    public static final int FEATURE_COLOR_ALPHA         = 43;
    public static final int FEATURE_MODAL_EDIT          = 8;
    public static final int FEATURE_PERSIST_CACHE       = 7;
    public static final int FEATURE_BOX_CLIP            = 23;

    /**
     * First int of an encoded bag; bagDecode returns an empty bag when the data does not start
     * with it.
     */
    private static final int BAG_MAGIC = 0x06424147;

    /**
     * Coordinates of the last select event, set through setSelectedCoordinates and read by
     * FUNCTION_GET_INT_PROP and getMouseCoordinates.
     */
    private int _onSelectX_ABS = 0;
    private int _onSelectY_ABS = 0;
    private int _onSelectX_REL = 0;
    private int _onSelectY_REL = 0;

    /**
     * Latest pointer position; runPointerEventHandler sets the absolute values and
     * setPointerCoordinates sets them again along with the relative ones.
     */
    private int _onPointerX_ABS;
    private int _onPointerX_REL;
    private int _onPointerY_ABS;
    private int _onPointerY_REL;
    /**
     * True between a pointer-down and a pointer-up task; other movement types leave it unchanged.
     */
    private boolean _onPointerState = false;
    /* True until the first key release has been seen. */
    boolean awaitingFirstKeyPress = true;
    /* Repaints the display periodically until the first key release. */
    java.util.Timer initialPaintTimer = null;

    //

    /**
     * The host device the player draws on and reads resources through.
     */
    private final PlayerApp _device;

    /**
     * Root application: set in decodeLoad when an application without a parent finishes decoding,
     * and set to null on QUIT. Relative pcache URLs resolve against it.
     */
    private Application _app;

    /**
     * Most unused cached resources kept; cacheListTrim(_cacheLen) evicts the oldest beyond this
     * count.
     */
    private final int _cacheLen;

    /**
     * Whole days since the epoch at construction, so FUNCTION_MSEC reports milliseconds since the
     * start of that UTC day instead of a value too large for an int.
     */
    final private int _startDate = currentDate();

    /**
     * Movement codes stored boxed in a POINTER_EVENT task's _oData3; ENTER shares the value 2 with
     * MOVED.
     */
    static final int POINTER_MOVEMENT_DOWN = 0;
    static final int POINTER_MOVEMENT_UP = 1;
    static final int POINTER_MOVEMENT_MOVED = 2;
    static final int POINTER_MOVEMENT_ENTER = 2;
    static final int POINTER_MOVEMENT_LEAVE = 3;

    static final int POINTER_ON_SELECT_DOWN = 3;
    static final int POINTER_ON_SELECT_UP = 4;

    /**
     * char[] URLs of root applications replaced without the refresh flag; unloadApplication
     * reloads the most recent one and quits when the vector is empty.
     */
    private final Vector _history = new Vector(1);

    /**
     * Every loaded application and partition, kept sorted ascending by getOrder(). display paints
     * in this order, and event dispatch walks it from the end, so higher-order applications paint
     * on top and see events first.
     */
    private final Vector _appList = new Vector(1);

    /**
     * <code>_appForExportedFunction</code> maps the exported Code body of functions exported from
     * Application instances to the set of code to be evaluated to execute those functions.
     */
    Hashtable _appForExportedFunction = new Hashtable();
    /**
     * <code>_codeOwnerForExportedViewState</code> maps (potentially) exported ViewStates to the Application
     * instance which owns the code responsible for the abstract-element prototype for each ViewState.
     */
    Hashtable _codeOwnerForExportedViewState = new Hashtable();

    /**
     * Sentinel of the circular task list, also the monitor for every queue operation and for the
     * STARTED/FROZEN/SHUTDOWN changes made by the worker methods.
     */
    private final EvalTask _workerHead;

    /**
     * Time base for task scheduling: each _when is a millisecond offset from this value, which
     * workerResume resets.
     */
    private int _workerMillis = currentTimeMillis(0);

    private volatile int _state = STATE_INIT;

    /**
     * Maps a RemoteObject that has not arrived yet to the Vector of clients waiting for it;
     * notifyResourceListeners removes the whole entry when the content comes in.
     */
    private final Hashtable _resMap = new Hashtable();

    /**
     * URL to RemoteObject for every resource known to the cache, whether in use or held only in
     * _cacheList.
     */
    private final Hashtable _cacheMap = new Hashtable();

    /**
     * Cached resources with no current users, most recently released at index 0, so trimming from
     * the end drops the oldest.
     */
    private final Vector _cacheList = new Vector(1);

    /**
     * Data of the event being handled: accelerator chars for key events, URL chars for request
     * events, a boxed movement type for pointer handlers. runTask clears it after action code has
     * run.
     */
    Object _eventData;

    private Application _editElementContainingApp;
    private EditListener _editElement;
    /**
     * False when the device editor no longer matches _editElement; validateEdit shows or hides the
     * editor and sets it back to true.
     */
    private boolean _validEdit = true;


    /**
     * Element, event list and application last chosen as pointer target, written by
     * setPointerTargetDetails and read through the getters below.
     */
    private DisplayElement _pointerTargetDisplayElement = null;
    private EventElement _pointerTargetEventElement = null;
    private Application _pointerTargetContainingApp = null;

    /**
     * <code>_onSelectTargetDisplayElement</code> records the MultiElement which is the current on-select target,
     * so that it can be valid in the evaluation context for an on-select handler executed via an automatic on-select
     * event.   This assumes that the player will only be dealing with one evaluation context at a time.
     */
    private DisplayElement _onSelectTargetDisplayElement = null;


    /**
     * The two arrays are parallel and share _stackPoint: ints occupy _istack, everything else
     * _ostack, and each slot uses only one of them. popBoxed reads a slot with a null _ostack
     * entry as an int.
     */
    private int[] _istack = new int[STACK_LENGTH_INITIAL];
    private Object[] _ostack = new Object[STACK_LENGTH_INITIAL];
    private int _stackPoint = 0;
    private int _stackLength = STACK_LENGTH_INITIAL;

    /**
     * Running union of the areas to repaint, expanded by addToDirtyRect and read then zeroed
     * inside runTask. Because the reset is to 0,0,0,0, the next union always includes the origin:
     * adding (10,10,20,20) after a reset yields 0,0,20,20.
     */
    private int _dirtyRectLeft;
    private int _dirtyRectTop;
    private int _dirtyRectRight;
    private int _dirtyRectBottom;

    /**
     * Flat queue of (URL String, request object) pairs appended by queueRead; the reader removes
     * two elements at a time, and cancelRead removes a pair by finding its object.
     */
    private final Vector _readList = new Vector(1);

    /**
     * Open property bags: name to a Vector indexed by integer key, holding Integer, String,
     * BOOLEAN_TRUE/BOOLEAN_FALSE or null.
     */
    private final Hashtable _bags = new Hashtable();


    /**
     * This hashtable maps the names of component factories (as defined by <component> elements)
     * to either an Application instance (in the case of UJML-defined factories) or to Java/system-defined
     * Factory instances (in the case of natively defined factories).
     */
    private Hashtable mComponentFactories = new Hashtable();
    /**
     * One element per outstanding lock, duplicates allowed, so a factory's lock count is the
     * number of times it appears.
     */
    private Vector mFactoryLocks = new Vector(1);

    /**
     * Set by scheduleGC; the collection itself is deferred to cgc_ifScheduled at the end of
     * runTask or on QUIT, so it never runs in the middle of evaluation.
     */
    private boolean _cgc_scheduled = false;
    /**
     * Every component made by createComponentInstance except the player itself; cgc sweeps this
     * list, releasing unmarked entries.
     */
    private final Vector _components = new Vector(10);


    public PlayerApp getPlayerApp() {
        return _device;
    }

    public Application getApp() {
        return _app;
    }

    /**
     * _state is set to STARTED before anything is queued, so queueDelayedTask uses real time
     * offsets. The discard read is queued first, so the reader removes that stored URL before
     * fetching the keymap or the index. Finally the reader thread (run) and a device-created
     * worker thread are started.
     */
    public void start(String pIndex, String pDiscard, String pKeymap) {
        _state = STATE_STARTED;
        if (pDiscard != null) {
            queueRead(pDiscard, READER_DISCARD);
        }
        Application newApp = new Application(this, pIndex.toCharArray());
        // A refreshed application does not push the URL of the root it replaces onto _history in
        // decodeLoad.
        newApp.setRefresh(true);
        if (pKeymap != null && pKeymap.length() > 0) {
            prepareContent(pKeymap, new KeyMapping(), false);
        }
        prepareContent(pIndex, newApp, true);

        new Thread(this).start();
        _device.createWorkerThread().start();
    }


    /**
     * Freezing the queue keeps pending tasks but stops them being taken; their remaining delays
     * are kept relative to the freeze.
     */
    public void pause() {
        workerSuspend();
    }

    public void resume() {
        workerResume();
    }

    /**
     * Stores a debug flag value as given.
     */
    public void setDebugLog(int i) {
        _debugLog = i;
    }

    /**
     * Error reporting hook; errors are handed to the device, which logs them.
     *
     * @param title the error title
     * @param ex    the exception
     */
    public void showError(String title, Throwable ex) {
        // Errors are not rethrown: runTask reports every Throwable here and goes on with the next
        // task.
        _device.displayError(title, ex);
    }


    /**
     * When forced or below 50 KB of free heap, all unused cached resources are evicted
     * (cacheListTrim(0)); resources with users stay. The reader calls this with false before each
     * fetch.
     */
    private void releaseMemory(boolean force) {
        if (force || Runtime.getRuntime().freeMemory() < (50 * 1024)) {
            cacheTrim();
        }
    }

    /**
     * Return a boolean value indicating if the specified platform-feature is supported by the current device.
     *
     * @param feature an integer key representing some feature of the current platform.
     * @return <code>true</code> unless an unsupported feature is specified.
     */
    public static boolean isSupported(int feature) {
        boolean isSupported;
        // Answers true for only four features; scripts asking through FUNCTION_IS_SUPPORTED get
        // the device's answer instead of this one.
        switch (feature) {
            case FEATURE_MODAL_EDIT:
            case FEATURE_UTC_DATETIME:
            case FEATURE_UNLOAD_EVENT:
            case FEATURE_PACKAGES:
                isSupported = true;
                break;
            default:
                isSupported = false;
        }
        return isSupported;
    }

    /**
     * Only a change of element marks the editor stale; setting the same element again does
     * nothing. The device editor is updated later by validateEdit.
     */
    public void setEdit(Application containingApp, EditListener elem) {
        if (elem != _editElement) {
            _editElementContainingApp = containingApp;
            _editElement = elem;
            _validEdit = false;
        }
    }

    /**
     * Calls for an element other than the current one are ignored. Text from the device editor is
     * written back to the element's variable before the element is dropped, then validateEdit runs
     * at once and hides the editor.
     */
    public void clearEdit(EditListener elem) {
        if (elem == _editElement) {
            if (_editElement != null) {
                _editElement.setEditVariableStringValue(this, _editElementContainingApp, _device.getEditorText().toCharArray());
            }
            _editElementContainingApp = null;
            _editElement = null;
            _validEdit = false;
            validateEdit();
        }
    }

    /**
     * Synchronized, so the runTask path and clearEdit cannot interleave device show/hide calls. An
     * edit height above 25 selects a multi-line editor; the editor is shown only when both label
     * and current value are non-null, otherwise the device is left as it was.
     */
    private synchronized void validateEdit() {
        if (!_validEdit) {
            if (_editElement != null) {
                boolean multiLine = false;
                char[] title = _editElement.getEditLabel();
                if (_editElement.getEditHeight() > 25) {
                    multiLine = true;
                }
                char[] text = _editElement.getEditVariableValue(this, _editElementContainingApp);
                if (text != null && title != null) {
                    _device.showEditor(
                            _editElement.getEditX(),
                            _editElement.getEditY(),
                            new String(title),
                            new String(text),
                            _editElement.getEditHeight(),
                            _editElement.getEditWidth(),
                            multiLine);
                }
            } else {
                _device.hideEditor();
            }
            _validEdit = true;
        }
    }

    /**
     * Maps a display-element type code to the class that implements it. A DISPLAY_FN element with
     * no arguments (argMask 0) is a plain DisplayElement and one with arguments a MultiElement;
     * unknown types also get a plain DisplayElement.
     */
    static DisplayElement createElement(byte type, short argMask) {
        DisplayElement element;
        switch (type) {
            case DisplayElement.DISPLAY_IMAGE:
                element = new ImageElement();
                break;
            case DisplayElement.DISPLAY_OVAL:
                element = new OvalElement();
                break;
            case DisplayElement.DISPLAY_BOX:
                element = new BoxElement();
                break;
            case DisplayElement.DISPLAY_FN:
                if (argMask == 0) {
                    element = new DisplayElement();
                } else {
                    element = new MultiElement();
                }
                break;
            case DisplayElement.DISPLAY_LABEL:
            case DisplayElement.DISPLAY_MULTI_LABEL:
                element = new LabelElement();
                break;
            case DisplayElement.DISPLAY_EXPAND:
            case DisplayElement.DISPLAY_EDIT:
            case DisplayElement.DISPLAY_MULTI_EDIT:
            case DisplayElement.DISPLAY_RESOURCE:
            case DisplayElement.DISPLAY_RESOURCE_COMPONENT:
                element = new MultiElement();
                break;
            case DisplayElement.DISPLAY_POLYLINE:
            case DisplayElement.DISPLAY_POLYGON:
                element = new LineElement();
                break;
            case DisplayElement.DISPLAY_INSTANCE:
                element = new InstanceElement();
                break;
            case DisplayElement.PLAY_SOUND:
                element = new MediaElement();
                break;
            default:
                element = new DisplayElement();
        }
        return element;
    }


    /**
     * The task is sponsored by the parent application for a partition and by the player for a root
     * application, so cancelTasksSponsoredBy(parent) also drops a pending partition decode.
     */
    private void queueForDecodeLoad(Application app, byte[] data) {
        Component parent = app.getParent();
        if (parent == null) {
            parent = this;
        }
        queueTask(new EvalTask(EvalTask.DECODE_LOAD_APP_OR_PARTITION, parent, app, data, null, 0));
    }

    /**
     * Content is applied on the worker thread inside runTask, so cache and listener updates happen
     * in task order, not on the reader thread.
     */
    private void queueUrlReadCompletion(RemoteObject res, Object content) {
        queueTask(new EvalTask(EvalTask.URL_READ_COMPLETE, this, res, content, null, 0));
    }

    /**
     * Sponsored by the resource element itself, so cancelling that element's tasks also drops its
     * pending notification.
     */
    void notifyResource(int eventType, Application containingApp, MultiElement resourceElement) {
        queueTask(new EvalTask(EvalTask.RESOURCE_NOTIFICATION, resourceElement, containingApp, resourceElement, null, eventType));
    }

    /**
     * The unload key task is queued before QUIT. Both get the same _when, and insertion walks past
     * entries with equal times, so the unload handlers run first.
     */
    public void queueQuit() {
        queueKeyPress(getKeyMapValue(ACCEL_UNLOAD));
        queueTask(new EvalTask(EvalTask.QUIT, this, null, null, null, 0));
    }

    /**
     * Process any UJML 'unload' event handlers posted on the root-Application of the current process before
     * unloading all components.
     */
    public void processQuit() {
        // Runs the unload key handlers and then QUIT synchronously on the caller's thread, without
        // going through the queue.
        processKeyPress(getKeyMapValue(ACCEL_UNLOAD));
        runTask(new EvalTask(EvalTask.QUIT, this, null, null, null, 0));
        try {
            initialPaintTimer.cancel();
        } catch (Throwable t) {
        }

    }

    /**
     * The accelerator name becomes the event data (read by FUNCTION_GET_STR_EVENT_DATA), and the
     * boxed key code is used to find a select handler.
     */
    public void queueKeyPress(int keyCode) {
        queueTask(new EvalTask(EvalTask.KEY_SELECT_EVENT, this, _device.getAccel(keyCode).toCharArray(), new Integer(keyCode), null, 0));
    }

    public void queueKeyDown(int keyCode) {
        queueTask(new EvalTask(EvalTask.NON_SELECT_EVENT, this, _device.getAccel(keyCode).toCharArray(), null, null, EVENT_KEY_DOWN));
    }

    /**
     * The first key release ends the startup phase: the flag is cleared, the display is repainted
     * once, and the repaint timer cancels itself on its next tick.
     */
    public void queueKeyUp(int keyCode) {
        if (awaitingFirstKeyPress) {
            awaitingFirstKeyPress = false;
            repaintAll();
        }
        queueTask(new EvalTask(EvalTask.NON_SELECT_EVENT, this, _device.getAccel(keyCode).toCharArray(), null, null, EVENT_KEY_UP));
    }

    /**
     * Process the specified 'playerevent' immediately, without queuing.
     */
    public void processKeyPress(int keyCode) {
        // Same task as queueKeyPress but run at once by the caller, still under runTask's lock.
        runTask(new EvalTask(EvalTask.KEY_SELECT_EVENT, this, _device.getAccel(keyCode).toCharArray(), new Integer(keyCode), null, 0));
    }
    /**
     * Process the specified 'playerevent' immediately, without queuing.
     */
    public void processKeyDown(int keyCode) {
        runTask(new EvalTask(EvalTask.NON_SELECT_EVENT, this, _device.getAccel(keyCode).toCharArray(), null, null, EVENT_KEY_DOWN));
    }

    public void processKeyUp(int keyCode) {
        runTask(new EvalTask(EvalTask.NON_SELECT_EVENT, this, _device.getAccel(keyCode).toCharArray(), null, null, EVENT_KEY_UP));
    }


    /**
     * Sponsored by the root application; runTask ignores the commit if no edit element is active
     * by then.
     */
    public void queueEditKeyPress(int keyCode, String inputText) {
        queueTask(new EvalTask(EvalTask.EDIT_COMMIT, _app, inputText.toCharArray(), new Integer(keyCode), null, 0));
    }

    /**
     * Used for sound and request notifications; eventData becomes _eventData while handlers run.
     */
    private void queueEvent(int eventType, Object eventData) {
        queueTask(new EvalTask(EvalTask.NON_SELECT_EVENT, this, eventData, null, null, eventType));
    }

    /**
     * Coordinates are packed into one int, x in the low 16 bits and y in the high 16; runTask
     * recovers them with short casts, so values from -32768 to 32767 survive. Example: x=-5, y=7
     * packs to 0x0007FFFB and unpacks to -5 and 7.
     */
    public void queueMouseClick(int x, int y) {
        queueTask(new EvalTask(EvalTask.MOUSE_SELECT_EVENT, this, null, null, null, (x & 0xffff) | (y << 16)));
    }

    public void processMouseClick(int x, int y) {
        runTask(new EvalTask(EvalTask.MOUSE_SELECT_EVENT, this, null, null, null, (x & 0xffff) | (y << 16)));
    }

    /**
     * The movement code is carried boxed in _oData3 beside the packed coordinates, using the same
     * packing as queueMouseClick.
     */
    public void queuePointerUp(int x, int y) {
        queueTask(new EvalTask(EvalTask.POINTER_EVENT, this, null, null, new Integer(POINTER_MOVEMENT_UP), (x & 0xffff) | (y << 16)));
    }

    public void queuePointerDown(int x, int y) {
        queueTask(new EvalTask(EvalTask.POINTER_EVENT, this, null, null, new Integer(POINTER_MOVEMENT_DOWN), (x & 0xffff) | (y << 16)));
    }

    public void queuePointerMoved(int x, int y) {
        queueTask(new EvalTask(EvalTask.POINTER_EVENT, this, null, null, new Integer(POINTER_MOVEMENT_MOVED), (x & 0xffff) | (y << 16)));
    }

    public void queuePointerOnSelectDown(int x, int y) {
        queueTask(new EvalTask(EvalTask.POINTER_EVENT, this, null, null, new Integer(POINTER_ON_SELECT_DOWN), (x & 0xffff) | (y << 16)));
    }

    public void queuePointerOnSelectUp(int x, int y) {
        queueTask(new EvalTask(EvalTask.POINTER_EVENT, this, null, null, new Integer(POINTER_ON_SELECT_UP), (x & 0xffff) | (y << 16)));
    }


    void playSound(RemoteObject sound) {
        _device.playSound(sound);
    }

    void stopSound(RemoteObject sound) {
        _device.stopSound(sound);
    }

    public void notifySoundPlaying() {
        queueEvent(EVENT_SOUND_PLAY, null);
    }

    public void notifySoundStopped() {
        queueEvent(EVENT_SOUND_STOP, null);
    }

    /**
     * Fired at once on the caller's thread, not queued, so listeners run outside runTask's lock.
     */
    public void notifyResize() {
        firePlayerEvent(uie_PlayerEvents.PLAYER_EVENT_RESIZE, null);
    }

    /**
     * Expands the dirty rectangle to the full screen, then queues an empty REPAINT task so runTask
     * flushes it to the device.
     */
    public void repaintAll() {
        addToDirtyRect(0, 0, _device.getWidth(), _device.getHeight());
        queueTask(new EvalTask(EvalTask.REPAINT, this, null, null, null, 0));
    }


    /**
     * Paints in _appList order, so higher-order applications are drawn over lower ones.
     */
    public void display(PaintContext paintContext) {
        int napps = _appList.size();
        for (int j = 0; j < napps; j++) {
            Application app = (Application) _appList.elementAt(j);
            app.paint(paintContext);
        }
    }

    int getKeyMapValue(String accel) {
        return _device.getKeyMapValue(accel);
    }

    int getPlayerKeyCount(char[] accel) {
        return _device.getPlayerKeyCount(new String(accel));
    }

    Integer getNthPlayerKey(char[] accel, int nIdx) {
        return _device.getNthPlayerKey(new String(accel), nIdx);
    }

    /**
     * Searches from the highest-order application down and returns the first element found, or
     * null if none matches.
     */
    private DisplayElement getElement(int eventType, int playerKey) {
        DisplayElement selected;
        int j = _appList.size();
        while (j > 0) {
            Application app = (Application) _appList.elementAt(--j);
            selected = app.getElement(eventType, playerKey);
            if (selected != null) {
                return selected;
            }
        }
        selected = null;
        return selected;
    }

    void setSelectedCoordinates(int absX, int absY, int relX, int relY) {
        _onSelectX_ABS = absX;
        _onSelectY_ABS = absY;
        _onSelectX_REL = relX;
        _onSelectY_REL = relY;
    }

    /*
     * Per function key: whether its label has to be looked up again.
     */
    private final boolean _fnUpdate[] = new boolean[2];
    /**
     * Cached labels for F1 (index 0) and F2 (index 1); a change against them is what makes
     * validateFunctionKeys report an update.
     */
    private final String _fnLabel[] = new String[2];

    /**
     * Marks one function key so its label is looked up again at the next validation; fn must be 0
     * or 1.
     */
    void invalidateFunctionKey(int fn) {
        _fnUpdate[fn] = true;
    }

    /*
     * This method collects any updates to mappings for function keys
     */
    private synchronized boolean validateFunctionKeys() {
        // For each marked key, finds the element bound to select on F1 or F2; only an EditListener
        // supplies a label, otherwise the label is null. A null cached label always counts as
        // changed, even when the new label is null too. Returns true if any label changed.
        boolean update = false;
        String labelTxt;
        for (int j = 0, n = _fnUpdate.length; j < n; j++) {
            if (_fnUpdate[j]) {
                DisplayElement elem = getElement(EVENT_SELECT, j == 0 ? getKeyMapValue(ACCEL_F1) : getKeyMapValue(ACCEL_F2));
                if (elem instanceof EditListener) {
                    labelTxt = new String(((EditListener) elem).getEditLabel());
                } else {
                    labelTxt = null;
                }
                if (_fnLabel[j] == null || !_fnLabel[j].equals(labelTxt)) {
                    _fnLabel[j] = labelTxt;
                    update = true;
                }
                _fnUpdate[j] = false;
            }
        }
        return update;
    }

    private void updateFunctionKeys() {
        // Passes the cached label array itself to the device.
        _device.setFunctionLabels(_fnLabel);
    }


    /**
     * Only grows the rectangle, never shrinks it; right and bottom are exclusive edges, since
     * runTask takes width as right minus left.
     */
    public void addToDirtyRect(int left, int top, int right, int bottom) {
        if (left < _dirtyRectLeft) {
            _dirtyRectLeft = left;
        }
        if (top < _dirtyRectTop) {
            _dirtyRectTop = top;
        }
        if (right > _dirtyRectRight) {
            _dirtyRectRight = right;
        }
        if (bottom > _dirtyRectBottom) {
            _dirtyRectBottom = bottom;
        }
    }

    /**
     * All state changes for a task happen under the player's monitor; function-key and editor
     * validation, the device repaint and a scheduled collection follow after the lock is released.
     * Every Throwable is reported through showError, so one failing task cannot stop evalLoop.
     */
    private void runTask(EvalTask task) {
        int x;
        int y;
        int w;
        int h;
        try {
            boolean validationRequired = false;
            synchronized (this) {
                // After shutdown, tasks still being run (directly or queued) are dropped.
                if (_state == STATE_SHUTDOWN) {
                    return;
                }

                Application actionApp = null;
                Code actionCode = null;
                int actionOffs = Code.NO_CODE_OFFSET;
                switch (task._type) {
                    case EvalTask.DECODE_LOAD_APP_OR_PARTITION:
                        Application appOrPartition = (Application) task._oData1;
                        byte[] data = (byte[]) task._oData2;
                        decodeLoad(appOrPartition, data);
                        actionApp = appOrPartition;
                        actionOffs = appOrPartition.getActionOffs(); //this one may be NO_CODE_OFFSET
                        break;

                    case EvalTask.DELAYED_TRANSITION_SCRIPT_EXECUTION:
                        actionApp = (Application) task._oData1;
                        actionCode = (Code) task._oData2;
                        break;

                    // If no application handles the key and it is the F1 key, the player goes back
                    // in history, or quits when history is empty.
                    case EvalTask.KEY_SELECT_EVENT:
                        _eventData = task._oData1;
                        Integer keyCode = ((Integer) task._oData2);
                        if (runKeySelectEventHandler(keyCode)) {
                            validationRequired = true;
                        } else {
                            if (keyCode.intValue() == getKeyMapValue(ACCEL_F1)) {
                                unloadApplication();
                            }
                        }
                        break;

                    // The committed text is stored first, then clearEdit drops and hides the
                    // editor, and only then does the key's select handler run, so the handler sees
                    // the new value.
                    case EvalTask.EDIT_COMMIT:
                        if (_editElement != null) {
                            char[] newText = (char[]) task._oData1;
                            keyCode = ((Integer) task._oData2);
                            _editElement.setEditVariableStringValue(this, _editElementContainingApp, newText);
                            clearEdit(_editElement);
                            runKeySelectEventHandler(keyCode);
                            validationRequired = true;
                        }
                        break;

                    case EvalTask.MOUSE_SELECT_EVENT:
                        int keyData = task._intData1;
                        int[] coords = new int[2];
                        // The short casts undo the packing of queueMouseClick and keep the sign of
                        // each 16-bit half.
                        coords[0] = (short) keyData;
                        coords[1] = (short) (keyData >> 16);
                        validationRequired = runMouseSelectEventHandler(coords);
                        break;

                    case EvalTask.POINTER_EVENT:
                        keyData = task._intData1;
                        int[] params = new int[3];
                        params[0] = (short) keyData;
                        params[1] = (short) (keyData >> 16);
                        // Movement code added to the unpacked coordinates as the third parameter
                        // for runPointerEventHandler.
                        Integer move_type = (Integer) task._oData3;
                        params[2] = move_type.intValue();
                        validationRequired = runPointerEventHandler(params);
                        break;

                    case EvalTask.NON_SELECT_EVENT:
                        _eventData = task._oData1;
                        int eventType = task._intData1;
                        validationRequired = runNonSelectEventHandler(eventType);
                        break;

                    case EvalTask.RESOURCE_NOTIFICATION:
                        Application containingApp = (Application) task._oData1;
                        MultiElement resourceElement = (MultiElement) task._oData2;
                        int resourceNotificationEventType = task._intData1;
                        actionApp = containingApp;
                        // The element maps the event type to the Code to run, executed below in
                        // its containing application.
                        actionCode = resourceElement.resourceNotification(this, resourceNotificationEventType);
                        break;

                    case EvalTask.URL_READ_COMPLETE:
                        RemoteObject res = (RemoteObject) task._oData1;
                        Object content = task._oData2;
                        // Content is set before listeners are notified so they read the final
                        // value; the device handles only successful, still-active resources.
                        res.setContent(content);
                        notifyResourceListeners(res);
                        if (content != BROKEN_RES && res.isActive()) {
                            _device.handleResource(res);
                        }
                        break;

                    case EvalTask.REPAINT:
                        break;

                    case EvalTask.QUIT:

                        // QUIT returns straight away without repaint or validation: the root
                        // application is removed, a pending collection runs, the worker and reader
                        // are stopped, and the device is told the player has stopped.
                        initialPaintTimer.cancel();
                        removeApp(_app, true);
                        _app = null;
                        cgc_ifScheduled();
                        workerStop();
                        readerStop();
                        _device.notifyStopped();
                        return;

                    case EvalTask.COMPONENT_EVENT:
                        actionApp = (Application) task._oData1;
                        actionCode = (Code) task._oData2;
                        Object[] args = (Object[]) task._oData3;
                        if (actionCode != null) {
                            // The number of arguments must equal the handler's declared count; a
                            // mismatch throws, and the error is reported below. Arguments are
                            // copied into the Code's parameters in order before it runs.
                            int expectedArgumentCount = actionCode.getArgCount();
                            int actualArgumentCount;
                            if (args != null) {
                                actualArgumentCount = args.length;
                            } else {
                                actualArgumentCount = 0;
                            }
                            if (expectedArgumentCount != actualArgumentCount) {
                                throw new RuntimeException();
                            }
                            for (int i = 0; i < actualArgumentCount; ++i) {
                                actionCode.setParameter(this, actionApp, i, args[i]);
                            }
                        }
                        break;

                    case EvalTask.COMPONENT_CALLBACK:
                        Component target = (Component) task._oData1;
                        Object callbackDetails = task._oData2;
                        // The target component handles its own callback, then function keys and
                        // editor are revalidated.
                        target.dispatchCallback(callbackDetails);
                        validationRequired = true;
                        break;

                    default:
                        // An unknown task type is an error, reported by the catch below.
                        throw new RuntimeException();
                }

                // Runs either a Code block or the action code at an offset. The finally blocks
                // clear the stack only when evaluation failed; on success it is cleared afterwards
                // anyway, so every task starts with an empty stack.
                if (actionApp != null) {
                    boolean executed = false;
                    if (actionCode != null) {
                        try {
                            evalBlock(actionApp, actionCode);
                            executed = true;
                        } finally {
                            _eventData = null;
                            if (!executed) {
                                clearStack();
                            }
                        }
                    } else if (Code.NO_CODE_OFFSET != actionOffs) {
                        try {
                            evalExpression(actionApp, actionOffs);
                            executed = true;
                        } finally {
                            _eventData = null;
                            if (!executed) {
                                clearStack();
                            }
                        }
                    }
                    _eventData = null;
                    clearStack();
                    validationRequired = true;
                }

                // The rectangle is captured and zeroed under the lock; the device repaint happens
                // outside it.
                x = _dirtyRectLeft;
                y = _dirtyRectTop;
                w = _dirtyRectRight - x;
                h = _dirtyRectBottom - y;
                _dirtyRectLeft = 0;
                _dirtyRectTop = 0;
                _dirtyRectRight = 0;
                _dirtyRectBottom = 0;
            }

            if (validationRequired) {
                boolean bUpdate = validateFunctionKeys();
                if (bUpdate) {
                    updateFunctionKeys();
                }
                validateEdit();
            }

            // A rectangle with no width or height repaints nothing.
            if (w > 0 && h > 0) {
                _device.repaintNow(x, y, w, h);
            }
            cgc_ifScheduled();

        } catch (Throwable t) {
            showError("Eval Error", t);
        }
    }

    /**
     * Offers the key to applications from the highest order down; the first that handles it ends
     * the search.
     */
    private boolean runKeySelectEventHandler(Integer keyCode) {
        int i = _appList.size();
        while (--i >= 0) {
            Application app = (Application) _appList.elementAt(i);
            if (app.runKeySelectEventHandler(this, keyCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hit candidates are collected from every application, highest order first, into three
     * index-aligned vectors; they are then tried from the last one collected backward until one
     * handles the click.
     */
    private boolean runMouseSelectEventHandler(int[] mouseCoordinates) {
        Vector candidateElements = new Vector(1);
        Vector eventElements = new Vector(1);
        Vector containingApps = new Vector(1);
        for (int i = _appList.size(); --i >= 0; ) {
            Application app = ((Application) _appList.elementAt(i));
            app.getMouseHitCandidates(this, mouseCoordinates, candidateElements, eventElements, containingApps);
        }
        int i = candidateElements.size();
        while (--i >= 0) {
            DisplayElement candidate = (DisplayElement) candidateElements.elementAt(i);
            if (candidate.runMouseSelectEventHandler(this, (Application) containingApps.elementAt(i), (EventElement) eventElements.elementAt(i), mouseCoordinates)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records pointer state and raw coordinates, then offers the event to applications from the
     * highest order down.
     */
    private boolean runPointerEventHandler(int[] params) {
        if (params[2] == POINTER_MOVEMENT_DOWN) {
            _onPointerState = true;
        } else if (params[2] == POINTER_MOVEMENT_UP) {
            _onPointerState = false;
        }

        _onPointerX_ABS = params[0];
        _onPointerY_ABS = params[1];

        /*
         * Negative y coordinates are mirrored before dispatch; the raw value
         * stays in _onPointerY_ABS.
         */
        if (params[1] < 0) {
            // Example: a raw y of -8 is stored as -8 in _onPointerY_ABS but dispatched as 8.
            params[1] = -params[1];
        }
        for (int i = _appList.size(); --i >= 0; ) {
            Application app = ((Application) _appList.elementAt(i));
            if (app.runPointerEventHandler(this, params)) {
                return true;
            }
        }
        return false;
    }


    void setPointerTargetDetails(DisplayElement displayElement, EventElement eventElement, Application containingApp) {
        _pointerTargetDisplayElement = displayElement;
        _pointerTargetEventElement = eventElement;
        _pointerTargetContainingApp = containingApp;
    }

    DisplayElement getPointerTargetDisplayElement() {
        return _pointerTargetDisplayElement;
    }

    EventElement getPointerTargetEventElement() {
        return _pointerTargetEventElement;
    }

    Application getPointerTargetContainingApp() {
        return _pointerTargetContainingApp;
    }

    /**
     * Stored as _eventData so FUNCTION_GET_INT_PROP with PROP_INT_POINTER_EVENT_TYPE can read it
     * during the handler.
     */
    void setPointerMovementType(int type) {
        _eventData = new Integer(type);
    }

    /**
     * Example: with a raw y of -8 dispatched as 8, a call with absY 8 matches -(-8), so
     * _onPointerY_ABS keeps -8; any other absY replaces it.
     */
    void setPointerCoordinates(int absX, int absY, int relX, int relY) {
        _onPointerX_ABS = absX;
        /*
         * Keep the raw value when absY is only the mirrored form of it
         * produced by 'runPointerEventHandler()'. */
        if (absY != -_onPointerY_ABS) {
            _onPointerY_ABS = absY;
        }
        _onPointerX_REL = relX;
        _onPointerY_REL = relY;
    }

    /**
     * Records the element whose select handler is being run automatically, so evaluation code can
     * reach it through the getter below.
     */
    void setOnSelectTargetDisplayElement(DisplayElement element) {
        _onSelectTargetDisplayElement = element;
    }

    DisplayElement getOnSelectTargetDisplayElement() {
        return _onSelectTargetDisplayElement;
    }

    /**
     * Offers a non-select event to applications from the highest order down, stopping at the first
     * that handles it.
     */
    private boolean runNonSelectEventHandler(int eventType) {
        for (int i = _appList.size(); --i >= 0; ) {
            Application app = ((Application) _appList.elementAt(i));
            if (app.runNonSelectEventHandler(this, eventType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Register the specified Application instance as owner of the
     * ViewState code for a player-exported ViewState prototype.
     */
    void registerCodeOwnerForExportedViewState(ViewState exportedViewState, Application codeOwner) {
        _codeOwnerForExportedViewState.put(exportedViewState, codeOwner);
    }

    /**
     * Deregister the Application instance previously registered as owner of the
     * ViewState code for a player-default ViewState prototype.
     */
    void deregisterCodeOwnerForExportedViewState(ViewState exportedViewState) {
        _codeOwnerForExportedViewState.remove(exportedViewState);
    }

    /**
     * Returns the Application instance currently registered as owner of the
     * ViewState code for a player-default ViewState prototype.
     */
    Application codeOwnerForExportedViewState(ViewState exportedViewState) {
        return (Application) _codeOwnerForExportedViewState.get(exportedViewState);
    }

    /**
     * A delayed action becomes a task sponsored by the new ViewState, so cancelling that state's
     * tasks drops it; with no delay it runs at once, nested in the current evaluation on the same
     * stacks.
     */
    void dispatchTransitionAction(Application app, ViewState newState, int delay, Code action) {
        if (delay > 0) {
            EvalTask task = new EvalTask(EvalTask.DELAYED_TRANSITION_SCRIPT_EXECUTION, newState, app, action, null, 0);
            queueDelayedTask(task, delay);
        } else {
            evalBlock(app, action);
        }
    }


    /**
     * Arguments are popped from the evaluation stack into the Code's parameters before its body
     * runs.
     */
    void evalFunction(Application app, Code code) {
        code.popArguments(this, app, this);
        evalBlock(app, code);
    }

    //

    void evalBlock(Application app, Code code) {
        // Cleanup runs only when evaluation returns normally; an exception skips it and propagates
        // to the caller.
        evalExpression(app, code.getOffset());
        code.cleanup(this, app, this);
    }

    /**
     * Runs the bytecode of app starting at pc until OP_RET. Calls to script functions recurse into
     * evalFunction on the same stacks, so stack depth follows call nesting. Any unknown opcode or
     * bad operand throws, and runTask reports it.
     */
    void evalExpression(Application app, int pc) {
        byte[] bcode = app.getBytes();
        for (; ; ) {
            // Bytes are signed, so opcodes 0x80 and above arrive negative; the typed branch masks
            // with MASK_OP, which also drops the sign bits.
            int inst = bcode[pc++];
            if ((inst & MASK_OP_TYPED) == 0) {
                switch (inst) {
                    case OP_RET:
                        return;

                    case OP_PUSH:
                        if (_stackPoint == _stackLength) {
                            stackResize();
                        }
                        // The 32-bit operand is big-endian: bytes 00 00 01 2C push 300.
                        _istack[_stackPoint++] = ((bcode[pc++] & 0xFF) << 24) + ((bcode[pc++] & 0xFF) << 16) + ((bcode[pc++] & 0xFF) << 8) + ((bcode[pc++] & 0xFF) << 0);
                        break;

                    case OP_PUSHB:
                        if (_stackPoint == _stackLength) {
                            stackResize();
                        }
                        // The byte is sign-extended: 0xFF pushes -1.
                        _istack[_stackPoint++] = bcode[pc++];
                        break;

                    case OP_PUSHT:
                        if (_stackPoint == _stackLength) {
                            stackResize();
                        }
                        _ostack[_stackPoint++] = BOOLEAN_TRUE;
                        break;

                    case OP_PUSHF:
                        if (_stackPoint == _stackLength) {
                            stackResize();
                        }
                        _ostack[_stackPoint++] = BOOLEAN_FALSE;
                        break;

                    case OP_PUSHN:
                        pushReference(InterfaceReference.NULL_INSTANCE);
                        break;

                    // Binary operators pop both operands before pushing the result.
                    case OP_ADD: {
                        // The top value is the left operand of every binary operator: pushing 3
                        // then 10 and subtracting leaves 7. The result goes into the lower
                        // operand's slot, so the stack shrinks by one.
                        int value = _istack[--_stackPoint] + _istack[--_stackPoint];
                        _istack[_stackPoint++] = value;
                        break;
                    }

                    case OP_SUB: {
                        int value = _istack[--_stackPoint] - _istack[--_stackPoint];
                        _istack[_stackPoint++] = value;
                        break;
                    }

                    case OP_MULT: {
                        int value = _istack[--_stackPoint] * _istack[--_stackPoint];
                        _istack[_stackPoint++] = value;
                        break;
                    }

                    case OP_DIV: {
                        // Division or modulo by a zero top-minus-one value throws
                        // ArithmeticException, which runTask reports.
                        int value = _istack[--_stackPoint] / _istack[--_stackPoint];
                        _istack[_stackPoint++] = value;
                        break;
                    }

                    case OP_MOD: {
                        int value = _istack[--_stackPoint] % _istack[--_stackPoint];
                        _istack[_stackPoint++] = value;
                        break;
                    }

                    // Minimum and maximum need no operand order; the result replaces both
                    // operands.
                    case OP_MIN:
                        int m1 = _istack[--_stackPoint];
                        int m2 = _istack[--_stackPoint];
                        _istack[_stackPoint++] = ((m1 < m2) ? m1 : m2);
                        break;

                    case OP_MAX:
                        m1 = _istack[--_stackPoint];
                        m2 = _istack[--_stackPoint];
                        _istack[_stackPoint++] = (m1 > m2 ? m1 : m2);
                        break;

                    case OP_EQ: {
                        // Only ints are compared; the boolean result goes to _ostack in the lower
                        // slot, and the _istack entry there keeps its stale value.
                        boolean result = _istack[--_stackPoint] == _istack[--_stackPoint];
                        _ostack[_stackPoint++] = (result ? BOOLEAN_TRUE : BOOLEAN_FALSE);
                        break;
                    }

                    // Compares top against the value beneath: pushing 5 then 2 gives 2 < 5, true.
                    case OP_LT: {
                        boolean result = _istack[--_stackPoint] < _istack[--_stackPoint];
                        _ostack[_stackPoint++] = (result ? BOOLEAN_TRUE : BOOLEAN_FALSE);
                        break;
                    }

                    case OP_GT: {
                        boolean result = _istack[--_stackPoint] > _istack[--_stackPoint];
                        _ostack[_stackPoint++] = (result ? BOOLEAN_TRUE : BOOLEAN_FALSE);
                        break;
                    }

                    case OP_OR:
                        // Each popped object slot is nulled so the stack does not keep references
                        // alive.
                        Object b1 = _ostack[--_stackPoint];
                        _ostack[_stackPoint] = null;
                        Object b2 = _ostack[--_stackPoint];
                        _ostack[_stackPoint++] = ((BOOLEAN_TRUE == b1 || BOOLEAN_TRUE == b2) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
                        break;

                    case OP_AND:
                        b1 = _ostack[--_stackPoint];
                        _ostack[_stackPoint] = null;
                        b2 = _ostack[--_stackPoint];
                        _ostack[_stackPoint++] = ((BOOLEAN_TRUE == b1 && BOOLEAN_TRUE == b2) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
                        break;

                    case OP_NOT: {
                        // Only BOOLEAN_FALSE becomes true; a null or any other object becomes
                        // false.
                        boolean result = BOOLEAN_FALSE == _ostack[--_stackPoint];
                        _ostack[_stackPoint++] = (result ? BOOLEAN_TRUE : BOOLEAN_FALSE);
                        break;
                    }

                    // True when the popped reference points to no component; popReference turns a
                    // null slot into NULL_INSTANCE first.
                    case OP_NULL:
                        InterfaceReference reference = popReference();
                        _ostack[_stackPoint++] = ((reference.getComponent() == null) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
                        break;

                    case OP_NOP:
                        break;

                    case OP_JMP:
                        // The signed offset byte is relative to the byte after it: an offset of 3
                        // stored at position 10 moves pc to 14.
                        pc += bcode[pc] + 1;
                        break;

                    case OP_JMPF: {
                        // Same base as OP_JMP: pc already points past the offset byte when the
                        // offset is added.
                        int offset = bcode[pc++];
                        if (!popBoolean()) {
                            pc += offset;
                        }
                        break;
                    }
                    case OP_JMPFI: {
                        // The indirect form pops the offset first and the condition second, so the
                        // condition must be pushed before the offset.
                        int offset = _istack[--_stackPoint];
                        if (!popBoolean()) {
                            pc += offset;
                        }
                        break;
                    }
                    case OP_JMP | MASK_OP_IND:
                        // Indirect jump: the offset comes from the int stack and is relative to
                        // the byte after the opcode.
                        pc += _istack[--_stackPoint];
                        break;
                    case OP_FIRE:
                        // Inline operands are read in the order ordinal, argument count, interface
                        // id, each a signed byte.
                        int ordinal = bcode[pc++];
                        int argCount = bcode[pc++];
                        int ifxId = bcode[pc++];
                        fireEvent(app, ifxId, ordinal, argCount);
                        break;

                    case OP_FIRE | MASK_OP_IND:
                        // The indirect form pops the ordinal first, so it must be pushed last.
                        ordinal = _istack[--_stackPoint];
                        argCount = _istack[--_stackPoint];
                        ifxId = _istack[--_stackPoint];

                        fireEvent(app, ifxId, ordinal, argCount);
                        break;

                    case OP_LOADC:
                        if (_stackPoint == _stackLength) {
                            stackResize();
                        }
                        // Inline string indexes are unsigned bytes (0 to 255); the indirect form
                        // takes any index from the int stack.
                        _ostack[_stackPoint++] = app.getString(bcode[pc++] & 0xFF);
                        break;

                    case OP_LOADC | MASK_OP_IND: {
                        int istring = _istack[--_stackPoint];
                        _ostack[_stackPoint++] = app.getString(istring);
                        break;
                    }

                    default:
                        throw new RuntimeException();
                }
            } else {
                int type = inst & MASK_TYPE;
                int op = inst & MASK_OP;
                switch (op) {
                    // Only the object slot is cleared; an int value is dropped simply by moving
                    // the stack pointer.
                    case OP_POP:
                        _ostack[--_stackPoint] = null;
                        break;

                    // Replaces the top value with its text: ints and booleans via String.valueOf,
                    // handles as the component's toString, a colon and the interface id; a string
                    // is left as it is. The no-resize push reuses the slot just popped.
                    case OP_STRNG:
                        if (type == TYPE_INT) {
                            String str = String.valueOf(popInt());
                            pushStringNoResize(str.toCharArray());
                        } else if (type == TYPE_STRING) {
                        } else if (type == TYPE_BOOLEAN) {
                            String str = String.valueOf(popBoolean());
                            pushStringNoResize(str.toCharArray());
                        } else if (type == TYPE_HANDLE) {
                            InterfaceReference interfaceReference = popReference();
                            Component component = interfaceReference.getComponent();
                            int interfaceId = interfaceReference.getInterfaceId();
                            String str = component.toString() + ":" + interfaceId;
                            pushStringNoResize(str.toCharArray());
                        } else {
                            throw new RuntimeException();
                        }
                        break;

                    case OP_CLEAR:
                    case OP_CLEARI:
                    case OP_STORE:
                    case OP_STORE | MASK_OP_IND:
                    case OP_LOADV:
                    case OP_LOADVI:
                        // opx is the direct form; for instance OP_STOREI 0x58 becomes OP_STORE
                        // 0x48. When op already equals opx, the variable id is inline.
                        int opx = op & ~MASK_OP_IND;
                        int varid;
                        if (op == opx) {
                            // Inline variable ids are unsigned bytes; the indirect forms pop any
                            // id from the int stack.
                            varid = bcode[pc++] & 0xFF;
                        } else {
                            varid = popInt();
                        }
                        if (opx == OP_LOADV) {
                            app.pushOntoStackFromVariable(this, varid, this);
                        } else if (opx == OP_CLEAR) {
                            app.clearStateVariable(this, varid, this);
                        } else {
                            // Both OP_STORE forms end here and pop the value into the variable.
                            app.setVariableFromStackPop(this, varid, this, this);
                        }
                        break;

                    case OP_CALL:
                    case OP_CALLI:
                    case OP_CALLS:
                    case OP_CALLSI:
                        // For the indirect forms the function id is popped before the argument
                        // count, so the count is pushed first.
                        opx = op & ~MASK_OP_IND;
                        int funid;
                        int nargs;
                        if (op == opx) {
                            funid = bcode[pc++] & 0xFF;
                            nargs = bcode[pc++] & 0xFF;
                        } else {
                            funid = popInt();
                            nargs = popInt();
                        }
                        if (opx == OP_CALL) {
                            Code functionCode = app.getCodeForFunction(funid);
                            // The argument count in the instruction must match the function's
                            // declared count, or evaluation fails.
                            if (functionCode.getArgCount() != nargs) {
                                throw new RuntimeException();
                            }
                            // An exported function runs in the context of the application that
                            // owns it; any other function runs in the caller.
                            Application appImplementingFunction = (Application) _appForExportedFunction.get(functionCode);
                            if (appImplementingFunction == null) {
                                appImplementingFunction = app;
                            }
                            evalFunction(appImplementingFunction, functionCode);
                        } else {
                            switch (funid) {
                                // Pieces are appended in pop order, top first: pushing "a" then
                                // "b" produces "ba", so arguments must be pushed in reverse order.
                                case FUNCTION_STRCAT: {
                                    StringBuffer sbuf = new StringBuffer();
                                    for (int i = 0; i < nargs; ++i) {
                                        sbuf.append(popString());
                                    }
                                    pushString(stringBufferToCharArray(sbuf));
                                    break;
                                }
                                // Two null strings compare equal because charArraysEqual checks
                                // identity first.
                                case FUNCTION_STREQ: {
                                    char[] s1 = popString();
                                    char[] s2 = popString();
                                    pushBoolean(charArraysEqual(s1, s2));
                                    break;
                                }
                                case FUNCTION_STRLEN:
                                    pushInt(popString().length);
                                    break;

                                case FUNCTION_MSEC:
                                    pushInt(currentTimeMillis(_startDate));
                                    break;

                                // Returns the next value of the sequence started by the given
                                // seed, always in 1 to 2^31-2.
                                case FUNCTION_SRAND:
                                    pushInt(srand(popInt()));
                                    break;

                                case FUNCTION_URL_ENCODE:
                                    pushString(_device.urlEncode(new String(popString())).toCharArray());
                                    break;

                                // The URL is resolved against the calling application's URL;
                                // without the refresh flag, the root it replaces is pushed onto
                                // history.
                                case FUNCTION_LOAD_APP: {
                                    char[] url = parseURL(app.getURL(), popString());
                                    Application targetApp = new Application(this, url);
                                    prepareContent(url, targetApp, true);
                                    break;
                                }
                                case FUNCTION_UNLOAD_APP:
                                    unloadApplication();
                                    break;

                                // The refresh flag keeps the replaced root's URL off history, so
                                // going back skips it.
                                case FUNCTION_REPLACE_APP: {
                                    char[] url = parseURL(app.getURL(), popString());
                                    Application targetApp = new Application(this, url);
                                    targetApp.setRefresh(true);
                                    prepareContent(url, targetApp, true);
                                    break;
                                }
                                // Pops the partition id, then the URL, then a timeout only when
                                // there are three or more arguments (default 0).
                                case FUNCTION_LOAD_PART: {
                                    char[] partID = popString();
                                    char[] url = parseURL(app.getURL(), popString());
                                    int timeout = nargs > 2 ? popInt() : 0;
                                    Application targetApp = new Application(this, url, app, partID, timeout, Application.APP_PARTITION);
                                    prepareContent(url, targetApp, true);
                                    break;
                                }
                                case FUNCTION_UNLOAD_PART:
                                    unloadPartition(app, popString());
                                    break;

                                // A root application unloads through history; a partition asks its
                                // parent to remove it by name.
                                case FUNCTION_UNLOAD_SELF: {
                                    Application parent = app.getParent();
                                    if (parent == null) {
                                        unloadApplication();
                                    } else {
                                        unloadPartition(parent, app.getName());
                                    }
                                    break;
                                }
                                // isUser false puts the prefetched resource straight onto the
                                // unused list, where cache trimming can evict it.
                                case FUNCTION_PREFETCH:
                                    getRemoteObject(new String(parseURL(app.getURL(), popString())), false, null, true);
                                    break;

                                // Pops the string, then begin, then end (exclusive): "hello" with
                                // 1 and 3 gives "el". A range outside the string throws and is
                                // reported by runTask.
                                case FUNCTION_SUBSTRING:
                                    char[] s = popString();
                                    int begin = popInt();
                                    int end = popInt();
                                    char[] newString = new char[end - begin];
                                    System.arraycopy(s, begin, newString, 0, end - begin);
                                    pushString(newString);
                                    break;

                                case FUNCTION_STRING2INT:
                                    char[] string = popString();
                                    try {
                                        // Text that does not parse as an int pushes 0 instead of
                                        // failing.
                                        pushInt(Integer.valueOf(new String(string)));
                                    } catch (NumberFormatException ex) {
                                        pushInt(0);
                                    }
                                    break;

                                // Selection and pointer properties come from fields kept here;
                                // screen, colour, function-key count and every unknown code go to
                                // the device.
                                case FUNCTION_GET_INT_PROP: {
                                    int prop = popInt();
                                    switch (prop) {
                                        case PROP_INT_SCREEN_WIDTH:
                                        case PROP_INT_SCREEN_HEIGHT:
                                        case PROP_INT_COLOR_DEPTH:
                                            pushInt(_device.getIntProperty(prop));
                                            break;
                                        case PROP_INT_ONSELECT_X_ABS:
                                            pushInt(_onSelectX_ABS);
                                            break;
                                        case PROP_INT_ONSELECT_Y_ABS:
                                            pushInt(_onSelectY_ABS);
                                            break;
                                        case PROP_INT_ONSELECT_X_REL:
                                            pushInt(_onSelectX_REL);
                                            break;
                                        case PROP_INT_ONSELECT_Y_REL:
                                            pushInt(_onSelectY_REL);
                                            break;
                                        case PROP_INT_POINTER_EVENT_TYPE:
                                            // -1 when the current event data is not a boxed
                                            // movement type.
                                            pushInt(_eventData instanceof Integer ? ((Integer) _eventData).intValue() : -1);
                                            break;
                                        case PROP_INT_POINTER_X_ABS:
                                            pushInt(_onPointerX_ABS);
                                            break;
                                        case PROP_INT_POINTER_Y_ABS:
                                            pushInt(_onPointerY_ABS);
                                            break;
                                        case PROP_INT_POINTER_X_REL:
                                            pushInt(_onPointerX_REL);
                                            break;
                                        case PROP_INT_POINTER_Y_REL:
                                            pushInt(_onPointerY_REL);
                                            break;
                                        case PROP_INT_POINTER_STATE:
                                            pushInt(_onPointerState ? 1 : 0);
                                            break;
                                        case PROP_INT_FN_KEY_COUNT:
                                            pushInt(_device.getIntProperty(prop));
                                            break;
                                        case PROP_INT_SYSTEM_INSTANCES:
                                            pushInt(_components.size());
                                            break;
                                        default:
                                            pushInt(_device.getIntProperty(prop));
                                            break;
                                    }
                                    break;
                                }
                                case FUNCTION_GET_BOOL_PROP:
                                    pushBoolean(_device.getBooleanProperty(popInt()));
                                    break;

                                case FUNCTION_GET_STR_PROP:
                                    pushString(_device.getStringProperty(popInt()).toCharArray());
                                    break;

                                case FUNCTION_GET_STR_EVENT_DATA: {
                                    int i = popInt();
                                    // Indexes 0 and 1 both return the current event data; any
                                    // other index, or no event data, gives the empty string.
                                    if (_eventData != null && (i == 0 || i == 1)) {
                                        pushString((char[]) _eventData);
                                    } else {
                                        pushString(EMPTY_STRING);
                                    }
                                    break;
                                }
                                case FUNCTION_GET_TEXT_WIDTH:
                                    // Pops text, size, style, then face, the reverse of the device
                                    // call's order after the text.
                                    char[] name = popString();
                                    int height = popInt();
                                    int style = popInt();
                                    int face = popInt();
                                    pushInt(_device.getTextWidth(new String(name), height, style, face));
                                    break;

                                case FUNCTION_GET_TEXT_HEIGHT: {
                                    height = popInt();
                                    style = popInt();
                                    face = popInt();
                                    pushInt(_device.getFontHeight(height, style, face));
                                    break;
                                }
                                case FUNCTION_GET_MTEXT_HEIGHT: {
                                    s = popString();
                                    int width = popInt();
                                    height = popInt();
                                    style = popInt();
                                    face = popInt();
                                    pushInt(_device.getMultilineTextHeight(new String(s), width, height, style, face));
                                    break;
                                }
                                case FUNCTION_BROWSE_TO:
                                    char[] url = parseURL(app.getURL(), popString());
                                    _device.browseTo(new String(url));
                                    break;

                                case FUNCTION_PHONE_TO:
                                    _device.phoneTo(new String(popString()));
                                    break;

                                // Resolves the argument against the calling app's URL unless it
                                // starts with "*", removes matches from the in-memory cache, then
                                // queues removal from the persistent store.
                                case FUNCTION_DISCARD: // url of '/*' means "clear the entire cache".
                                    url = popString();
                                    if (charArraysEqual(DISCARD_ALL.toCharArray(), url)) {
                                        cacheClear();
                                    } else {
                                        if (!String.valueOf(url).startsWith("*"))
                                            url = parseURL(app.getURL(), url);
                                        cacheRemove(url);
                                    }
                                    queueRead(new String(url), READER_DISCARD);
                                    break;

                                case FUNCTION_TRACE:
                                    // The trace argument is popped and discarded.
                                    popString();
                                    break;

                                case FUNCTION_BAG_LOAD:
                                    pushBoolean(bagLoad(new String(popString())));
                                    break;

                                case FUNCTION_BAG_SET_STRING:
                                    // Arguments are popped as bag name, key, then value, and the
                                    // call is evaluated in that order.
                                    pushBoolean(bagSet(new String(popString()), popInt(), new String(popString())));
                                    break;

                                case FUNCTION_BAG_SET_INT:
                                    pushBoolean(bagSet(new String(popString()), popInt(), new Integer(popInt())));
                                    break;

                                case FUNCTION_BAG_SET_BOOL:
                                    pushBoolean(bagSet(new String(popString()), popInt(), popBoolean() ? BOOLEAN_TRUE : BOOLEAN_FALSE));
                                    break;

                                case FUNCTION_BAG_GET_STRING: {
                                    Object val = bagGet(new String(popString()), popInt());
                                    // A third argument supplies the default; otherwise the empty
                                    // string. A stored value of another type also yields the
                                    // default.
                                    char[] defval = nargs == 3 ? popString() : EMPTY_STRING;
                                    pushString((val instanceof String) ? ((String) val).toCharArray() : defval);
                                    break;
                                }
                                case FUNCTION_BAG_GET_INT: {
                                    Object val = bagGet(new String(popString()), popInt());
                                    int defval = nargs == 3 ? popInt() : 0;
                                    pushInt((val instanceof Integer) ? ((Integer) val).intValue() : defval);
                                    break;
                                }
                                case FUNCTION_BAG_GET_BOOL: {
                                    Object val = bagGet(new String(popString()), popInt());
                                    boolean defval = nargs == 3 ? popBoolean() : false;
                                    // Only the shared boolean instances count as stored booleans;
                                    // anything else gives the default.
                                    pushBoolean(val == BOOLEAN_TRUE ? true : val == BOOLEAN_FALSE ? false : defval);
                                    break;
                                }
                                case FUNCTION_BAG_STORE:
                                    pushBoolean(bagStore(new String(popString())));
                                    break;

                                case FUNCTION_BAG_REMOVE_KEY:
                                    pushBoolean(bagRemoveKey(new String(popString()), popInt()));
                                    break;

                                case FUNCTION_BAG_REMOVE:
                                    pushBoolean(bagRemove(new String(popString())));
                                    break;

                                case FUNCTION_BAG_CLOSE:
                                    pushBoolean(bagClose(new String(popString())));
                                    break;

                                case FUNCTION_IS_SUPPORTED:
                                    pushBoolean(_device.isSupported(popInt()));
                                    break;

                                case FUNCTION_CURRENT_DATE:
                                    pushInt(currentDate());
                                    break;

                                case FUNCTION_CREATE_INSTANCE: {
                                    String componentNameAsString = new String(popString());
                                    // An unknown component name gives a null component, so the
                                    // pushed reference points to nothing.
                                    Component instance = createComponentInstance(componentNameAsString);
                                    InterfaceReference reference = new InterfaceReference(instance, InterfaceReference.GENERIC_INSTANCE_ID);
                                    pushReference(reference);
                                    break;
                                }
                                case FUNCTION_GET_SELF:
                                    // Outside a component instance the reference pushed points to
                                    // no component.
                                    Application application = app.isComponentInstance() ? app : null;
                                    InterfaceReference reference = new InterfaceReference(application, InterfaceReference.GENERIC_INSTANCE_ID);
                                    pushReference(reference);
                                    break;

                                case FUNCTION_INSTANCE_OF: {
                                    reference = popReference();
                                    char[] interfaceName = popString();
                                    Component instance = reference.getComponent();
                                    // True only for a non-null component that reports a
                                    // non-negative id for the interface name.
                                    pushBoolean(instance != null && instance.getInterfaceId(interfaceName) >= 0);
                                    break;
                                }
                                case FUNCTION_IS_SAME_INSTANCE: {
                                    reference = popReference();
                                    InterfaceReference reference2 = popReference();
                                    Component instance1 = reference.getComponent();
                                    Component instance2 = reference2.getComponent();
                                    pushBoolean(instance1 == instance2);
                                    break;
                                }
                                case FUNCTION_CAST_INTERFACE: {
                                    reference = popReference();
                                    char[] interfaceName = popString();
                                    Component instance = reference.getComponent();
                                    int interfaceId = instance != null ? instance.getInterfaceId(interfaceName) : -1;
                                    InterfaceReference result;
                                    // A null component or unknown interface yields NULL_INSTANCE
                                    // instead of a reference.
                                    if (-1 == interfaceId) {
                                        result = InterfaceReference.NULL_INSTANCE;
                                    } else {
                                        result = new InterfaceReference(instance, interfaceId);
                                    }
                                    pushReference(result);
                                    break;
                                }
                                case FUNCTION_RESIZE_ARRAY: {
                                    // Pops the variable index, then one new dimension per
                                    // remaining argument.
                                    int varIndex = popInt();
                                    int[] newDim = new int[nargs - 1];
                                    for (int i = 0; i < nargs - 1; i++) {
                                        newDim[i] = popInt();
                                    }
                                    app.resizeArray(this, varIndex, newDim, this);
                                    break;
                                }
                                case FUNCTION_GET_ARRAY_LENGTH: {
                                    int varIndex = popInt();
                                    // Pops the variable index, then which dimension to measure.
                                    int dimensionIndex = popInt();
                                    pushInt(app.getArrayLength(this, varIndex, dimensionIndex));
                                    break;
                                }
                                case FUNCTION_STR_CHAR_AT:
                                    // Pops the string first, then the index, and pushes that
                                    // character's code; an index outside the string throws.
                                    pushInt(popString()[popInt()]);
                                    break;

                                case FUNCTION_IS_EXTENSION_AVAILABLE: {
                                    // The extension name is popped; the answer is always false.
                                    popString();
                                    pushBoolean(false);
                                    break;
                                }

                                default:
                                    throw new RuntimeException();
                            }
                        }
                        break;

                    case OP_CALLC:
                    case OP_CALLCI: {
                        int fun;
                        int argc;
                        // The indirect form pops the function number before the argument count;
                        // the direct form reads both as unsigned bytes.
                        if ((inst & MASK_OP_IND) != 0) {
                            fun = _istack[--_stackPoint];
                            argc = _istack[--_stackPoint];
                        } else {
                            fun = bcode[pc++] & 0xFF;
                            argc = bcode[pc++] & 0xFF;
                        }

                        InterfaceReference reference = popReference();
                        PlayerComponentCallContext callContext = new PlayerComponentCallContext(this, app);
                        try {
                            callContext.callAndPushResult(reference, fun);
                        } catch (NullPointerException ex) {
                            // A call through a reference with no component shows up as a
                            // NullPointerException and is rethrown as a RuntimeException.
                            throw new RuntimeException();
                        }
                        break;
                    }
                    default:
                        throw new RuntimeException();
                }
            }
        }
    }

    /**
     * Queue a task to 'execute' the specified evaluation-context as a 'component event-handler'.
     * It is assumed that the specified stack-variable arguments (if any) contained in
     * the "oData" parameter will be used to initialize the parameters-stack before commencing
     * evaluation at the start of the specified evaluation-context.
     */
    public void queueComponentEvent(Application app, Code action, ViewState handlersViewState, Object[] args) {
        // Sponsored by the handler's ViewState, so cancelling that state drops the event; cgc also
        // treats the arguments of queued events as live.
        queueTask(new EvalTask(EvalTask.COMPONENT_EVENT, handlersViewState, app, action, args, 0));
    }

    public void queueComponentCallback(Component target, Object callbackDetails) {
        // cgc keeps the target alive while this callback is queued, since it scans queued
        // COMPONENT_CALLBACK tasks.
        queueTask(new EvalTask(EvalTask.COMPONENT_CALLBACK, this, target, callbackDetails, null, 0));
    }

    /**
     * Associate the specified Code body with its code-owner (an Application)
     * so that the Code can be executed by the owning Application.
     */
    void registerCodeOwnerForExportedFunction(Code exportedFunction, Application app) {
        _appForExportedFunction.put(exportedFunction, app);
    }

    void deregisterCodeOwnerForExportedFunction(Object exportedFunction) {
        _appForExportedFunction.remove(exportedFunction);
    }

    private void decodeLoad(Application app, byte[] data) {
        // If decoding fails nothing changes: the previous root stays loaded and the new
        // application is not listed.
        if (decodeByteCode(app, data)) {
            Application parent = app.getParent();
            if (parent == null) {

                if (_app != null) {
                    // The outgoing root handles the unload key before it is removed.
                    processKeyPress(getKeyMapValue(ACCEL_UNLOAD));       // App listener for unload
                    removeApp(_app, true);

                    if (!app.isRefresh()) {
                        _history.addElement(_app.getURL());
                    }
                }
                _app = app;

            } else {
                // Any partition of the parent with the same name is removed before the new one is
                // attached.
                unloadPartition(parent, app.getName());
                parent.addChildPartition(app);
            }
            // Insertion keeps _appList sorted and places a new entry after existing entries of
            // equal order: orders [0,1,1,3] plus a 1 give [0,1,1,1,3].
            int i = _appList.size();
            while (--i >= 0 && app.getOrder() < ((Application) _appList.elementAt(i)).getOrder());
            _appList.insertElementAt(app, i + 1);
        }
    }

    private void unloadPartition(Application app, char[] pID) {
        // Names that no partition has are ignored.
        Application part = app.removeChildPartition(new String(pID));
        if (part != null) {
            removeApp(part, false);
        }
    }

    /**
     * Removing an application may leave components unreachable, so a collection is requested.
     */
    void removeApp(Application app, boolean unloadingEntireApplication) {
        app.removeYourself(this, unloadingEntireApplication);
        _appList.removeElement(app);
        scheduleGC();
    }


    /**
     * Go back to the previous application in the history, or quit if there is none.
     */
    private void unloadApplication() {
        // Reloads the most recent history entry as a refresh, so it is not pushed back onto
        // history; with empty history the player queues a quit.
        int newSize = _history.size() - 1;
        if (newSize >= 0) {
            char[] url = (char[]) _history.elementAt(newSize);
            _history.removeElementAt(newSize);
            Application targetApp = new Application(this, url);
            targetApp.setRefresh(true);
            prepareContent(url, targetApp, true);
        } else {
            queueQuit();
        }
        scheduleGC();
    }


    RemoteObject prepareContent(char[] url, Object listener, boolean decodeRequired) {
        return prepareContent(new String(url), listener, decodeRequired);
    }

    /**
     * Prepares the specified content for the specified listener.
     * If content is already available, the listener is notified
     * instantly.
     *
     * @param url    the URL of the content to be prepared.
     * @param client the listener which will receive the content.
     */
    public RemoteObject prepareContent(String url, Object client, boolean decodeRequired) {
        // Requests from here count as users of the resource, so it stays out of the unused list
        // until unprepareContent releases it.
        return getRemoteObject(url, true, client, decodeRequired);
    }

    /**
     * Drops the client's hold; at zero holds a resource element or image cancels its pending read.
     * A still-cached entry is then dropped from the cache if its read was cancelled or the client
     * was a resource element; otherwise it becomes the newest unused entry, and the unused list is
     * trimmed to _cacheLen.
     */
    public void unprepareContent(RemoteObject res, Object client) {
        removeResourceListener(res, client);
        boolean clientIsResourceElement = client instanceof MultiElement;
        boolean readCanceled = false;
        if (res.decrCount(clientIsResourceElement) == 0) {
            String url = res.getURL();
            if (clientIsResourceElement) {
                readCanceled = cancelRead(res);
            } else if (client instanceof ImageElement) {
                readCanceled = cancelRead(res);
            }
            if (_cacheMap.get(url) == res) {
                if (clientIsResourceElement || readCanceled) {
                    _cacheMap.remove(url);
                } else {
                    _cacheList.insertElementAt(res, 0);
                    cacheListTrim(_cacheLen);
                }
            }
        }
    }

    /**
     * Asks the player to fetch the resource identified by the specified URL and to
     * keep the resource locked in the system's persistent cache.
     *
     * @param url      the URL of the resource to be prepared.
     * @param listener the listener which will receive the content.
     */
    public RemoteObject fetchAndHold(String url, Component listener, int id) {
        // Always queues a new read, and the RemoteObject it makes is not entered in _cacheMap; the
        // fetch listener is called back before returning only if content is already present.
        RemoteObject res = new RemoteObject(url, false);
        res.setPCLFetchOnly(true);
        res.setLockInPersistentCache(true);
        res.setFetchListener(listener);
        res.setID(id);

        queueRead(url, res);

        if (listener != null) {
            Object content = res.getContent();
            if (content != null) {
                if (content != BROKEN_RES) {
                    listener.callback(CALLBACK_FETCHSUCCEEDED, res.getIntegerID());
                } else {
                    listener.callback(CALLBACK_FETCHFAILED, res.getIntegerID());
                }
            }
        }
        return res;
    }


    /**
     * Clients are an Application, an Object[] pair of resource element and containing app, a
     * Component, a KeyMapping, or null. A cached resource gains a user (leaving the unused list
     * when incrCount returns 0); a new one is registered and read. Clients of resources that have
     * arrived are served at once, others wait as listeners.
     */
    private RemoteObject getRemoteObject(String url, boolean isUser, Object client, boolean decodeRequired) {

        boolean clientIsResourceElement =
                (client instanceof Object[] &&
                        ((Object[]) client)[0] instanceof MultiElement);

        RemoteObject res = (RemoteObject) _cacheMap.get(url);
        if (res != null) {
            if (isUser && res.incrCount(clientIsResourceElement) == 0) {
                _cacheList.removeElement(res);
            }
        } else {
            res = new RemoteObject(url, decodeRequired);
            _cacheMap.put(url, res);
            if (isUser) {
                res.incrCount(clientIsResourceElement);
            } else {
                _cacheList.insertElementAt(res, 0);
                cacheListTrim(_cacheLen);
            }

            // When the URL maps to a bundled archive path, its content is read synchronously, but
            // a normal read is still queued in the finally, and any archive failure is ignored.
            String path = archivePath(url); // try the bundled archive first
            if (path != null) {
                InputStream in = null;
                try {
                    in = _device.getResourceAsStream(path);
                    if (in != null) {
                        System.err.println("Fastload got inputstream");
                        System.err.println("Fastload path:" + path);
                        res.setContent(
                                res.isDecodeRequired() ? decodeContent(url, readFromStream(in)) : readFromStream(in));
                    }
                } catch (Throwable t) {
                } finally {
                    queueRead(url, res);
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable t) {
                        }
                    }
                }
            } else {
                queueRead(url, res);
            }
        }

        // Content already present is delivered at once: an application gets a decode task unless
        // the content is broken, a resource element a success or fail notification, a component
        // its callback.
        if (client != null) {
            Object content = res.getContent();
            if (content != null) {
                if (client instanceof Application) {
                    Application app = (Application) client;
                    if (content != BROKEN_RES) {
                        queueForDecodeLoad(app, (byte[]) content);
                    }
                } else if (clientIsResourceElement) {
                    MultiElement resourceElement = (MultiElement) ((Object[]) client)[0];
                    Application containingApp = (Application) ((Object[]) client)[1];
                    notifyResource(
                            content == BROKEN_RES ? EVENT_RESOURCE_FAIL : EVENT_RESOURCE_OK,
                            containingApp,
                            resourceElement);
                } else if (client instanceof Component) {
                    Component clientAsComponent = (Component) client;
                    clientAsComponent.onIncomingResourceArrived(res);
                }
            } else {
                addResourceListener(res, client);
            }
        }
        return res;
    }

    private void queueRead(String url, Object obj) {
        // URL and request object are added as one pair under the lock, so the reader never sees
        // half a pair.
        synchronized (_readList) {
            _readList.addElement(url);
            _readList.addElement(obj);
            _readList.notifyAll();
        }
    }

    private boolean cancelRead(Object obj) {
        int i;
        boolean result = false;
        synchronized (_readList) {
            // The request object is found with lastIndexOf and its URL is the element before it;
            // only the last matching pair is removed.
            if ((i = _readList.lastIndexOf(obj)) != -1) {
                _readList.removeElementAt(i);
                _readList.removeElementAt(i - 1);
                result = true;
            }
        }
        return result;
    }

    private void addResourceListener(RemoteObject res, Object client) {
        Vector list = (Vector) _resMap.get(res);
        if (list == null) {
            list = new Vector(1);
            _resMap.put(res, list);
        }
        list.addElement(client);
    }


    /**
     * Resource-element clients are registered wrapped in Object[] pairs, so they are matched by
     * the first element, and every pair for that element is removed.
     */
    private void removeResourceListener(RemoteObject res, Object client) {
        Vector list = (Vector) _resMap.get(res);
        if (list != null) {
            if (client instanceof MultiElement) {
                int i = list.size();
                while (--i >= 0) {
                    Object elem = list.elementAt(i);
                    if (elem instanceof Object[] &&
                            ((Object[]) elem)[0] == client) {
                        list.removeElementAt(i);
                    }
                }
            } else {
                list.removeElement(client);
            }
            if (list.size() == 0) {
                _resMap.remove(res);
            }
        }
    }

    private void notifyResourceListeners(RemoteObject res) {
        // The listener list is removed before iterating, so listeners added during notification
        // wait for a later read.
        Vector list = (Vector) _resMap.remove(res);
        if (list != null) {
            Object content = res.getContent();
            int i = 0;
            for (int n = list.size(); i < n; i++) {
                Object listener = list.elementAt(i);
                if (listener instanceof Application) {
                    Application app = (Application) listener;
                    // The application releases its hold on the resource before its decode task is
                    // queued.
                    unprepareContent(res, app);
                    if (content != BROKEN_RES) {
                        queueForDecodeLoad(app, (byte[]) content);
                    }
                } else if (listener instanceof Object[] &&
                        ((Object[]) listener)[0] instanceof MultiElement) {
                    MultiElement resourceElement = (MultiElement) ((Object[]) listener)[0];
                    Application containingApp = (Application) ((Object[]) listener)[1];
                    notifyResource(
                            content == BROKEN_RES ? EVENT_RESOURCE_FAIL : EVENT_RESOURCE_OK,
                            containingApp,
                            resourceElement);
                } else if (listener instanceof Component) {
                    Component clientAsComponent = (Component) listener;
                    clientAsComponent.onIncomingResourceArrived(res);
                } else if (listener instanceof KeyMapping) {
                    ((KeyMapping) listener).onKeymapArrived(res);
                }
            }
        }
    }

    /**
     * This method decodes a fetched UJML factory-component and registers it
     * under the given component name, unless a factory is already known for it.
     */
    void decodeUjmlComponentFactory(char[] componentName, char[] url, byte[] content) {
        // The first factory registered for a name wins; a later decode of the same name is
        // discarded.
        Application factory = new Application(this, url, null, componentName, 0, Application.APP_COMPONENT_CLASS);
        if (decodeByteCode(factory, content)) {
            String componentNameAsString = new String(componentName);
            if (getComponentFactory(componentNameAsString) == null) {
                mComponentFactories.put(componentNameAsString, factory);
            }

        }
    }

    /**
     * Only IOException is taken as a decode failure and returns false; other exceptions propagate
     * to the caller.
     */
    private boolean decodeByteCode(Application app, byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        boolean result = false;
        try {
            app.decode(this, in);
            result = true;
        } catch (IOException x) {
        }
        return result;
    }

    /**
     * Clearing the map first makes the trim's map removals no-ops, and the unused list ends up
     * empty; resources in use are dropped from the map too.
     */
    private void cacheClear() {
        _cacheMap.clear();
        cacheListTrim(0);

    }

    /**
     * A leading "*" removes cached URLs ending with the rest, a trailing "*" those starting with
     * it, and anything else one exact URL: "*.png" removes every cached URL ending in ".png".
     */
    private void cacheRemove(char[] url) {
        String surl = String.valueOf(url);
        if (surl.startsWith("*")) {
            surl = surl.substring(1);
            discardSome(surl, true);
        } else if (surl.endsWith("*")) {
            surl = surl.substring(0, surl.length() - 1);
            discardSome(surl, false);
        } else {
            Object res = _cacheMap.remove(new String(url));
            _cacheList.removeElement(res);
        }
    }

    /**
     * Removes from both the map and the unused list, so no evicted entry is left in either.
     */
    private void discardSome(String match, boolean tailMatch) {
        Enumeration cacheMapKeys = _cacheMap.keys();
        while (cacheMapKeys.hasMoreElements()) {
            String url = (String) cacheMapKeys.nextElement();
            if (url.endsWith(match) && tailMatch || url.startsWith(match) && !tailMatch) {
                Object res = _cacheMap.remove(url);
                _cacheList.removeElement(res);
            }
        }
    }

    private void cacheTrim() {
        cacheListTrim(0);
    }


    /**
     * Removes entries from index length to the end, going backward: with 5 entries and length 3,
     * indexes 4 and 3 go and each is dropped from _cacheMap too.
     */
    private void cacheListTrim(int length) {
        int i = _cacheList.size();
        while (--i >= length) {
            if (_cacheMap.remove(((RemoteObject) _cacheList.elementAt(i)).getURL()) != null)
                ;
            _cacheList.removeElementAt(i);
        }
    }


    /**
     * Runs until workerQueueTake returns null, on shutdown or interrupt; tasks whose sponsor was
     * cleared by cancelTasksSponsoredBy are skipped.
     */
    public void evalLoop() {
        EvalTask task;
        while ((task = workerQueueTake()) != null) {
            if (task._sponsor != null) {
                runTask(task);
            }
        }
    }

    private void queueTask(EvalTask task) {
        // Immediate tasks are delayed tasks with delay 0, so they queue behind any already-due
        // task.
        queueDelayedTask(task, 0);
    }


    /**
     * Inserts in due-time order after every task with an equal or earlier time, so equal times
     * keep arrival order. The waiting taker is woken only when the new task becomes the head,
     * because it sleeps only until the head's time. While not STARTED, times are taken relative to
     * 0, matching how workerSuspend stores them.
     */
    private void queueDelayedTask(EvalTask newNode, int delay) {
        int now;
        EvalTask head = _workerHead;
        synchronized (head) {
            if (_state == STATE_STARTED) {
                now = currentTimeMillis(0) - _workerMillis;
            } else {
                now = 0;
            }
            newNode._when = now + delay;
            EvalTask predecessor = head;
            EvalTask successor = predecessor._next;
            while (successor != head && successor._when <= newNode._when) {
                predecessor = successor;
                successor = successor._next;
            }
            newNode._next = predecessor._next;
            predecessor._next = newNode;
            if (predecessor == head) {
                head.notifyAll();
            }
        }
    }


    /**
     * This (synchronized) method sets the '_sponsor' field of any task currently queued for
     * processing (i.e. between the head and tail of the queue) to 'null', so that the
     * task is skipped when it is taken from the queue.
     *
     * @param sponsor the object whose tasks are cancelled
     */
    void cancelTasksSponsoredBy(Object sponsor) {
        EvalTask current;

        synchronized (_workerHead) {

            // The walk starts after the sentinel and stops on reaching it again.
            current = _workerHead._next;

            while (current != _workerHead) {
                if (current._sponsor == sponsor) {
                    current._sponsor = null;
                }
                current = current._next;
            }
        }
    }


    /**
     * Waits until the head is due (within 1 ms), then unlinks it. Example: head due at 500, now
     * 480, so it waits 20 ms and checks again. While frozen or empty it waits until notified;
     * returns null on shutdown or interrupt.
     */
    private EvalTask workerQueueTake() {
        EvalTask task;
        int now;
        EvalTask head = _workerHead;
        synchronized (head) {
            try {
                for (; ; ) {
                    if (_state == STATE_SHUTDOWN) {
                        break;
                    }
                    if (_state != STATE_FROZEN && head._next != head) {
                        task = head._next;
                        now = currentTimeMillis(0) - _workerMillis;
                        int delay = task._when - now;
                        if (delay <= 1) {
                            head._next = task._next;
                            task._next = null;
                            return task;
                        }
                        head.wait(delay);
                        continue;
                    }

                    head.wait(1000000);
                }
            } catch (InterruptedException ex) {
            }
            return null;
        }
    }


    /**
     * Stores each pending task's time as its remaining delay, so workerResume only needs to reset
     * the time base.
     */
    private void workerSuspend() {
        EvalTask head = _workerHead;
        synchronized (head) {
            if (_state == STATE_STARTED) {
                _state = STATE_FROZEN;
                int now = currentTimeMillis(0) - _workerMillis;
                for (EvalTask node = head._next; node != head; node = node._next) {
                    node._when -= now;
                }
                head.notifyAll();
            }
        }
    }


    /**
     * The resume player event is fired even when the player was not frozen.
     */
    private void workerResume() {
        synchronized (_workerHead) {
            if (_state == STATE_FROZEN) {
                _workerMillis = currentTimeMillis(0);
                _state = STATE_STARTED;
                _workerHead.notifyAll();
            }
        }
        firePlayerEvent(uie_PlayerEvents.PLAYER_EVENT_RESUME, null);
    }


    /**
     * Wakes the worker so workerQueueTake sees SHUTDOWN and returns null.
     */
    private void workerStop() {
        synchronized (_workerHead) {
            _state = STATE_SHUTDOWN;
            _workerHead.notifyAll();
        }
    }


    public void pushInt(int value) {
        if (_stackPoint == _stackLength) {
            stackResize();
        }
        _istack[_stackPoint++] = value;
    }


    /**
     * Only the pointer moves; the object slot is left as it was.
     */
    public int popInt() {
        return _istack[--_stackPoint];
    }


    public void pushBoolean(boolean value) {
        if (_stackPoint == _stackLength) {
            stackResize();
        }
        _ostack[_stackPoint++] = value ? BOOLEAN_TRUE : BOOLEAN_FALSE;
    }


    /**
     * Any object other than BOOLEAN_TRUE reads as false, and the slot is cleared so no reference
     * is held.
     */
    public boolean popBoolean() {
        boolean result = (BOOLEAN_TRUE == _ostack[--_stackPoint]);
        _ostack[_stackPoint] = null;
        return result;
    }

    /**
     * Skips the capacity check, so callers use it only to reuse a slot they have just popped.
     */
    private void pushStringNoResize(char[] value) {
        _ostack[_stackPoint++] = value;
    }

    public void pushString(char[] value) {
        if (_stackPoint == _stackLength) {
            stackResize();
        }
        pushStringNoResize(value);
    }


    public char[] popString() {
        char[] result = (char[]) _ostack[--_stackPoint];
        _ostack[_stackPoint] = null;
        return result;
    }


    /**
     * Called only when the stack is full, so doubling _stackPoint doubles the length: 16, 32, 64.
     * Both arrays are copied together to keep slot indexes aligned.
     */
    private void stackResize() {

        int newSize = _stackPoint * 2;

        int[] newIStack = new int[newSize];
        System.arraycopy(_istack, 0, newIStack, 0, _stackPoint);
        _istack = newIStack;

        Object[] newOStack = new Object[newSize];
        System.arraycopy(_ostack, 0, newOStack, 0, _stackPoint);
        _ostack = newOStack;

        _stackLength = newSize;
    }

    /**
     * Current depth, for callers that need to check where the stack stands.
     */
    int getEvalStackIndex() {
        return _stackPoint;
    }

    /**
     * This method pushes the specified InterfaceReference onto the evaluation stack.
     */
    public void pushReference(InterfaceReference reference) {
        push(reference);
    }

    /**
     * This method pops the topmost item off the evaluation stack, expecting it to be
     * a reference to a stateful entity (e.g. component-object) and returns it.
     */
    public InterfaceReference popReference() {
        // An empty object slot yields NULL_INSTANCE, so callers never get null.
        InterfaceReference reference = (InterfaceReference) _ostack[--_stackPoint];
        if (reference == null) {
            reference = InterfaceReference.NULL_INSTANCE;
        } else {
            _ostack[_stackPoint] = null;
        }
        return reference;
    }

    private void push(Object val) {
        if (_stackPoint == _stackLength) {
            stackResize();
        }
        _ostack[_stackPoint++] = val;
    }


    /**
     * Every object slot is cleared, not just the used ones, so no reference left behind by failed
     * evaluation survives; int slots are not touched.
     */
    private void clearStack() {
        for (int i = _ostack.length; --i >= 0; ) {
            _ostack[i] = null;
        }
        _stackPoint = 0;
    }


    void pop() {
        _ostack[--_stackPoint] = null;
    }


    /**
     * A null object slot is taken to hold an int and is boxed from _istack.
     */
    public Object popBoxed() {
        Object o = _ostack[--_stackPoint];
        if (o != null) {
            _ostack[_stackPoint] = null;
        } else {
            o = new Integer(_istack[_stackPoint]);
        }
        return o;
    }

    // Pops once per set bit of 'excess'.
    void trimValues(int excess) {
        // Pops once per set bit, clearing the lowest set bit each time: 0b1011 pops three values.
        for (; excess != 0; excess &= excess - 1) {
            pop();
        }
    }


    //

    private static int currentDate() {
        // Whole UTC days since the epoch.
        return (int) (System.currentTimeMillis() / (1000L * 60 * 60 * 24));
    }

    /**
     * Truncated to int, so differences between two readings stay correct across wraparound as long
     * as they are under about 24 days.
     */
    private static int currentTimeMillis(int date) {
        return (int) (System.currentTimeMillis() - date * (1000L * 60 * 60 * 24));
    }

    /**
     * Schrage's method computes seed times LCG_A modulo LCG_M without overflowing an int. A zero
     * seed becomes 1, since 0 would repeat forever. Example: seed 1 gives high 0, low 1, result
     * 16807.
     */
    private static int srand(int seed) {

        if (seed == 0) {
            seed = 1;
        }
        int high = (seed / LCG_Q);
        int low = (seed % LCG_Q);
        seed = LCG_A * low - LCG_R * high;
        return (seed >= 0) ? seed : LCG_M + seed;

    }

    static final boolean charArraysEqual(char[] a, char[] b) {
        // Two nulls, or the same array, count as equal.
        if (a == b) {
            return true;
        }
        if (a != null && b != null && a.length == b.length) {
            for (int i = a.length; --i >= 0; ) {
                if (a[i] != b[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;

    }

    public static char[] parseURL(char[] contextChars, char[] specChars) {
        if (specChars == null || specChars.length == 0) {
            return contextChars;
        }
        if (indexOf(specChars, ':', 0) != -1) {
            return specChars;
        }
        StringBuffer sbuf = new StringBuffer(contextChars.length);
        sbuf.append(contextChars);
        boolean relative = specChars[0] != '/';
        int scheme = indexOf(contextChars, ':', 0) + 1;
        /*
         * skip "//" following scheme
         */
        if (scheme > 0 && '/' == contextChars[scheme] && '/' == contextChars[scheme + 1]) {
            scheme += 2;
        }
        if (relative) {
            /*
             * truncate path component
             */
            int i = lastIndexOf(contextChars, '/');
            // A slash inside the scheme's "//" is never taken as the start of a path.
            if (i >= scheme) {
                sbuf.setLength(i);
            }
            /*
             * add '/' before appending relative path
             */
            sbuf.append('/');
        } else {
            /*
             * truncate path and further components
             */
            int i = indexOf(contextChars, '/', scheme);
            if (i != -1) {
                sbuf.setLength(i);
            }
        }
        sbuf.append(specChars);
        return stringBufferToCharArray(sbuf);
    }

    /**
     * Copies the buffer's characters into an exactly sized array.
     */
    private static char[] stringBufferToCharArray(StringBuffer sbuf) {
        int charCount = sbuf.length();
        char[] result = new char[charCount];
        sbuf.getChars(0, charCount, result, 0);
        return result;
    }

    private static int indexOf(char[] chars, char target, int startIndex) {
        int n = chars.length;
        for (int i = startIndex; i < n; ++i) {
            if (target == chars[i]) {
                return i;
            }
        }
        return -1;
    }

    private static int lastIndexOf(char[] chars, char target) {
        for (int i = chars.length; --i >= 0; ) {
            if (target == chars[i]) {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasExtension(String s, String ext) {
        return hasExtension(s, ext, '?');
    }

    /**
     * Looks for ext before the last delim, ignoring case, with a dot just before it: "pic.PNG?x=1"
     * matches "png", but plain "png" does not, since the dot would sit before the start.
     */
    public static boolean hasExtension(String s, String ext, char delim) {
        int i = s.lastIndexOf(delim);
        if (i == -1) {
            i = s.length();
        }
        int n = ext.length();
        i = i - n;
        return i > 0 && s.charAt(i - 1) == '.' && s.regionMatches(true, i, ext, 0, n);
    }

    /**
     * False if either array is null or shorter than len; otherwise compares the first len bytes.
     */
    private static boolean isEqual(byte[] data1, byte[] data2, int len) {
        boolean result = false;
        if (data1 != null && data2 != null && data1.length >= len && data2.length >= len) {
            result = true;
            for (int i = 0; i < len && result; i++) {
                if (data1[i] != data2[i]) {
                    result = false;
                }
            }
        }
        return result;

    }

    /**
     * Compares the leading bytes against a fixed signature with isEqual; data shorter than the
     * signature fails. The checks below work the same way.
     */
    public static boolean isPNG(byte[] data) {
        byte[] bytePNGSignature = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
        return isEqual(data, bytePNGSignature, bytePNGSignature.length);
    }

    public static boolean isGIF(byte[] data) {
        byte[] byteGIFSignature = new byte[]{0x47, 0x49, 0x46};
        return isEqual(data, byteGIFSignature, byteGIFSignature.length);
    }

    public static boolean isJPG(byte[] data) {
        byte[] byteJPGSignature = new byte[]{(byte) 0xFF, (byte) 0xD8};
        return isEqual(data, byteJPGSignature, byteJPGSignature.length);
    }

    public static boolean isMID(byte[] data) {
        byte[] byteMIDSignature = new byte[]{0x4D, 0x54, 0x68, 0x64, 0x00, 0x00, 0x00, 0x06};
        return isEqual(data, byteMIDSignature, byteMIDSignature.length);
    }

    public static boolean isMLD(byte[] data) {
        byte[] byteMLDSignature = new byte[]{0x6D, 0x65, 0x6C, 0x6F};
        return isEqual(data, byteMLDSignature, byteMLDSignature.length);
    }

    public static boolean isMP3(byte[] data) {
        boolean result;
        // Accepts data longer than 4 bytes whose first byte is all ones and whose second byte has
        // its top three bits set, or else data starting with a three-byte tag.
        if (data.length > 4 && (byte) 0xFF == data[0] && (byte) 0xE0 == (data[1] & (byte) 0xE0)) {
            result = true;
        } else {
            byte[] byteID3Signature = new byte[]{0x49, 0x44, 0x33};
            result = isEqual(data, byteID3Signature, byteID3Signature.length);
        }
        return result;
    }

    public static boolean isQCP(byte[] data) {
        boolean result = false;
        byte[] byteQCP03Signature = new byte[]{0x52, 0x49, 0x46, 0x46};
        if (isEqual(data, byteQCP03Signature, byteQCP03Signature.length)) {
            // Needs the four-byte prefix and four more fixed bytes at offsets 8 to 11.
            if (data.length >= 12 && data[8] == 0x51 && data[9] == 0x4C && data[10] == 0x43 && data[11] == 0x4D) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isWAV(byte[] data) {
        // Checks only the same four-byte prefix isQCP uses, so data that passes isQCP also passes
        // this test.
        byte[] byteWAVSignature = new byte[]{0x52, 0x49, 0x46, 0x46};
        return isEqual(data, byteWAVSignature, byteWAVSignature.length);
    }

    static String archivePath(String url) {
        String s;
        int i = url.indexOf(':') + 1;
        if (i == 0) {
            s = url;
        } else if (!url.startsWith("http")) {
            s = null;
        } else {
            if (url.startsWith("//", i)) {
                i += 2;
            }
            i = url.indexOf('/', i);
            if (i == -1) {
                s = null;
            } else {
                int j = url.indexOf('?', i);
                if (j == -1) {
                    j = url.length();
                }
                s = url.substring(i, j);
            }
        }
        return s;
    }

    /**
     * Returns null when the URL has no archive path or the device has no such resource; the stream
     * is closed even if reading fails.
     */
    private byte[] readFromArchive(String url) throws Exception {
        byte[] data = null;
        String path = archivePath(url);
        if (path != null) {
            InputStream in = _device.getResourceAsStream(path);
            if (in != null) {
                try {
                    data = readFromStream(in);
                } finally {
                    in.close();
                }
            }
        }
        return data;
    }

    /**
     * Reads to end of stream in 128-byte chunks; the stream is left open for the caller to close.
     */
    public static byte[] readFromStream(InputStream in) throws IOException {
        byte[] buf = new byte[128];
        ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        for (; ; ) {
            int n = in.read(buf);
            if (n == -1) {
                break;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reader thread body: takes one pair at a time and either removes a stored URL or fetches and
     * decodes it. The result is always handed to the worker as a completion task, with BROKEN_RES
     * on failure. Ends on shutdown or interrupt.
     */
    public void run() {
        try {
            for (; ; ) {
                String url;
                Object obj;
                synchronized (_readList) {
                    for (; ; ) {
                        // Checked before each wait, and readerStop notifies after shutdown, so the
                        // loop exits instead of waiting forever.
                        if (_state == STATE_SHUTDOWN) {
                            return;
                        }
                        if (!_readList.isEmpty()) {
                            break;
                        }
                        _readList.wait();
                    }
                    // Pairs were added together, so after taking the URL the request object is at
                    // index 0.
                    url = (String) _readList.elementAt(0);
                    _readList.removeElementAt(0);
                    obj = _readList.elementAt(0);
                    _readList.removeElementAt(0);
                }
                RemoteObject res = null;
                if (obj instanceof RemoteObject) {
                    res = (RemoteObject) obj;
                }
                boolean isPCLFetchOnly = false;
                boolean isLocked = false;
                try {
                    if (res != null) {
                        isPCLFetchOnly = res.getPCLFetchOnly();
                        isLocked = res.getLockInPersistentCache();
                    }
                    if (obj == READER_DISCARD) {
                        _device.spRemove(url);
                    } else {
                        queueEvent(EVENT_REQUEST_START, url.toCharArray());
                        // fetchAndHold requests are reported to their fetch listener: started
                        // here, succeeded or failed below.
                        if (isPCLFetchOnly && res != null) {
                            res.getFetchListener().callback(CALLBACK_FETCHSTARTED, res.getIntegerID());
                        }
                        releaseMemory(false);
                        Object content = null;
                        try {
                            if (res.isDecodeRequired()) {
                                content = decodeContent(url, read(url, isLocked));
                            } else {
                                content = read(url, isLocked);
                            }
                            queueEvent(EVENT_REQUEST_OK, url.toCharArray());
                            if (isPCLFetchOnly && res != null) {
                                res.getFetchListener().callback(CALLBACK_FETCHSUCCEEDED, res.getIntegerID());
                            }
                        } finally {
                            // Runs on success or failure, so listeners always get an answer;
                            // exceptions then reach the catch below.
                            queueUrlReadCompletion(res, (content != null) ? content : BROKEN_RES);
                        }
                    }
                } catch (Throwable t) {
                    // A persistent-cache put failure still reports a request-OK event, since the
                    // data was read, but the fetch listener is told the fetch failed.
                    if ("uiePCF".equals(t.getMessage())) {
                        queueEvent(EVENT_REQUEST_OK, url.toCharArray());
                        if (isPCLFetchOnly && res != null) {
                            res.getFetchListener().callback(CALLBACK_FETCHFAILED, res.getIntegerID());
                        }
                    } else {
                        queueEvent(EVENT_REQUEST_FAIL, url.toCharArray());
                        if (isPCLFetchOnly && res != null) {
                            res.getFetchListener().callback(CALLBACK_FETCHFAILED, res.getIntegerID());
                        }
                    }
                }
            }
        } catch (InterruptedException ignore) {
        }
    }


    /**
     * Only wakes the reader; it stops because _state is already SHUTDOWN when QUIT calls this.
     */
    private void readerStop() {
        synchronized (_readList) {
            _readList.notifyAll();
        }
    }

    /**
     * Tries the persistent store, then the bundled archive, then the network. Network data is
     * stored persistently unless the URL contains "_nocache"; a package is split into its items
     * and its default item returned. A locked item is locked in the store whatever its source.
     */
    private byte[] read(String url, boolean isLocked) throws Exception {
        byte[] data = _device.spGet(url);
        if (data == null) {
            data = readFromArchive(url);
        }
        if (data == null) {
            data = _device.readUrl(url);
            /*
             * A failed persistent-cache put of an item that must stay locked
             * is reported as "uiePCF".
             */
            boolean bPutSucceeded;
            if (url.indexOf("_nocache") == -1) {
                bPutSucceeded = true;
                // Package items go into the store through pkgDecompose, so the put counts as
                // successful.
                if (pkgIsPackage(data)) {
                    data = pkgDecompose(
                            url.toCharArray(),
                            new DataInputStream(new ByteArrayInputStream(data)));
                } else {
                    bPutSucceeded = _device.spPut(url, data);
                }
                if (!bPutSucceeded && isLocked) {
                    throw new Exception("uiePCF");
                }
            }
        }
        if (isLocked) {
            _device.spLock(url);
        }
        return data;
    }

    private Object decodeContent(String url, byte[] data) throws Exception {
        // Data starting with the four characters 'u','j','b','c' is bytecode and passes through;
        // anything else, including data shorter than 4 bytes, goes to the device's decoder.
        return (data.length >= 4 && data[0] == 'u' && data[1] == 'j' && data[2] == 'b' && data[3] == 'c') ?
                (data) : (_device.decodeContent(url, data));
    }

    /**
     * Big-endian base-128 number where a set top bit means another byte follows: bytes 0x81 0x05
     * give (1 << 7) | 5 = 133.
     */
    private int decodeUnsigned(DataInputStream in) throws IOException {
        int value;
        int b = in.readByte();
        value = b & 0x7F;
        while ((b & 0x80) != 0) {
            b = in.readByte();
            value = (value << 7) | (b & 0x7F);
        }
        return value;
    }

    private boolean pkgIsPackage(byte[] data) {
        // Compares the first four bytes with PKG_MAGIC in big-endian order, the same value
        // pkgDecompose reads with readInt.
        return data != null && data.length >= 4 && data[0] == (byte) 0x82 && data[1] == (byte) 0xfa && data[2] == 0x59 && data[3] == (byte) 0xb3;
    }

    /**
     * Reads the header (magic, version, default item index, item count) and the item table (name,
     * position, length), with other fields read and discarded. Each item is stored under its name
     * resolved against the package URL, unless already stored; the default item is stored under
     * the package URL itself and returned, or null if no item has the default index.
     */
    byte[] pkgDecompose(char[] thisPackageURL, DataInputStream dat) throws Exception {
        int defid;
        int nitems;
        char[][] itemNames;
        int[] itemPositions;
        int[] itemLengths;
        byte[] data;
        if (PKG_MAGIC != dat.readInt()) {
            throw new IOException();
        }
        decodeUnsigned(dat);
        int version = decodeUnsigned(dat);

        if (PKG_VERSION != version) {
            throw new IOException();
        }
        decodeUnsigned(dat);
        defid = decodeUnsigned(dat);
        dat.readUTF();
        decodeUnsigned(dat);
        nitems = decodeUnsigned(dat);
        // Each table entry takes at least one byte, so a count above the bytes left is rejected
        // before arrays are sized.
        if (nitems < 0 || nitems > dat.available()) {
            throw new IOException();
        }
        itemNames = new char[nitems][];
        itemPositions = new int[nitems];
        itemLengths = new int[nitems];
        int cContentBytes = 0;
        for (int i = 0; i < nitems; i++) {
            decodeUnsigned(dat);
            itemNames[i] = dat.readUTF().toCharArray();
            itemPositions[i] = decodeUnsigned(dat);
            itemLengths[i] = decodeUnsigned(dat);
            cContentBytes += itemLengths[i];
            decodeUnsigned(dat);
        }
        int contentSize = dat.available();
        // The mark sits at the start of the content area and item positions are relative to it;
        // ByteArrayInputStream ignores the read limit, so each reset returns there.
        dat.mark(cContentBytes);
        char[] defaultItem = null;
        byte[] defaultData = null;
        for (int i = 0; i < nitems; i++) {
            dat.reset();
            // The bounds test subtracts instead of adding, so it cannot overflow: with 100 content
            // bytes, length 30 at position 80 fails because 80 > 70.
            if (itemPositions[i] < 0 || itemLengths[i] < 0
                    || itemLengths[i] > contentSize
                    || itemPositions[i] > contentSize - itemLengths[i]) {
                throw new IOException();
            }
            if (dat.skipBytes(itemPositions[i]) != itemPositions[i]) {
                throw new IOException();
            }
            data = new byte[itemLengths[i]];
            dat.readFully(data);
            char[] url = parseURL(thisPackageURL, itemNames[i]);
            if (i != defid) {
                // An item already in the persistent store is kept as it is.
                if (_device.spGet(new String(url)) == null) {
                    _device.spPut(new String(url), data);
                }
            } else {
                defaultItem = thisPackageURL;
                defaultData = data;
            }
        }

        if (defaultData != null) {
            if (_device.spGet(new String(defaultItem)) == null) {
                _device.spPut(new String(defaultItem), defaultData);
            }
        }
        return defaultData;
    }

    private String parsePackageURL(String context, String spec) {
        if (spec == null || spec.length() == 0) {
            return context;
        }
        if (spec.indexOf(':') != -1) {
            return spec;
        }
        StringBuffer sbuf = new StringBuffer(context);
        int scheme = context.indexOf(':') + 1;
        /*
         * skip "//" following scheme
         */
        if (scheme > 0 && context.startsWith("//", scheme)) {
            scheme += 2;
        }
        int i = context.lastIndexOf('/');
        if (i >= scheme) {
            sbuf.setLength(i);
        }
        sbuf.append('/');
        /*
         * skip leading "./" and "/" in spec
         */
        for (i = 0; i < spec.length()
                && (spec.charAt(i) == '.' || spec.charAt(i) == '/'); i++) {
        }
        sbuf.append(spec.substring(i));
        return sbuf.toString();
    }


    /**
     * Persistent-cache calls; relative item URLs resolve against the root application, so _app
     * must be loaded.
     */
    public int pcacheGetAvailableSpace() {
        return _device.spGetAvailableSpace();
    }


    public boolean pcacheItemLock(String itemURL) {
        return _device.spLock(new String(parseURL(_app.getURL(), itemURL.toCharArray())));
    }


    public void pcacheItemUnlock(String itemURL) {
        _device.spUnlock(new String(parseURL(_app.getURL(), itemURL.toCharArray())));
    }

    /**
     * Replaces any open bag of the same name; a device result of null decodes to an empty bag.
     * Failures are reported and return false.
     */
    public boolean bagLoad(String name) {
        boolean result;
        try {
            _bags.put(name, bagDecode(_device.bagLoad(name)));
            result = true;
        } catch (Exception x) {
            showError("bagLoad " + name, x);
            result = false;
        }
        return result;
    }

    private Object bagGet(String name, int key) {
        Vector bag = (Vector) _bags.get(name);
        // A missing bag or out-of-range key gives null, which getters turn into their defaults.
        return bag != null && key >= 0 && key < bag.size() ? bag.elementAt(key) : null;
    }

    /**
     * Grows the bag with nulls as needed: key 5 in a bag of size 2 makes it size 6. Fails only for
     * an unopened bag or negative key.
     */
    public boolean bagSet(String name, int key, Object value) {
        boolean result;
        Vector bag = (Vector) _bags.get(name);
        if (bag == null || key < 0) {
            result = false;
        } else {
            if (key >= bag.size()) {
                bag.setSize(key + 1);
            }
            bag.setElementAt(value, key);
            result = true;
        }
        return result;
    }

    /**
     * Sets the key to null; a key past the end still returns true without growing the bag.
     */
    private boolean bagRemoveKey(String name, int key) {
        Vector bag = (Vector) _bags.get(name);
        boolean result;
        if (bag == null || key < 0) {
            result = false;
        } else {
            if (key < bag.size()) {
                bag.setElementAt(null, key);
            }
            result = true;
        }
        return result;
    }

    /**
     * Encodes the open bag and hands it to the device; returns false if the bag is not open or the
     * device fails.
     */
    public synchronized boolean bagStore(String name) {
        Vector bag = (Vector) _bags.get(name);
        if (bag != null) {
            try {
                _device.bagStore(name, bagEncode(bag));
                return true;
            } catch (Exception x) {
                showError("bagStore " + name, x);
            }
        }
        return false;
    }

    /**
     * Closes the in-memory bag first, so it is gone even if the device removal then fails.
     */
    public boolean bagRemove(String name) {
        boolean result;
        try {
            bagClose(name);
            _device.bagRemove(name);
            result = true;
        } catch (Exception x) {
            showError("bagRemove " + name, x);
            result = false;
        }
        return result;
    }

    /**
     * Discards unsaved changes; always true, even if the bag was not open.
     */
    public boolean bagClose(String name) {
        _bags.remove(name);
        return true;
    }

    /**
     * Layout: magic int, short count, then one tag per entry: 'N' null, 'F'/'T' booleans, 'I' plus
     * an int, 'S' plus a UTF string. Ints 0 to 63 are written as a single byte of their own value
     * (5 becomes 0x05, 64 becomes 'I' plus four bytes); every tag letter is at least 0x40, so the
     * two cannot be confused.
     */
    private static byte[] bagEncode(Vector bag) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeInt(BAG_MAGIC);
        int n = bag.size();
        out.writeShort(n);
        for (int key = 0; key < n; ++key) {
            Object obj = bag.elementAt(key);
            if (obj == null) {
                out.write('N');
            } else if (obj == BOOLEAN_FALSE) {
                out.write('F');
            } else if (obj == BOOLEAN_TRUE) {
                out.write('T');
            } else if (obj instanceof Integer) {
                int val = ((Integer) obj).intValue();
                if ((val & ~0x3F) == 0) {
                    out.write(val);
                } else {
                    out.write('I');
                    out.writeInt(val);
                }
            } else {
                out.write('S');
                out.writeUTF((String) obj);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Mirrors bagEncode; data with a different magic, or none, yields an empty bag. 'N' and
     * unknown tags decode as null.
     */
    private static Vector bagDecode(byte[] data) throws IOException {
        Vector bag = new Vector(1);
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() == BAG_MAGIC) {
                int n = in.readShort();
                bag.setSize(n);
                for (int key = 0; key < n; ++key) {
                    Object o = null;
                    int type = in.readUnsignedByte();
                    if ((type & ~0x3F) == 0) {
                        o = new Integer(type);
                    } else {
                        switch (type) {
                            case 'F':
                                o = BOOLEAN_FALSE;
                                break;
                            case 'I':
                                o = new Integer(in.readInt());
                                break;
                            case 'S':
                                o = in.readUTF();
                                break;
                            case 'T':
                                o = BOOLEAN_TRUE;
                                break;
                        }
                    }
                    bag.setElementAt(o, key);
                }
            }
        }
        return bag;
    }

    int getDefaultFontSize() {
        return _device.getDefaultFontSize();
    }

    /* Various methods for dalvavan:player component handling. */

    /**
     * Return the Factory instance for the component named by a request for a component of the
     * specified name.  This would normally have been registered on loading of some UJML application
     * defining a factory for the specified componentname).
     */
    private Object getComponentFactory(String componentName) {
        // Native factories are created on first request and cached, so every later lookup of that
        // name returns the same factory object.
        Object factory = mComponentFactories.get(componentName);
        if (factory == null) {
            factory = tryLoadingNativeComponentFactory(componentName);
            if (factory != null) {
                mComponentFactories.put(componentName, factory);
            }
        }
        return factory;
    }

    /**
     * This method returns an appropriate Factory instance for the specified component-name
     * when such a component is actually implemented by the player.  This is how native
     * uie:player-components (such as <code>uie_Bytes</code>) are provided.
     */
    private Object tryLoadingNativeComponentFactory(String componentName) {
        // Names must match exactly; an unknown name returns null.
        return componentName.equals("uie_Bytes") ? new uie_BytesFactory() :
                componentName.equals("uie_BytesWriter") ? new uie_BytesWriterFactory() :
                componentName.equals("uie_Recordset") ? new uie_RecordsetFactory() :
                componentName.equals("uie_HttpRequest") ? new uie_HttpRequestFactory() :
                componentName.equals("uie_TextBox") ? new uie_TextBoxFactory() :
                componentName.equals("uie_PlayerEvents") ? new uie_PlayerEventsFactory() :
                componentName.equals("uie_Image") ? new uie_ImageFactory() :
                componentName.equals("uie_Picture") ? new uie_PictureFactory() :
                componentName.equals("com_dalvavan_Properties") ? new com_dalvavan_PropertiesFactory() :
                componentName.equals("uie_DateTime2") ? new uie_DateTime2Factory() :
                componentName.equals("uie_Media") ? new uie_MediaFactory() :
                componentName.equals("uie_Alert") ? new uie_AlertFactory() :
                componentName.equals("uie_Strings") ? new uie_StringsFactory() :
                componentName.equals("XMLParser") ? new XMLParserFactory() :
                componentName.equals("XMLData") ? new XMLDataFactory() :
                componentName.equals("XMLNodeSet") ? new XMLNodeSetFactory() :
                componentName.equals("uie_XmlParser") ? new uie_XmlParserFactory() :
                componentName.equals("uie_XmlParser2") ? new uie_XmlParser2Factory() :
                componentName.equals("uie_XmlData") ? new uie_XmlDataFactory() :
                componentName.equals("uie_XmlNodeSet") ? new uie_XmlNodeSetFactory() :
                componentName.equals("uie_Hashtable") ? new uie_HashtableFactory() :
                componentName.equals("uie_Location") ? new uie_LocationFactory() :
                componentName.equals("uie_Vibrate") ? new uie_VibrateFactory() :
                componentName.equals("uie_NativeMenu") ? new uie_NativeMenuFactory() :
                componentName.equals("DataParser") ? new DataParserFactory() :
                componentName.equals("Hash") ? new HashFactory() :
                componentName.equals("List") ? new ListFactory() :
                componentName.equals("uie_WebView") ? new uie_WebViewFactory() :
                componentName.equals("uie_System") ? new uie_SystemFactory() :
                null;
    }


    /**
     * This method adds a lock on the factory of the named component.
     * Returns true if the component could be locked, false if no factory exists for this component.
     */
    boolean lockComponentFactory(char[] componentName) {
        // Each successful call adds one entry, so locks are counted per call; looking up the name
        // may load a native factory.
        Object factory = getComponentFactory(new String(componentName));
        boolean result;
        if (factory != null) {
            mFactoryLocks.addElement(factory);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Remove one lock on the named component's factory, and release the factory
     * if and only if it was the last factory lock for that component type.
     *
     * @param componentName the component name
     */
    void unlockComponentFactory(String componentName) {
        // Removes one lock; when none remain, the factory is dropped from the map, and a
        // script-defined factory application also removes itself.
        Object factory = getComponentFactory(componentName);
        if (factory != null) {
            mFactoryLocks.removeElement(factory);
            if (!mFactoryLocks.contains(factory)) {
                mComponentFactories.remove(componentName);

                if (factory instanceof Application) {
                    factory = ((Application) factory);
                    ((Application) factory).removeYourself(this, false);
                }

            }
        }
    }

    /**
     * Create and initialize the requested component instance, using
     * the appropriate Factory instance.
     */
    public Component createComponentInstance(String componentName) {
        // "uie_Display" returns the player itself, which is not added to _components; "uie_PCache"
        // builds a new instance each call. A script-defined factory yields a new Application whose
        // start-up code runs at once, nested on the current stacks; a native Factory builds the
        // instance. Unknown names give null.
        Component result = null;
        if (componentName.equals("uie_Display"))
        {
            result = this;
        } else if (componentName.equals("uie_PCache"))
        {
            result = new uie_PCache(this);
            cgc_add_component(result);
        } else {
            Object factory = getComponentFactory(componentName);
            if (factory != null) {
                if (factory instanceof Application) {
                    Application instance = new Application(this, (Application) factory);
                    evalExpression(instance, instance.getActionOffs());
                    result = instance;
                } else {
                    result = ((Factory) factory).createInstance(this);
                }
                cgc_add_component(result);
            }


        }
        return result;
    }

    /**
     * Fire the given event of a component instance.
     *
     * @param sourceInstance the component instance raising the event
     * @param ifxId          the numerical identifier of the source-interface
     * @param eventIndex     the numerical identifier of the event
     * @param nargs          the number of event arguments on the stack
     */
    void fireEvent(Application sourceInstance, int ifxId, int eventIndex, int nargs) {
        // Only component instances may raise events; anything else throws, and runTask reports it.
        if (!sourceInstance.isComponentInstance()) {
            throw new RuntimeException();
        }
        sourceInstance.fireEvent(ifxId, eventIndex, nargs, this);
    }

    /* These methods delegate to the device's text metrics. */

    public final int _getFontHeight(int size, int style, int face) {
        // Font and text metrics come straight from the device, so components measure text as the
        // device draws it.
        return _device.getFontHeight(size, style, face);
    }

    public final int _getFontBaseline(int size, int style, int face) {
        return _device.getFontBaseline(size, style, face);
    }

    public final int _getTextWidth(String text, int size, int style, int face) {
        return _device.getTextWidth(text, size, style, face);
    }

    public final int _getMultilineTextHeight(String text, int width, int size, int style, int face) {
        return _device.getMultilineTextHeight(text, width, size, style, face);
    }

    public final int _countFittingCharacters(String text, int width, int size, int style, int face) {
        return _device.countFittingCharacters(text, width, size, style, face);
    }

    /**
     * The only interface the player offers to components; getInterfaceId and call use this id.
     */
    static final int INTERFACEID_IDisplay = 0;

    public void log(String st, Throwable t) {
    }

    public int getInterfaceId(String ifxName) {
        // Any interface name other than "uie_IDisplay" reports -1, which castInterface and
        // instanceOf take as unsupported.
        return ifxName.equals("uie_IDisplay") ? 0 : -1;
    }

    /**
     * Function 0 pops a reference, then x, then y (each cut to short) and adds the component to
     * the calling base application's display list; function 1 pops a reference and removes it.
     * Other ids, or another interface, signal a script exception.
     */
    public void call(int ifxId, int functionIndex, CallContext callContext) {
        if (ifxId != INTERFACEID_IDisplay) {
            callContext.signalUJMLException();
        } else if (functionIndex == 0) {
            // addComponentToDisplayList
            InterfaceReference reference = popReference();
            short x = (short) this.popInt();
            short y = (short) this.popInt();
            PlayerComponentCallContext pccc = (PlayerComponentCallContext) callContext;
            pccc.mCallersBaseApp.addComponentToDisplayList(this, reference.getComponent(), x, y);
        } else if (1 == functionIndex) {
            // removeComponentFromDisplayList
            InterfaceReference reference = popReference();
            PlayerComponentCallContext pccc = (PlayerComponentCallContext) callContext;
            pccc.mCallersBaseApp.removeComponentFromDisplayList(this, reference.getComponent());
        } else {
            callContext.signalUJMLException();
        }
    }

    /* Support for 'collected garbage collection' */

    void cgc_process_interface(InterfaceReference ih) {
        // A reference to no component marks nothing.
        Component c = ih.getComponent();
        if (c != null) {
            cgc_process_component(c);
        }
    }

    /**
     * The mark check stops the walk at components already visited, so cycles end. An application
     * walks its own references; other components mark what they refer to.
     */
    public void cgc_process_component(Component c) {
        if (!c.isMarked()) {
            c.setMarked();
            if (c instanceof Application) {
                Application app = (Application) c;
                app.cgc_process_application(this);
            } else {
                c.markReferenced();
            }
        }
    }

    /**
     * Queued event arguments and callback targets count as live, so a component reachable only
     * from a pending task is not collected before that task runs.
     */
    private void cgc_process_queued_evaltasks() {
        EvalTask task;

        EvalTask head = _workerHead;
        synchronized (head) {
            task = head._next;

            while (task != head) {
                int taskType = task._type;

                if (EvalTask.COMPONENT_EVENT == taskType) {
                    if (task._oData3 != null) // i.e. the args-array for this task
                    {
                        Object[] args = (Object[]) task._oData3;

                        int i = args.length;

                        while (--i >= 0) {
                            if (args[i] instanceof InterfaceReference) {
                                cgc_process_interface((InterfaceReference) args[i]);
                            }
                        }
                    }
                } else if (EvalTask.COMPONENT_CALLBACK == taskType) {
                    Component callbackTarget = (Component) task._oData1;
                    cgc_process_component(callbackTarget);
                }

                task = task._next;
            }
        }
    }


    /**
     * An unmarked entry is removed (applications) or released (other components) and dropped from
     * the list; a marked one has its mark cleared for the next cycle. cgc calls this from the end
     * backward, so removals never shift entries not yet visited.
     */
    void collect(int j) {
        Component c = (Component) _components.elementAt(j);
        if (c instanceof Application) {
            Application app = (Application) c;
            if (!c.isMarked()) {
                String appName = new String(app.getName());
                removeApp(app, false);
                _components.removeElementAt(j);
            } else {
                app.clearMarked();
            }
        } else {
            if (!c.isMarked()) {
                String cName = c.toString();
                c.release();
                _components.removeElementAt(j);
            } else {
                c.clearMarked();
            }
        }
    }

    /**
     * Marks from the root application and the queued tasks, then sweeps every registered
     * component. With no root loaded nothing is marked, so all are collected. The flag is cleared
     * only when components exist, so with none it stays set and the check repeats after each task.
     */
    void cgc() {
        int n = _components.size();
        if (n > 0) {
            _cgc_scheduled = false;

            if (_app != null) {
                _app.clearMarked();

                _app.cgc_process_application(this);

                cgc_process_queued_evaltasks();
            }

            /*
             * Now step back through the list of registered components, and unregister any which are unmarked.
             */
            int j = n;

            while (--j >= 0) {
                collect(j);
            }
        }
    }

    void cgc_ifScheduled() {
        if (_cgc_scheduled) {
            cgc();
        }
    }

    void scheduleGC() {
        _cgc_scheduled = true;
    }

    void cgc_add_component(Component comp) {
        _components.addElement(comp);
    }

    /**
     * Selection coordinates for the four on-select property codes; any other code gives 0.
     */
    public int getMouseCoordinates(int request) {
        int result;
        switch (request) {
            case PROP_INT_ONSELECT_X_ABS:
                result = _onSelectX_ABS;
                break;

            case PROP_INT_ONSELECT_Y_ABS:
                result = _onSelectY_ABS;
                break;

            case PROP_INT_ONSELECT_X_REL:
                result = _onSelectX_REL;
                break;

            case PROP_INT_ONSELECT_Y_REL:
                result = _onSelectY_REL;
                break;

            default:
                result = 0;
        }
        return result;
    }

    /**
     * Created on first registration; firePlayerEvent does nothing until then.
     */
    private Vector _playerEventListeners;

    /**
     * Registration does not add a component twice, and unregistering one that is not listed does
     * nothing.
     */
    public void registerPlayerEventListener(Component comp, boolean enable) {
        if (_playerEventListeners == null) {
            _playerEventListeners = new Vector();
        }
        int i = _playerEventListeners.indexOf(comp);
        if (enable && i < 0) {
            _playerEventListeners.addElement(comp);
        } else if (!enable && i >= 0) {
            _playerEventListeners.removeElementAt(i);
        }
    }

    /**
     * Listeners are called on the caller's thread in registration order, outside the task queue.
     */
    public void firePlayerEvent(int event, Object data) {
        if (_playerEventListeners != null) {
            int n = _playerEventListeners.size();
            for (int i = 0; i < n; ++i) {
                ((Component) _playerEventListeners.elementAt(i)).onPlayerEvent(event, data);
            }
        }
    }

    /**
     * One shared cursor over a list of child elements. Each ElementIterator_* walk below saves the
     * current cursor, installs new arrays at index -1, runs the DisplayElement routine, and
     * restores the saved cursor, so a nested walk for child elements leaves the parent's position
     * as it was.
     */
    private DisplayElement[] _elementIterator_elements;
    private int _elementIterator_i, _elementIterator_length;
    private long[] _elements_types_flags_argMasks_argOffsets;
    private EventElement[] _elementIterator_eventLists;
    private int[] _elementIterator_generationGaps;

    /**
     * Cursor set-up for preparing children; the routine reads elements through the accessors
     * below.
     */
    void ElementIterator_prepareChildElements(DisplayElement[] elements, long[] elements_types_flags_argMasks_argOffsets, EventElement[] eventLists, int[] generationGaps, Application containingApp, short x, short y) {
        DisplayElement[] priorElements = _elementIterator_elements;
        long[] prior_types_flags_argMasks_argOffsets = _elements_types_flags_argMasks_argOffsets;
        EventElement[] priorEventLists = _elementIterator_eventLists;
        int[] priorGenerationGaps = _elementIterator_generationGaps;
        int priori = _elementIterator_i;
        int priorLength = _elementIterator_length;
        _elementIterator_elements = elements;
        _elements_types_flags_argMasks_argOffsets = elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = eventLists;
        _elementIterator_generationGaps = generationGaps;
        _elementIterator_i = -1;
        _elementIterator_length = _elements_types_flags_argMasks_argOffsets.length;
        DisplayElement.prepareChildElements(this, this, containingApp, x, y);
        _elementIterator_elements = priorElements;
        _elements_types_flags_argMasks_argOffsets = prior_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = priorEventLists;
        _elementIterator_generationGaps = priorGenerationGaps;
        _elementIterator_i = priori;
        _elementIterator_length = priorLength;
    }

    /**
     * Same save, install and restore sequence around showing children within the given clip
     * bounds.
     */
    void ElementIterator_showChildElements(DisplayElement[] elements, long[] elements_types_flags_argMasks_argOffsets, EventElement[] eventLists, int[] generationGaps, short instanceX, short instanceY, int cxs, int cys, int cxe, int cye) {
        DisplayElement[] priorElements = _elementIterator_elements;
        long[] prior_types_flags_argMasks_argOffsets = _elements_types_flags_argMasks_argOffsets;
        EventElement[] priorEventLists = _elementIterator_eventLists;
        int[] priorGenerationGaps = _elementIterator_generationGaps;
        int priori = _elementIterator_i;
        int priorLength = _elementIterator_length;
        _elementIterator_elements = elements;
        _elements_types_flags_argMasks_argOffsets = elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = eventLists;
        _elementIterator_generationGaps = generationGaps;
        _elementIterator_i = -1;
        _elementIterator_length = _elements_types_flags_argMasks_argOffsets.length;
        DisplayElement.showChildElements(this, this, instanceX, instanceY, cxs, cys, cxe, cye);
        _elementIterator_elements = priorElements;
        _elements_types_flags_argMasks_argOffsets = prior_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = priorEventLists;
        _elementIterator_generationGaps = priorGenerationGaps;
        _elementIterator_i = priori;
        _elementIterator_length = priorLength;
    }

    /**
     * Same sequence around painting the children with the given paint context.
     */
    void ElementIterator_displayChildElements(DisplayElement[] elements, long[] elements_types_flags_argMasks_argOffsets, EventElement[] eventLists, int[] generationGaps, PaintContext paintContext) {
        DisplayElement[] priorElements = _elementIterator_elements;
        long[] prior_types_flags_argMasks_argOffsets = _elements_types_flags_argMasks_argOffsets;
        EventElement[] priorEventLists = _elementIterator_eventLists;
        int[] priorGenerationGaps = _elementIterator_generationGaps;
        int priori = _elementIterator_i;
        int priorLength = _elementIterator_length;
        _elementIterator_elements = elements;
        _elements_types_flags_argMasks_argOffsets = elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = eventLists;
        _elementIterator_generationGaps = generationGaps;
        _elementIterator_i = -1;
        _elementIterator_length = _elements_types_flags_argMasks_argOffsets.length;
        DisplayElement.displayChildElements(this, this, paintContext);
        _elementIterator_elements = priorElements;
        _elements_types_flags_argMasks_argOffsets = prior_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = priorEventLists;
        _elementIterator_generationGaps = priorGenerationGaps;
        _elementIterator_i = priori;
        _elementIterator_length = priorLength;
    }

    /**
     * Same sequence around hiding children within the given clip bounds.
     */
    void ElementIterator_hideChildElements(DisplayElement[] elements, long[] elements_types_flags_argMasks_argOffsets, EventElement[] eventLists, int[] generationGaps, short instanceX, short instanceY, int cxs, int cys, int cxe, int cye) {
        DisplayElement[] priorElements = _elementIterator_elements;
        long[] prior_types_flags_argMasks_argOffsets = _elements_types_flags_argMasks_argOffsets;
        EventElement[] priorEventLists = _elementIterator_eventLists;
        int[] priorGenerationGaps = _elementIterator_generationGaps;
        int priori = _elementIterator_i;
        int priorLength = _elementIterator_length;
        _elementIterator_elements = elements;
        _elements_types_flags_argMasks_argOffsets = elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = eventLists;
        _elementIterator_generationGaps = generationGaps;
        _elementIterator_i = -1;
        _elementIterator_length = _elements_types_flags_argMasks_argOffsets.length;
        DisplayElement.hideChildElements(this, this, instanceX, instanceY, cxs, cys, cxe, cye);
        _elementIterator_elements = priorElements;
        _elements_types_flags_argMasks_argOffsets = prior_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = priorEventLists;
        _elementIterator_generationGaps = priorGenerationGaps;
        _elementIterator_i = priori;
        _elementIterator_length = priorLength;
    }

    /**
     * Same sequence around collecting hit candidates into the three output vectors, which stay
     * index-aligned.
     */
    void ElementIterator_getMouseHitCandidates(DisplayElement[] elements, long[] elements_types_flags_argMasks_argOffsets, EventElement[] eventLists, int[] generationGaps, Application containingApp, int[] mouseCoordinates, Vector candidates_out, Vector eventElements_out, Vector containingApps_out) {
        DisplayElement[] priorElements = _elementIterator_elements;
        long[] prior_types_flags_argMasks_argOffsets = _elements_types_flags_argMasks_argOffsets;
        EventElement[] priorEventLists = _elementIterator_eventLists;
        int[] priorGenerationGaps = _elementIterator_generationGaps;
        int priori = _elementIterator_i;
        int priorLength = _elementIterator_length;
        _elementIterator_elements = elements;
        _elements_types_flags_argMasks_argOffsets = elements_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = eventLists;
        _elementIterator_generationGaps = generationGaps;
        _elementIterator_i = -1;
        _elementIterator_length = _elements_types_flags_argMasks_argOffsets.length;
        DisplayElement.getMouseHitCandidatesFromChildElements(this, this, containingApp, mouseCoordinates, candidates_out, eventElements_out, containingApps_out);
        _elementIterator_elements = priorElements;
        _elements_types_flags_argMasks_argOffsets = prior_types_flags_argMasks_argOffsets;
        _elementIterator_eventLists = priorEventLists;
        _elementIterator_generationGaps = priorGenerationGaps;
        _elementIterator_i = priori;
        _elementIterator_length = priorLength;
    }

    boolean ElementIterator_hasMoreElements() {
        // The cursor starts at -1, so callers advance before reading the current element.
        return _elementIterator_i + 1 < _elementIterator_length;
    }

    void ElementIterator_advanceToNextElement() {
        _elementIterator_i++;
    }

    DisplayElement ElementIterator_currentElement() {
        return _elementIterator_elements[_elementIterator_i];
    }

    /**
     * Writes back into the caller's element array, so a replaced element stays in place after the
     * walk.
     */
    void ElementIterator_setElement(DisplayElement element) {
        _elementIterator_elements[_elementIterator_i] = element;
    }

    byte ElementIterator_type() {
        // Type, flags, argument mask and argument offset are all packed into one long per element,
        // and ViewState's helpers extract each part.
        return ViewState.elementTypeFromTFAMO(_elements_types_flags_argMasks_argOffsets[_elementIterator_i]);
    }

    boolean ElementIterator_currentIsFirstChild() {
        return (ElementIterator_flags() & DisplayElement._ELEMENT_FIRST_CHILD_FLAG) != 0;
    }

    byte ElementIterator_flags() {
        return ViewState.elementFlagsFromTFAMO(_elements_types_flags_argMasks_argOffsets[_elementIterator_i]);
    }

    short ElementIterator_argMask() {
        return ViewState.elementArgMaskFromTFAMO(_elements_types_flags_argMasks_argOffsets[_elementIterator_i]);
    }

    int ElementIterator_argOffset() {
        return ViewState.elementArgOffsetFromTFAMO(_elements_types_flags_argMasks_argOffsets[_elementIterator_i]);
    }

    EventElement ElementIterator_eventList() {
        return _elementIterator_eventLists[_elementIterator_i];
    }

    int ElementIterator_generationGap() {
        return _elementIterator_generationGaps[_elementIterator_i];
    }

    /**
     * Node of the worker's circular task list. _when is a millisecond offset from _workerMillis,
     * and a null _sponsor marks a cancelled task that evalLoop skips. What the data fields hold
     * depends on _type, as runTask's switch reads them.
     */
    private final static class EvalTask {
        static final int DECODE_LOAD_APP_OR_PARTITION = 0;
        static final int DELAYED_TRANSITION_SCRIPT_EXECUTION = 1;
        static final int KEY_SELECT_EVENT = 3;
        static final int EDIT_COMMIT = 4;
        static final int MOUSE_SELECT_EVENT = 5;
        static final int NON_SELECT_EVENT = 6;
        static final int RESOURCE_NOTIFICATION = 7;
        static final int URL_READ_COMPLETE = 8;
        static final int REPAINT = 9;
        static final int QUIT = 10;
        static final int COMPONENT_EVENT = 14;
        static final int COMPONENT_CALLBACK = 15;
        static final int POINTER_EVENT = 16;

        /**
         * Link to the next task in the circle; set to null when the task is taken.
         */
        EvalTask _next;
        int _when;
        final int _type;
        /**
         * Not final, because cancelTasksSponsoredBy sets it to null to cancel the task.
         */
        Object _sponsor;
        final Object _oData1;
        final Object _oData2;
        final Object _oData3;
        final int _intData1;

        EvalTask(int type, Object sponsor, Object oData1, Object oData2, Object oData3, int intData1) {
            _type = type;
            _sponsor = sponsor;
            _oData1 = oData1;
            _oData2 = oData2;
            _oData3 = oData3;
            _intData1 = intData1;
        }
    }
}
