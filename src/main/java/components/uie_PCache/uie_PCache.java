/*
 * Turns calls on the uie_IPCache interface into player service extras, and fetch callbacks into
 * interface events. call reads typed arguments from the CallContext, resolves URLs against the
 * calling document, passes them to getServices().extra under a per-function code and hands the
 * result back as an Integer or Boolean. An unknown interface id or function index signals a UJML
 * exception instead.
 */
package components.uie_PCache;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

public class uie_PCache extends Component {

    /**
     * The only interface id served: getInterfaceId returns it for the exact name, and call's outer
     * switch accepts nothing else.
     */
    private static final int interfaceId = 0;
    private static final String interfaceName = "uie_IPCache";
    
	// Callback codes
	public static final int PCL_CALLBACK_FETCHSUCCEEDED = 0;
	public static final int PCL_CALLBACK_FETCHFAILED = 1;
	public static final int PCL_CALLBACK_FETCHSTARTED = 2;

    @Override
	public int getInterfaceId(String ifxName) {
		return (interfaceName.compareTo(ifxName) == 0) ? interfaceId : -1;
	}

    // Handle incoming call
	@Override
    public void call(int ifxId, int functionIndex, CallContext callContext) {
        Object[] parameters;
        Object returnVal;
        switch (ifxId) {
            case interfaceId:
                switch (functionIndex) {
	                case 0: { // grab
	                	parameters = new Object[1];
	                	parameters[0] = TYPE_STRING;
	                    // On entry each slot holds the expected type and on success the argument
	                    // itself, hence the String cast below; when this returns false no return
	                    // value is set.
	                    if (callContext.getParameters(parameters)) {
	                    	Object[] p = new Object[2];
	                    	p[0] = this;
	                    	p[1] = callContext.urlFromRelativeReference((String)parameters[0]);
	                        // The int from extra 6 goes back to the script unchanged, boxed as an
	                        // Integer.
	                        int id = getServices().extra(6, p);
	                        returnVal = new Integer(id);
	                        callContext.setReturnValue(returnVal);
	                    }
	                    break;
	                }
	                case 1: {// grabEx(url, maxCacheDuration)
	                	parameters = new Object[2];
	                	parameters[0] = TYPE_STRING;
	                	parameters[1] = TYPE_INTEGER;
	                    if (callContext.getParameters(parameters)) {
	                    	Object[] p = new Object[3];
	                    	p[0] = this;
	                    	// The player keeps no cache duration; the id -1 gives each fetch an id
	                    	// of its own, as grab does.
	                    	p[1] = callContext.urlFromRelativeReference((String)parameters[0]);
	                    	p[2] = new Integer(-1);
	                        int id = getServices().extra(7, p);
	                        returnVal = new Integer(id);
	                        callContext.setReturnValue(returnVal);
	                    }
	                    break;
	                }
	                case 3:
	                // Indices 2 and 3 share this code and differ only in p[1], which is true for 2
	                // and false for 3. The script gets true only when extra 8 returns exactly 1;
	                // 0, -1 or any other value gives false.
	                case 2: { // cache & discard: present, removeCache
	                	parameters = new Object[1];
	                	parameters[0] = TYPE_STRING;
	                    if (callContext.getParameters(parameters)) {
	                    	Object[] p = new Object[2];
	                    	p[0] = callContext.urlFromRelativeReference((String)parameters[0]);
	                    	p[1] = (functionIndex == 2 ? new Boolean(true) : new Boolean(false));
	                    	int r = getServices().extra(8, p);
		                    returnVal = new Boolean(r == 1);
		                    callContext.setReturnValue(returnVal);
	                    }
	                    break;
	                }
	                case 5:
	                case 4: // space, maxSpace 
	                {
	                	// Both indices give the same answer: extra 9 is called with no parameter
	                	// array and its int is returned as is.
	                	int space_available = getServices().extra(9, null);
	                	returnVal = new Integer(space_available);
	                	callContext.setReturnValue(returnVal);
	                	break;
	                }
	                case 6: // clearCache
	                {
	                	// not supported
	                	returnVal = new Boolean(true);
	                	callContext.setReturnValue(returnVal);
	                	break;
	                }
	                case 7: // cacheSize
	                {
	                	// not supported
	                	returnVal = new Integer(100);
	                	callContext.setReturnValue(returnVal);
	                	break;
	                }

	                default: {
                        callContext.signalUJMLException();
                        break;
                    }
                }
                break;
            default:
                callContext.signalUJMLException();
        }
    }

	public uie_PCache(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
	}

    @Override
	public int callback(int callbackCode, Object parameter) {
    	
		// The parameter is cast before the code is checked, so it must be an Integer for every
		// code, even unknown ones that fire nothing.
		Integer id = (Integer)parameter;
		Object[] p = { id };

		// Event indices do not match the callback codes
		switch(callbackCode) {
		case PCL_CALLBACK_FETCHSUCCEEDED:
			getServices().fireEvent(interfaceId, 1, p);
			break;

		case PCL_CALLBACK_FETCHFAILED:
			getServices().fireEvent(interfaceId, 2, p);
			break;

		case PCL_CALLBACK_FETCHSTARTED:
			getServices().fireEvent(interfaceId, 0, p);
			break;
			
		default:
			break;
		}
		
		return 0;
	}
}
