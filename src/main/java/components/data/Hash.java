/*
 * Stores string-keyed values in a Hashtable and exposes them through six interfaces numbered by
 * getInterfaceId. Interface 0 (Data) offers generic get, conversion, query, clone and text
 * round-trip; 1 (Hash) is untyped; 2 to 5 are string, integer, boolean and component views whose
 * get and put follow that type. call routes first on ifxId and then on functionIndex, so one index
 * can mean different operations on different interfaces. The table is created by put or replaced
 * by fromString, and readers treat a null table as empty. Stored InterfaceReferences are
 * reference-counted: put adds a count, and remove, clear, overwriting and release give it back.
 */
package components.data;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Hash extends Component
{
    /**
     * Indexes for interfaces 1 to 5. Indexes 0 to 6 mean the same on all of them; above that the
     * untyped Hash and the typed views split, which is why put and getInt share 7, typed_query and
     * getBool share 8, and typed_clone and getComp share 9.
     */
    protected static final int HASH_keys = 0x00;
    protected static final int HASH_size = 0x01;
    protected static final int HASH_has = 0x02;
    protected static final int HASH_remove = 0x03;
    protected static final int HASH_typeOf = 0x04;

    protected static final int HASH_get = 0x05;
    protected static final int HASH_clear = 0x06;
    protected static final int HASH_put = 0x07;
    protected static final int HASH_getInt = 0x07;

    protected static final int HASH_getBool = 0x08;
    protected static final int HASH_getComp = 0x09;
    protected static final int HASH_typed_query = 0x08;
    private static final int HASH_typed_clone = 0x09;

    protected static final int HASH_query = 0x0A;
    private static final int HASH_clone = 0x0B;
    
    /**
     * Null until the first put or fromString; readers check for null instead of creating it.
     */
    protected Hashtable hash;

    public Hash(Object uieplayerImplementationDetails) {
        super(uieplayerImplementationDetails);
    }

    public void call(int ifxId, int functionIndex, CallContext callContext) {
        // Interface 0 carries the generic Data operations numbered by DataConstants.
        if (ifxId == 0) {
            switch (functionIndex) {
            case DataConstants.FUNC_getType: 
                callContext.setReturnValue(new Integer(4)); 
                break;
            case DataConstants.FUNC_toString: 
                callContext.setReturnValue(toString()); 
                break;
            case DataConstants.FUNC_fromString: 
                {
                    Object[] parameters = new Object[]{ TYPE_STRING };
                    if (callContext.getParameters(parameters)) {
                        // The table is replaced outright, not merged with the existing entries.
                        hash = DataHelper.hashFromString((String) parameters[0]);
                    }
                    break;
                }

            case DataConstants.FUNC_query: {
                Object[] parameters = new Object[]{ TYPE_STRING };
                if (callContext.getParameters(parameters)) {
                    callContext.setReturnValue(XPathHelper.query(this, (String)parameters[0], getServices()));
                }
                break;
            }
            
            case DataConstants.FUNC_clone: {
            	// The copy is made by writing this hash to text and parsing it back, so only what
            	// toString writes survives; referenced components other than List and Hash come
            	// back as quoted strings.
            	String clonedData = toString();
            	InterfaceReference iref = DataHelper.referenceFromString(clonedData, getServices());
            	callContext.setReturnValue(iref);

            	break;
            }
            default:
                {
                    Object[] parameters = new Object[]{ TYPE_STRING };	// get, getInt, getBoolean, getComponent, typeOf
                    if (callContext.getParameters(parameters)) {
                        // The argument goes through DataHelper.resolve against this hash instead
                        // of a plain key lookup, and the result is then converted to the type the
                        // function asks for.
                        Object o = DataHelper.resolve(this, (String)parameters[0]);

                        switch (functionIndex)
                        {
                        case DataConstants.FUNC_getInt: 
                            callContext.setReturnValue(DataHelper.getObjectAsInteger(o)); 
                            break;
                        case DataConstants.FUNC_getBoolean: 
                            callContext.setReturnValue(DataHelper.getObjectAsBoolean(o));
                            break;
                        case DataConstants.FUNC_getComponent: 
                            callContext.setReturnValue(DataHelper.getObjectAsReference(o, getServices())); 
                            break;
                        case DataConstants.FUNC_typeOf: 
                            callContext.setReturnValue(DataHelper.getType(o)); 
                            break;
                        case DataConstants.FUNC_get: 
                            callContext.setReturnValue(DataHelper.getObjectAsString(o)); 
                            break;
                        }
                    }
                    break;
                }
            }
        } 
        else if (ifxId > 0) {
            // Indexes 0 to 6 are handled the same on interfaces 1 to 5; every other index falls to
            // the default branch.
            switch (functionIndex)
            {
            case HASH_keys: 
                // The new List gets the keys in Hashtable enumeration order; when there is no
                // table yet, the List's vector is left as createInstance made it.
                List list = (List)getServices().createInstance("List");
                if (hash != null) {
                    list.vector = new Vector();
                    Enumeration e = hash.keys();
                    while (e.hasMoreElements()) {
                        list.vector.addElement(e.nextElement());
                    }
                }
                // The List is handed back on its interface 0.
                callContext.setReturnValue(new InterfaceReference(list, 0));
                break;
            case HASH_size: 
                if (hash == null) {
                    callContext.setReturnValue(new Integer(0));
                } 
                else { 
                    callContext.setReturnValue(new Integer(hash.size()));
                }
                break;
            // Returns false both when there is no table and when the argument cannot be read.
            case HASH_has: 
                {
                    Object[] parameters = new Object[]{ TYPE_STRING };
                    if (callContext.getParameters(parameters)) {
                        if (hash == null) {
                            callContext.setReturnValue(Boolean.FALSE); 
                        }
                        else {
                            callContext.setReturnValue(new Boolean(hash.containsKey(parameters[0])));
                        }
                    }
                    else {
                        callContext.setReturnValue(Boolean.FALSE);  
                    }
                    break;
                }

            case HASH_remove: 
                {
                    Object[] parameters = new Object[]{ TYPE_STRING };
                    if (callContext.getParameters(parameters)) {
                        Object o = null;
                        if (hash != null) {
                            // Removing a stored reference releases its component; the result is
                            // true only when a non-null value was removed, so a missing key gives
                            // false.
                            o = hash.remove(parameters[0]);
                            if (o instanceof InterfaceReference) {
                                getServices().releaseInstance(((InterfaceReference)o).getComponent());
                            }
                        }
                        callContext.setReturnValue(new Boolean(o != null));
                    }
                    break;
                }

            case HASH_typeOf: 
                {
                    Object[] parameters = new Object[]{ TYPE_STRING };
                    if (callContext.getParameters(parameters)) {
                        // A missing table returns -1 directly, without going through
                        // DataHelper.getType.
                        if (hash == null) {
                            callContext.setReturnValue(new Integer(-1)); 
                        }
                        else { 
                            callContext.setReturnValue(DataHelper.getType(hash.get(parameters[0])));
                        }
                    }
                    break;
                }

            case HASH_get: 
                {
                    Object[] parameters = new Object[]{ TYPE_STRING };
                    if (callContext.getParameters(parameters)) {
                        // The result type follows the interface: 3 integer, 4 boolean, 5
                        // component; both 1 and 2 get a string.
                        switch (ifxId)
                        {
                        case 3: 
                            callContext.setReturnValue(getInteger((String)parameters[0])); 
                            break;
                        case 5: 
                            callContext.setReturnValue(getReference((String)parameters[0])); 
                            break;
                        case 4: 
                            callContext.setReturnValue(getBoolean((String)parameters[0])); 
                            break;
                        default: 
                            callContext.setReturnValue(getString((String)parameters[0]));
                        }
                    }
                    break;
                }

            // Releases every referenced component before emptying the table, which returns the
            // counts that put added; an absent table stays null.
            case HASH_clear: 
                if (hash != null) {
                    Enumeration e = hash.elements();
                    while (e.hasMoreElements()) {
                        Object o = e.nextElement();
                        if (o instanceof InterfaceReference) {
                            getServices().releaseInstance(((InterfaceReference)o).getComponent());
                        }
                    }
                    hash.clear();
                }
                break;

            default: 
                
                // On the untyped Hash, 11 is clone, 7 to 10 take a key and read a typed value or
                // run a query, and any other index raises a UJML exception.
                if(ifxId == 1){
                	switch (functionIndex) {
	                    case HASH_clone: {
	                    	String clonedData = toString();
	                    	InterfaceReference iref = DataHelper.referenceFromString(clonedData, getServices()); 
	                    	callContext.setReturnValue(iref);

	                    	break;
	                    }
                    	default: {
		                    Object[] parameters = new Object[]{ TYPE_STRING };
		                    if (callContext.getParameters(parameters)) {
		                        switch (functionIndex)
		                        {
		                        case HASH_getInt: 
		                            callContext.setReturnValue(getInteger((String)parameters[0])); 
		                            break;
		                        case HASH_getBool: 
		                            callContext.setReturnValue(getBoolean((String)parameters[0])); 
		                            break;
		                        case HASH_getComp: 
		                            callContext.setReturnValue(getReference((String)parameters[0])); 
		                            break;
		                        case HASH_query: 
		                            callContext.setReturnValue(XPathHelper.query(this, (String)parameters[0], getServices())); 
		                            break;
		                        default: 
		                            callContext.signalUJMLException();
		                        }
		                    }
		                    break;
                		}
                	}
                }
                else if (functionIndex == HASH_typed_query) {
                    // On the typed views, 8 is query, 9 is clone and anything above 9 is an error,
                    // which leaves 7 as put.
                    Object[] parameters = new Object[]{ TYPE_STRING };
                    if (callContext.getParameters(parameters)) {
                        callContext.setReturnValue(XPathHelper.query(this, (String)parameters[0], getServices()));
                    }
                    break;
                }
                else if (functionIndex == HASH_typed_clone) {
                	// Same text round-trip clone as on interface 0.
                	String clonedData = toString();
                	InterfaceReference iref = DataHelper.referenceFromString(clonedData, getServices());
                	callContext.setReturnValue(iref);
                	break;
                }
                else if (functionIndex > HASH_typed_clone) {
                    callContext.signalUJMLException();
                }
                else {
                    // The value's expected type follows the interface: StringHash keeps a string,
                    // and 3, 4 and 5 expect an integer, a boolean or a reference; for example,
                    // IntegerHash put("n", 5) stores an Integer under "n".
                    Object[] parameters = new Object[]{ TYPE_STRING, TYPE_STRING };
                    switch (ifxId)
                    {
                    case 3: 
                        parameters[1] = TYPE_INTEGER; 
                    	break;
                    case 5: 
                        parameters[1] = TYPE_REFERENCE; 
                    	break;
                    case 4: 
                        parameters[1] = TYPE_BOOLEAN; 
                    	break;
                    }
                    if (callContext.getParameters(parameters)) {
                        String key = (String)parameters[0];
                        Object obj = parameters[1];
                        put(key, obj);
                    }
                }
                break;
            }
        }
    }

    /**
     * call depends on this numbering; changing an id remaps every function reached through that
     * interface.
     */
    public int getInterfaceId(String name)
    {
        if ("Data".equals(name))
			return 0;
		if ("Hash".equals(name))
			return 1;
		if ("StringHash".equals(name))
			return 2;
		if ("IntegerHash".equals(name))
			return 3;
		if ("BooleanHash".equals(name))
			return 4;
		if ("ComponentHash".equals(name))
			return 5;
		else return -1;
    }

    /**
     * Writes JSON-like text. Keys and string values are quoted by DataHelper; integers, booleans,
     * lists, hashes and DataStub text go in unquoted; any other object is quoted through its
     * toString. A missing or empty table gives {}, and key order follows Hashtable enumeration, so
     * it is not fixed.
     */
    public String toString()
    {
        if ((hash == null) || (hash.size() == 0)) {
            return "{}";
        }
        StringBuffer output = new StringBuffer();
        output.append('{');

        // Keys are copied out first and then read back one by one; the array is sized from
        // hash.size(), so the counts match.
        String[] keys = new String[hash.size()];
        int cnt = 0;
        Enumeration e = hash.keys();
        while (e.hasMoreElements()) {
            keys[cnt++] = e.nextElement().toString();
        }

        for (int i = 0; i < keys.length; ++i) {
            if (i != 0) {
                output.append(',');
            }

            String key = keys[i];
            output.append(DataHelper.quote(key));
            output.append(':');

            Object o = hash.get(key);
            if (o == null) {
                output.append("null"); 
            }
            else if (o instanceof String) {
                output.append(DataHelper.quote((String)o));
            }
            else if (o instanceof DataStub) {
                output.append(((DataStub)o).contents);
            }
            else if (o instanceof Integer) {
                output.append(o);
            }
            else if (o instanceof Boolean) {
                output.append(o.toString());
            }
            else if (o instanceof List) {
                output.append(o.toString());
            }
            else if (o instanceof Hash) {
                output.append(o.toString());
            }
            else if (o instanceof InterfaceReference &&
                    ((((InterfaceReference)o).getComponent() instanceof List) ||
                    (((InterfaceReference)o).getComponent() instanceof Hash))) {
                output.append(((InterfaceReference)o).getComponent().toString());
            }
            else {
                output.append(DataHelper.quote(o.toString()));
            }
        }
        output.append('}');
        return output.toString();
    }

    /**
     * Gives back the count held for each stored component; the entries themselves are not removed
     * here.
     */
    public void release()
    {
        super.release();
        if (hash != null) {
            Enumeration e = hash.keys();
            while (e.hasMoreElements()) {
                Object o = hash.get(e.nextElement());
                if (o instanceof InterfaceReference) {
                    getServices().releaseInstance(((InterfaceReference)o).getComponent());
                }
            }
        }
    }

    /**
     * The typed readers treat a missing table like a missing key and leave the conversion,
     * including of null, to DataHelper.
     */
    public Integer getInteger(String key)
    {
        Object obj = null;
        if (hash != null) {
            obj = hash.get(key);
        }
        return DataHelper.getObjectAsInteger(obj);
    }
    
    public String getString(String key)
    {
        Object obj = null;
        if (hash != null) {
            obj = hash.get(key);
        }
        return DataHelper.getObjectAsString(obj);
    }
    
    public Boolean getBoolean(String key)
    {
        Object obj = null;
        if (hash != null) {
            obj = hash.get(key);
        }
        return DataHelper.getObjectAsBoolean(obj);
    }
    
    /**
     * A DataStub value is turned into a component on first access and stored back under its key,
     * with one count added for the stored copy, so later reads find the reference and release or
     * clear can return that count.
     */
    public InterfaceReference getReference(String key)
    {
        Object obj = null;
        if (hash != null) {
            obj = hash.get(key);
        }
        boolean replace = (obj instanceof DataStub);
        Object reference = DataHelper.getObjectAsReference(obj, getServices());
        if (replace) {
            hash.put(key, reference);
            if (reference instanceof InterfaceReference) {
                getServices().addRefInstance(((InterfaceReference)reference).getComponent());
            }
        }
        return (InterfaceReference)reference;
    }
    
    /**
     * The new value gets its reference before the old one is released, so putting the same
     * component again under the same key never drops its last reference.
     */
    public void put(String key, Object obj) {
    	if (hash == null) {
            hash = new Hashtable();
        }
        if (obj instanceof InterfaceReference) {
            getServices().addRefInstance(((InterfaceReference)obj).getComponent());
        }
        if (hash.containsKey(key)) {
            Object o = hash.get(key);
            if (o instanceof InterfaceReference) {
                getServices().releaseInstance(((InterfaceReference)o).getComponent());
            }
        }
        hash.put(key, obj);
    }
    

    /**
     * Same lookup as the typed readers; the type code comes from DataHelper.getType.
     */
    public int getType(String key)
    {
        Object obj = null;
        if (hash != null) {
            obj = hash.get(key);
        }
        return DataHelper.getType(obj);
    }
    
    /**
     * False both when there is no table and when the key is absent.
     */
    public boolean containsKey(String key){
    	return hash != null && hash.containsKey(key);
    }
}
