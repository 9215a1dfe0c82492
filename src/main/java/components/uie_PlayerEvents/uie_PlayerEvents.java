/*
 * Listens for player resize and resume notices and re-fires both as event 0 of uie_PlayerEvents.
 * The constructor registers the component through extra 34 with flag true, and release unregisters
 * it with flag false. Between those two calls, callback turns each notice into the event; scripts
 * can call no functions.
 */
package components.uie_PlayerEvents;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

public class uie_PlayerEvents extends Component {
	
	private static final int interfaceId = 0;
    private static final String interfaceName = "uie_PlayerEvents";
    public static final int REGISTER_PLAYER_EVENTS_LISTENER = 34;	// extras
	public static final int PLAYER_EVENTS_CALLBACK = 6;
	public static final int PLAYER_EVENT_RESIZE = 1;
	public static final int PLAYER_EVENT_RESUME = 2;

    public uie_PlayerEvents(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
		Object[] parameters = new Object[2];
		parameters[0] = this;
		parameters[1] = new Boolean(true); 
        getServices().extra(REGISTER_PLAYER_EVENTS_LISTENER, parameters);
	}
    
	@Override
	public void release() {
		Object[] parameters = new Object[2];
		parameters[0] = this;
		parameters[1] = new Boolean(false); 
        getServices().extra(REGISTER_PLAYER_EVENTS_LISTENER, parameters);
	}

	@Override
	public int getInterfaceId(String ifxName) {
		return (interfaceName.compareTo(ifxName) == 0) ? interfaceId : -1;
	}

	@Override
	public void call(int ifxId, int functionIndex, CallContext callContext) {
		// The interface has no functions, so every call is rejected.
		callContext.signalUJMLException();
	}
	
	public int callback(int callbackCode, Object parameter) {
		log("callback() code=" + callbackCode);
		int result = -1;
		Object[] parmArray;
		int event;
		
		if (PLAYER_EVENTS_CALLBACK == callbackCode) {
			parmArray = (Object[])parameter;
			// The parameter is an Object[] whose first element is the Integer event code.
			event = ((Integer)parmArray[0])
			.intValue();
			switch(event) 
			{
			case PLAYER_EVENT_RESIZE:
			case PLAYER_EVENT_RESUME:
				// Resize and resume fire the same event with no parameters and return 0; any other
				// code or event returns -1.
				getServices().fireEvent(interfaceId, 0, null);
				result = 0;
				break;
			}
		}
		return result;
	}
	
	private void log(String logEntry) {
		System.out.println(logEntry);
	}
}
