/*
 * Exposes one callable function, index 0 on interface 0, that looks up a property in a chosen
 * namespace and falls back to a default when nothing is found. call unpacks three string arguments
 * (namespace, key, default) and hands them to getProperty. getProperty then picks a source: the
 * host application's properties through the services extra hook, Java system properties, or the
 * muglet source, which always yields nothing. The "any" namespace tries those sources in that
 * order.
 */
package components.com_dalvavan_Properties;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

public class com_dalvavan_Properties extends Component
{
	/**
	 * Id passed to Services.extra to ask the host for an application property; getJadProperty
	 * depends on it.
	 */
	private final int GET_APP_PROPERTY = 21;
	private final static int interfaceId = 0;
	private final static String interfaceName = "com_dalvavan_Properties";
	/**
	 * Answers 0 only for the exact name com_dalvavan_Properties, otherwise -1.
	 */
	public int getInterfaceId(String ifxName) {
		if(interfaceName.compareTo(ifxName) == 0){
			return interfaceId;
		}
		return -1;
	}
	
    public com_dalvavan_Properties(Object uieplayerImplementationDetails) {
        super(uieplayerImplementationDetails);
    }

    /**
     * A wrong interface id raises a UJML exception, while an unknown function index is ignored and
     * sets no return value.
     */
    public void call(int ifxId, int functionIndex, CallContext callContext) {
        if (ifxId != interfaceId) {
            callContext.signalUJMLException();
            return;
        }

        switch(functionIndex) {
        case 0:
            {
                Object[] parameters = new Object[]{ TYPE_STRING, TYPE_STRING, TYPE_STRING };
                if (callContext.getParameters(parameters)) {
                    callContext.setReturnValue(getProperty((String)parameters[0], (String)parameters[1], (String)parameters[2]));
                }
                break;
            }

        default: 
            break;
        }
    }

    /**
     * An unrecognised namespace leaves val null, so the default comes back; for example ("any", k,
     * "x") returns "x" only when all three sources miss.
     */
    protected String getProperty(String namespace, String key, String defval)
    {
        String val = null;
        if (namespace.equals("app") || namespace.equals("jad")) {
            val = getJadProperty(key);
        }
        else if (namespace.equals("env") || namespace.equals("system")) {
            val = getSystemProperty(key);
        }
        else if (namespace.equals("muglet")) {
            val = getMugletProperty(key);
        }
        else if (namespace.equals("any")) {
            val = getJadProperty(key);
            if (val == null) {
                val = getSystemProperty(key);
                if (val == null) {
                    val = getMugletProperty(key);
                }
            }
        }
        if (val == null) {
            val = defval;
        }
        return val;
    }

    /**
     * The host is expected to write the answer into params[1]; if that slot stays null, the lookup
     * counts as a miss.
     */
    protected String getJadProperty(String key) {
		Object[] params = new Object[] { key, null };		
		getServices().extra(GET_APP_PROPERTY, params);
		return (String) params[1];
    }
    
    protected String getSystemProperty(String key) {
    	return System.getProperty(key);
    }
    
    protected String getMugletProperty(String key) {
    	return null;
    }
}
