/*
 * An abstract component that a host drives through numbered functions. call decodes each
 * function's typed parameters from a CallContext and runs the matching setter, getter, init or
 * update. All properties share one keyMap. init fills it from the data and style hashes, checking
 * them against the fixed keys list, and reports the first problem through the ON_INIT event.
 * Setters go through put, which removes on null and notifies the property hooks. Getters return a
 * stored value only when it has the requested type, and otherwise return the caller's default.
 */
package com.dalvavan.player.component;

import components.data.Hash;

import java.util.Hashtable;

public abstract class BaseComponent extends Component {

	/**
	 * Enumeration of the callable functions; functionIndex is the number a caller passes to call,
	 * from 0 for INIT to 9 for UPDATE.
	 */
	public static class Function {
		public static final Function INIT = new Function(0);
		public static final Function SET_STRING = new Function(1);
		public static final Function SET_INT = new Function(2);
		public static final Function SET_REF = new Function(3);
		public static final Function SET_BOOL = new Function(4);
		public static final Function GET_STRING = new Function(5);
		public static final Function GET_INT = new Function(6);
		public static final Function GET_REF = new Function(7);
		public static final Function GET_BOOL = new Function(8);
		public static final Function UPDATE = new Function(9);
		
		private int functionIndex;
		
		private Function(int functionIndex) {
			this.functionIndex = functionIndex;
		}
		
		public int functionIndex() {
			return functionIndex;
		}
		
		/**
		 * Builds a new array on each call, so callers cannot alter a shared list.
		 */
		public static Function[] values() {
			return new Function[] {
				INIT,
				SET_STRING,
				SET_INT,
				SET_REF,
				SET_BOOL,
				GET_STRING,
				GET_INT,
				GET_REF,
				GET_BOOL,
				UPDATE
			};
		}
		
		/**
		 * Linear scan over the ten values; an index outside 0 to 9 throws IllegalArgumentException
		 * instead of returning null.
		 */
		public static Function getFunction(int functionIndex) {
			Function[] values = values();
			for (int i = 0; i < values.length; ++i) {
				Function function = values[i];
				if (function.functionIndex() == functionIndex) return function;
			}
			throw new IllegalArgumentException("There is no function for index " + functionIndex);
		}
	}
	
	/**
	 * Events this component raises; eventIndex is the number passed to fireEvent.
	 */
	public static class Event {
		public static final Event ON_INIT = new Event(0);
		public static final Event ON_CHANGE = new Event(1);
		
		private int eventIndex;
		
		private Event(int eventIndex) {
			this.eventIndex = eventIndex;
		}
		
		public int eventIndex() {
			return eventIndex;
		}
		
		public static Event[] values() {
			return new Event[] {
				ON_INIT,
				ON_CHANGE
			};
		}
		
		/**
		 * Same lookup as getFunction, so an unknown index throws IllegalArgumentException.
		 */
		public static Event getEvent(int eventIndex) {
			Event[] values = values();
			for (int i = 0; i < values.length; ++i) {
				if (values[i].eventIndex() == eventIndex) return values[i];
			}
			throw new IllegalArgumentException("There is no event for index " + eventIndex);
		} 
	}
	
	private static final int INTERFACE_ID = 1;
	private static final String INTERFACE_NAME = "IComponent";
	
	public static final ComponentKey SYS_WIDTH   = new ComponentKey(Integer.class, "sys.width", false);        // not required
    public static final ComponentKey SYS_HEIGHT  = new ComponentKey(Integer.class, "sys.height", false);       // not required
    public static final ComponentKey SYS_ENABLED = new ComponentKey(Boolean.class, "sys.enabled", false);       // not required
    public static final ComponentKey SYS_SELECTABLE = new ComponentKey(Boolean.class, "sys.selectable", false); // not required
    public static final ComponentKey SYS_STYLE_BG_COLOR = new ComponentKey(String.class, "sys.style.background.color", false);          // not required
    public static final ComponentKey SYS_STYLE_BG_IMAGE = new ComponentKey(String.class, "sys.style.background.image", false);          // not required
    public static final ComponentKey SYS_STYLE_FONT_FACE = new ComponentKey(String.class, "sys.style.font.face", false);                 // not required
    public static final ComponentKey SYS_STYLE_FONT_STYLE = new ComponentKey(String.class, "sys.style.font.style", false);              // not required
    public static final ComponentKey SYS_STYLE_FONT_SIZE = new ComponentKey(String.class, "sys.style.font.size", false);         // not required
    public static final ComponentKey SYS_STYLE_BORDER_WIDTH = new ComponentKey(String.class, "sys.style.border.width", false);          // not required
    public static final ComponentKey SYS_STYLE_BORDER_STYLE = new ComponentKey(String.class, "sys.style.border.style", false);          // not required
    
    
    /**
     * Result codes placed in the first slot of a loadKeys error pair: ERROR_INVALID for duplicates
     * and type mismatches, ERROR_MISSING for absent required keys, ERROR_UNKNOWN for a key
     * declaring an unsupported type.
     */
    protected static final Integer SUCCESS = new Integer(1);
	protected static final Integer ERROR_UNKNOWN = new Integer(0);
	protected static final Integer ERROR_INVALID = new Integer(-1);
	protected static final Integer ERROR_MISSING = new Integer(-2);
	
	
    
	/**
	 * The fixed set of keys that init reads from the data and style hashes; each is built with
	 * false as its last argument.
	 */
	private ComponentKey[] keys = {
        SYS_WIDTH, SYS_HEIGHT,
        SYS_ENABLED, SYS_SELECTABLE,
        SYS_STYLE_BG_COLOR, SYS_STYLE_BG_IMAGE,
        SYS_STYLE_FONT_FACE, SYS_STYLE_FONT_STYLE,
        SYS_STYLE_FONT_SIZE, SYS_STYLE_BORDER_WIDTH,
        SYS_STYLE_BORDER_STYLE
	};
	
	/**
	 * Holds both init-loaded values and setter values under their string keys; Hashtable accepts
	 * no null values, so put removes an entry instead of storing null.
	 */
	private Hashtable keyMap;

	public BaseComponent(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
		System.out.println("BaseComponent constructor");
		keyMap = new Hashtable();
	}

	public abstract void update();

	/**
	 * Returns 1 only for exactly "IComponent" and -1 for any other name; a null name also gives
	 * -1, because equals is called on the constant.
	 */
	public int getInterfaceId(String interfaceName) {
		System.out.println("BaseComponent.getInterfaceId: " + interfaceName);
		return INTERFACE_NAME.equals(interfaceName) ? INTERFACE_ID : -1;
	}
	
	/**
	 * Each branch lists the expected parameter types, lets getParameters fill the array in place,
	 * then casts the filled slots. When getParameters returns false the branch does nothing and
	 * sets no return value. For example, functionIndex 6 selects GET_INT, reads a key and a
	 * default Integer, and returns getInt's result through setReturnValue.
	 */
	public void call(int ifxId, int functionIndex, CallContext callContext) {
		System.out.println("BaseComponent.call: functionIndex = "
				+ functionIndex);
		Function function = Function.getFunction(functionIndex);

		if (function.equals(Function.INIT)) {
			System.out.println("BaseComponent.call: init");
			Object[] parameters = { TYPE_REFERENCE, TYPE_REFERENCE,
					TYPE_REFERENCE };
			if (callContext.getParameters(parameters)) {

				InterfaceReference data = (InterfaceReference) parameters[0];
				InterfaceReference style = (InterfaceReference) parameters[1];
				InterfaceReference context = (InterfaceReference) parameters[2];
				init(data, style, context);
			}
		} else if (function.equals(Function.SET_STRING)) {
			System.out.println("BaseComponent.call: setString");
			Object[] parameters = { TYPE_STRING, TYPE_STRING };
			if (callContext.getParameters(parameters)) {

				String key = (String) parameters[0];
				String value = (String) parameters[1];
				setString(key, value);

			}
		} else if (function.equals(Function.SET_INT)) {
			System.out.println("BaseComponent.call: setInt");
			Object[] parameters = { TYPE_STRING, TYPE_INTEGER };
			if (callContext.getParameters(parameters)) {

				String key = (String) parameters[0];
				Integer value = (Integer) parameters[1];
				setInt(key, value);

			}
		} else if (function.equals(Function.SET_REF)) {
			System.out.println("BaseComponent.call: setRef");
			Object[] parameters = { TYPE_STRING, TYPE_REFERENCE };
			if (callContext.getParameters(parameters)) {

				String key = (String) parameters[0];
				InterfaceReference value = (InterfaceReference) parameters[1];
				setRef(key, value);

			}
		} else if (function.equals(Function.SET_BOOL)) {
			System.out.println("BaseComponent.call: setBool");
			Object[] parameters = { TYPE_STRING, TYPE_BOOLEAN };
			if (callContext.getParameters(parameters)) {

				String key = (String) parameters[0];
				Boolean value = (Boolean) parameters[1];
				setBool(key, value);
			}

		} else if (function.equals(Function.GET_STRING)) {
			System.out.println("BaseComponent.call: getString");
			Object[] parameters = { TYPE_STRING, TYPE_STRING };
			if (callContext.getParameters(parameters)) {

				String key = (String) parameters[0];
				String defaultString = (String) parameters[1];
				String value = getString(key, defaultString);
				callContext.setReturnValue(value);

			}
		} else if (function.equals(Function.GET_INT)) {
			System.out.println("BaseComponent.call: getInt");
			Object[] parameters = { TYPE_STRING, TYPE_INTEGER };
			if (callContext.getParameters(parameters)) {

				String key = (String) parameters[0];
				Integer defaultInteger = (Integer) parameters[1];
				Integer value = getInt(key, defaultInteger);
				callContext.setReturnValue(value);

			}

		} else if (function.equals(Function.GET_REF)) {
			System.out.println("BaseComponent.call: getRef");
			Object[] parameters = { TYPE_STRING, TYPE_REFERENCE };
			if (callContext.getParameters(parameters)) {

				String key = (String) parameters[0];
				InterfaceReference defaultReference = (InterfaceReference) parameters[1];
				InterfaceReference value = getRef(key, defaultReference);
				callContext.setReturnValue(value);
			}

		} else if (function.equals(Function.GET_BOOL)) {
			System.out.println("BaseComponent.call: getBool");
			Object[] parameters = { TYPE_STRING, TYPE_BOOLEAN };
			if (callContext.getParameters(parameters)) {

				String key = (String) parameters[0];
				Boolean defaultBoolean = (Boolean) parameters[1];
				Boolean value = getBool(key, defaultBoolean);
				callContext.setReturnValue(value);
			}

		} else if (function.equals(Function.UPDATE)) {
			System.out.println("BaseComponent.call: update");
			// Delegates to the subclass; UPDATE reads no parameters.
			update();
		} else {
			callContext.signalUJMLException();
		}
		System.out.println("BaseComponent.call: out ");
	}
	

	
	/**
	 * Raises ON_INIT (event index 0) for interface 1 with the code and message as its two
	 * arguments.
	 */
	public void onInit(Integer code, String description) {
		getServices().fireEvent(INTERFACE_ID, Event.ON_INIT.eventIndex(), new Object[] { code, description });
	}
	
	/**
	 * Raises ON_CHANGE (event index 1) with the property name and its new value.
	 */
	public void onChange(String name, String value)  {
		getServices().fireEvent(INTERFACE_ID, Event.ON_CHANGE.eventIndex(), new Object[] {name, value});
	} 

	/**
	 * Both hashes are loaded into the same map, so style values overwrite data values for the same
	 * key, and a key that both supply is reported as a duplicate during the style pass. Only the
	 * first error is reported, with data taking priority. onInit fires only on error, never on
	 * success.
	 */
	public void init(InterfaceReference data, InterfaceReference style,
			InterfaceReference context) {

		// Both hashes are loaded before either result is checked, so style values reach keyMap
		// even when the data hash has an error.
		Object[] dataError = loadKeys(keys, (Hash) data.getComponent());
		Object[] styleError = loadKeys(keys, (Hash) style.getComponent());

		if( dataError != null ) {
			onInit( (Integer)dataError[0], (String)dataError[1] );
        } else if( styleError != null) {
        	onInit( (Integer)styleError[0], (String)styleError[1] );
        }

	}
	
	/**
	 * Returns null when every key passes, or else a two-element array of an Integer code and a
	 * message. Values are stored even when their type is wrong. For example, if the hash holds
	 * sys.width as a string (type 0), the string goes into keyMap and the error becomes
	 * ERROR_INVALID "Expected 'sys.width' to be of type integer". Later getInt("sys.width", d)
	 * then returns d, because the stored value is not an Integer.
	 */
	public Object[] loadKeys(ComponentKey[] cKeys, Hash hashValues ) {
	 Object[] error = null;

	 // Only the keys in cKeys are examined; other entries in the hash are ignored.
	 for(int i=0;i< cKeys.length;i++) {
	        String key = cKeys[i].getKey();
    
	        // A key of this hash that is already loaded is a duplicate. It replaces any earlier
	        // error, unlike the other checks, which keep the first error only.
	        if( hashValues.containsKey(key) && keyMap.containsKey(key))  {
	            error = new Object[] { ERROR_INVALID, "Duplicate key found: " + key };
	        }

	        // Entries are written straight into keyMap, not through put, so the property hooks do
	        // not fire while loading.
	        if (hashValues.containsKey(key)) {
            
	             // value types: 0 string, 1 integer, 2 boolean, 3 reference
	             int valueType = hashValues.getType(key);
                if (valueType == 2) {
                    keyMap.put(key, hashValues.getBoolean(key));
                } else if (valueType == 1) {
                    keyMap.put(key, hashValues.getInteger(key));
                } else if (valueType == 3) {
                    keyMap.put(key, hashValues.getReference(key));
                } else if (valueType == 0) {
                    keyMap.put(key, hashValues.getString(key));
                } else {
                    // An unsupported type stores nothing for the key; the expected-type check that
                    // follows also fails, but the first error is kept.
                    if (error == null) {
                    	error = new Object[] { ERROR_INVALID, "Detected a type of data for key '" + key + "' that is not supported" };
                    }
                }
                
                
             // if a value was loaded, make sure it is the expected type
                Class expectedType = cKeys[i].getType();
                if (expectedType.equals(Boolean.class)) {
                    if (valueType != 2) {
                        if (error == null) {
                            error = new Object[] { ERROR_INVALID, "Expected '" + key + "' to be of type boolean" };
                        }
                    }
                } else if (expectedType.equals(Integer.class)) {
                    if (valueType != 1) {
                        if (error == null) {
                            error = new Object[] { ERROR_INVALID, "Expected '" + key + "' to be of type integer" };
                        }
                    }
                } else if (expectedType.equals(InterfaceReference.class)) {
                    if (valueType != 3) {
                        if (error == null) {
                            error = new Object[] { ERROR_INVALID, "Expected '" + key + "' to be of type reference" };
                        }
                    }
                } else if (expectedType.equals(String.class)) {
                    if (valueType != 0) {
                        if (error == null) {
                            error = new Object[] { ERROR_INVALID, "Expected '" + key + "' to be of type string" };
                        }
                    }
                } else {
                    // Reached when a key declares a class other than Boolean, Integer,
                    // InterfaceReference or String.
                    if (error == null) {
                        error = new Object[] { ERROR_UNKNOWN, "The expected type for key '" + key + "'is not a supported type" };
                    }
                }
            }

	         else if (cKeys[i].isRequired()) {
	            if (error == null) {
	                error = new Object[] { ERROR_MISSING, "Expected value for key '" + key + "'" };
	            }
	        }

	    }

	    return error;
	}
	
	/**
	 * Hooks that do nothing here; subclasses override them to react to setter calls, which go
	 * through put.
	 */
	protected void propertyAdded(String key, Object value) {
		
	}
	
	protected void propertyChanged(String key, Object oldValue, Object newValue) {
		
	}
	
	protected void propertyRemoved(String key, Object oldValue) {
		
	}
	
	/**
	 * Reads the old value before changing the map so the hooks receive it. For example, setting
	 * "sys.style.font.size" to "12" when it is absent calls propertyAdded; setting it to "14"
	 * calls propertyChanged("12", "14"); setting it to null removes it and calls propertyRemoved
	 * with "14". A null for an absent key still calls propertyRemoved, with a null old value.
	 */
	private void put(String key, Object value) {
		Object oldValue = get(key);
		if (value == null) {
			keyMap.remove(key);
		} else {
			keyMap.put(key, value);
		}
		if (value == null) {
			propertyRemoved(key, oldValue);
		} else {
			if (oldValue == null) {
				propertyAdded(key, value);
			} else {
				propertyChanged(key, oldValue, value);
			}
		}
	}
	
	private Object get(String key) {
		return keyMap.get(key);
	}
	
	/**
	 * Setters accept any key, not only those in keys, and do not check the existing type, so
	 * setString can replace an Integer that init loaded.
	 */
	public void setString(String key, String value) {
		put(key, value);
	}
	
	public void setInt(String key, Integer value) {
		put(key, value);
	}
	
	public void setRef(String key, InterfaceReference value) {
		put(key, value);
	}
	
	public void setBool(String key, Boolean value) {
		put(key, value);
	}
	
	/**
	 * Returns the default when the key is absent or holds a value of another type. For example, if
	 * "sys.width" holds Integer 100, getString("sys.width", "x") returns "x".
	 */
	public String getString(String key, String defaultString) {
    	String value = defaultString;
    	if (containsKey(key)) {
    		Object storedValue = get(key);
    		if (String.class.isInstance(storedValue)) {
    			value = (String) storedValue;
    		}
    	}
    	return value;
    }
    
    /**
     * Same lookup as getString, but only an Integer value replaces the default.
     */
    public Integer getInt(String key, Integer defaultInteger) {
    	Integer value = defaultInteger;
    	if (containsKey(key)) {
    		Object storedValue = get(key);
    		if (Integer.class.isInstance(storedValue)) {
    			value = (Integer) storedValue;
    		}
    	}
    	return value;
    }
    
    /**
     * Same lookup, but only an InterfaceReference value replaces the default.
     */
    public InterfaceReference getRef(String key, InterfaceReference defaultReference) {
		InterfaceReference value = defaultReference;
    	if (containsKey(key)) {
    		Object storedValue = get(key);
    		if (InterfaceReference.class.isInstance(storedValue)) {
    			value = (InterfaceReference) storedValue;
    		}
    	}
    	return value;
    }
    
	/**
	 * Same lookup, but only a Boolean value replaces the default.
	 */
	public Boolean getBool(String key, Boolean defaultBoolean) {
		Boolean value = defaultBoolean;
	    if (containsKey(key)) {
	    	Object storedValue = get(key);
	    	if (Boolean.class.isInstance(storedValue)) {
	    		value = (Boolean) storedValue;
	    	}
	    }
	    return value;
	}
	
	/**
	 * True for keys loaded by init as well as keys added through setters.
	 */
	public boolean containsKey(String key) {
		return keyMap.containsKey(key);
	}

}
