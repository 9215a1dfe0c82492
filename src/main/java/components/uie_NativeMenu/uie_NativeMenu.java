/*
 * Builds a list of native menu items from script calls and hands it to the services so that an
 * options menu can be shown. Item properties are first staged through setString and setInteger.
 * addMenuItem then copies the staged label, icon and shortcut into a new item and resets the
 * staging fields, so properties must be set before each add. Enabling the options menu sends an
 * array copy of the items, together with this component, through getServices().extra; disabling,
 * removing all items and release send null instead. A callback carrying
 * OPTIONS_MENU_SELECT_COMMAND and an item index fires the onMenu event with that index.
 */
package components.uie_NativeMenu;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import java.util.Vector;

public class uie_NativeMenu extends Component {

    /**
     * Snapshot of one menu entry; itemId equals its position in _commands at the time it was
     * added.
     */
    public class NativeMenuItem {
        private String _label = null;
        private int _itemId = 0;
        private int _iconId = 0;
        private String _shortcut = "";
        
        
        
        public String getLabel() {
            return _label;
        }

        public int getItemId() {
            return _itemId;
        }

        public int getIconId() {
            return _iconId;
        }

        public String getShortcut() {
            return _shortcut;
        }

        public NativeMenuItem(String label, int itemId, int iconId, String shortcut) {
            _label = label;
            _itemId = itemId;
            _iconId = iconId;
            _shortcut = shortcut;
        }
        
    }
    
    /**
     * Service code passed to extra for every registration and deregistration of the menu.
     */
    private static final int REGISTER_NATIVE_MENU = 41;
    
    /**
     * The position in this array is the interface id returned by getInterfaceId and switched on in
     * call.
     */
    private static final String [] InterfaceName = {
        "uie_INativeMenu"
    };
    
    /*
    * Members
    */
    
    private String _label = null;
    /**
     * Staged properties for the next addMenuItem. The constructor's initParameters replaces these
     * initial values with a null label, icon -1 and a null shortcut.
     */
    private int _iconId = 0;
    private String _shortcut = "";
    
    /**
     * Added items in order; indices into this list are the item ids returned to the script and
     * passed back on selection.
     */
    private Vector<NativeMenuItem> _commands = new Vector<NativeMenuItem>();
    
    /**
     * Callback code answered by callback; its Integer parameter is an item index.
     */
    public static final int OPTIONS_MENU_SELECT_COMMAND = 8;
    

    /*
    * Constructor
    */
    public uie_NativeMenu(Object uieplayerImplementationDetails) {
        super(uieplayerImplementationDetails);
        // Puts the staging fields into their reset state before any call arrives.
        initParameters();
    }
    

    /**
     * Event index fired when a valid item is selected.
     */
    final int EVENT_onMenu = 0;
    
    /*
    * Methods
    */    
    
    public void call(int ifxId, int functionId, CallContext callContext) {
        // Only interface 0, uie_INativeMenu, is handled; any other id signals a script exception.
        switch (ifxId) {
        case 0:
            call_uie_INativeMenu(functionId, callContext); break;
        default:
            callContext.signalUJMLException();
        }
    }
    
    private void call_uie_INativeMenu(int functionId, CallContext callContext) {
        switch (functionId) {
        case 0: // addMenuItem
            // The new item's id is the list size before adding, which is also the index returned.
            // For example, with two items already present, both the id and the result are 2.
            NativeMenuItem command = new NativeMenuItem(_label, _commands.size(), _iconId, _shortcut);
            _commands.addElement(command);
            // Staging is reset after each add, so a property left unset for the next item becomes
            // a null label, icon -1 or a null shortcut rather than the previous item's value.
            initParameters();
            int result = _commands.size() - 1;
            callContext.setReturnValue(new Integer(result));
            break;
        
        case 1: // clearMenuItem
            // Only discards the staged properties; items already added stay in the list.
            initParameters();
            break;
        
        case 2: // getInteger
            Object[] getIntegerParams = new Object[2];
            getIntegerParams[0] = Component.TYPE_INTEGER;
            getIntegerParams[1] = Component.TYPE_INTEGER;
            if(callContext.getParameters(getIntegerParams)) {
                int menuItemIndex = ((Integer)(getIntegerParams[0])).intValue();
                int propertyIndex = ((Integer)(getIntegerParams[1])).intValue();
                result = -1;
                // Out-of-range indices return -1.
                if(menuItemIndex >= 0 && menuItemIndex < _commands.size()) {
                    NativeMenuItem menuItem = _commands.elementAt(menuItemIndex);
                    // Only property 0, the icon id, is readable as an integer; any other property
                    // index leaves the result at -1.
                    switch (propertyIndex) {
                    case 0: // iconId
                        result = menuItem.getIconId();
                    }
                }
                callContext.setReturnValue(new Integer(result));
            }
            break;
        
        case 3: // setInteger
            Object[] setIntegerParams = new Object[2];
            setIntegerParams[0] = Component.TYPE_INTEGER;
            setIntegerParams[1] = Component.TYPE_INTEGER;
            if(callContext.getParameters(setIntegerParams)) {
                int propertyIndex = ((Integer)(setIntegerParams[0])).intValue();
                int value = ((Integer)(setIntegerParams[1])).intValue();
                result = 0;
                // setInteger changes the staged properties, not an added item; an unknown property
                // index is ignored but still returns 0.
                switch (propertyIndex) {
                case 0: // iconId
                    _iconId = value;
                }
                callContext.setReturnValue(new Integer(result));
            }
            break;
        
        case 4: // getString
            Object[] getStringParams = new Object[2];
            getStringParams[0] = Component.TYPE_INTEGER;
            getStringParams[1] = Component.TYPE_INTEGER;
            if(callContext.getParameters(getStringParams)) {
                int menuItemIndex = ((Integer)(getStringParams[0])).intValue();
                int propertyIndex = ((Integer)(getStringParams[1])).intValue();
                String resultString = "";
                // Out-of-range indices, and unknown properties, return "".
                if(menuItemIndex >= 0 && menuItemIndex < _commands.size()) {
                    NativeMenuItem menuItem = _commands.elementAt(menuItemIndex);
                    switch (propertyIndex) {
                    case 0: // label
                        resultString = menuItem.getLabel();
                        break;
                    case 1: // shortcut
                        resultString = menuItem.getShortcut();
                        break;
                    }
                }
                callContext.setReturnValue(resultString);
            }
            break;
        
        case 5: // setString
            Object[] setStringParams = new Object[2];
            setStringParams[0] = Component.TYPE_INTEGER;
            setStringParams[1] = Component.TYPE_STRING;
            if(callContext.getParameters(setStringParams)) {
                int propertyIndex = ((Integer)(setStringParams[0])).intValue();
                String stringValue = (String)(setStringParams[1]);
                result = 0;
                // Property 0 stages the label and property 1 the shortcut for the next add; other
                // indices change nothing and still return 0.
                switch (propertyIndex) {
                case 0: // label
                    _label = stringValue;
                    break;
                case 1: // shortcut
                    _shortcut = stringValue;
                    break;
                }
                callContext.setReturnValue(new Integer(result));
            }
            break;
        
        case 6: // remove all items
            // Clears the items and the staging and deregisters the menu; no return value is set.
            _commands.removeAllElements();
            initParameters();
            getServices().extra(REGISTER_NATIVE_MENU, null);
            break;
        
        case 7: // enableOptionsMenu
            Object[] enableParams = new Object[1];
            enableParams[0] = Component.TYPE_BOOLEAN;
            if(callContext.getParameters(enableParams)) {
                boolean value = ((Boolean)(enableParams[0])).booleanValue();
                if(value) {
                    // Registration sends the items present now; items added later reach the menu
                    // only when this is called again.
                    setOptionsMenuCommands();
                } else {
                    // Passing null deregisters the menu; both branches return 0.
                    getServices().extra(REGISTER_NATIVE_MENU, null);
                }
                callContext.setReturnValue(new Integer(0));
            }
            break;
        
        default:
            callContext.signalUJMLException();
        }
    }
    
    
    public int getInterfaceId(String ifxName) {
        int result = -1;
        // Matches exact names in turn; the index found is the interface id, or -1 if no name
        // matches.
        for(int index = 0; index < InterfaceName.length; index ++) {
            if(InterfaceName[index].compareTo(ifxName) == 0) {
                result = index;
                break;
            }
        }
        return result;
    }
    
    public int callback(int callbackCode, Object parameter) {
        int result = 0;
        switch (callbackCode) {
        case OPTIONS_MENU_SELECT_COMMAND:
            // The parameter must be an Integer. Indices outside the list fire no event, and the
            // method returns 0 for every code.
            int index = ((Integer)parameter).intValue();
            if(index >= 0 && index < _commands.size()) {
                Object[] param = new Object[1];
                param[0] = new Integer(index);
                getServices().fireEvent(0, EVENT_onMenu, param);
            }
        }
        return result;
    }
    
    public void release() {
        // Deregisters the menu on release, the same call that disabling the menu makes.
        getServices().extra(REGISTER_NATIVE_MENU, null);
    }
    
    private void setOptionsMenuCommands() {
        int n = _commands.size();
        if(n > 0) {
            // An array copy is sent, so later changes to the vector do not alter what was
            // registered, though the item objects themselves are shared. With no items nothing is
            // sent.
            NativeMenuItem[] commands = new NativeMenuItem[n];
            _commands.copyInto(commands);
            // The parameter order is this component first, then the item array.
            Object[] params = new Object[] {this, commands};
            getServices().extra(REGISTER_NATIVE_MENU, params);
        }
    }
    
    private void initParameters() {
        // Reset state for staging, which is also the state right after construction.
        _label = null;
        _iconId = -1;
        _shortcut = null;
    }

}
