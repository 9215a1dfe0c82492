/*
 * Exposes the Android vibrator to the player as one component interface, matched by the name
 * "uie_Vibrate" and numbered 0. The constructor looks up the vibrator service once, through the
 * player app. call() then sends function 0 to start a vibration lasting an integer duration, and
 * function 1 to cancel it. A wrong interface id or an unknown function index signals an exception
 * to the caller instead.
 */
package components.uie_Vibrate;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import dalvavan.player.android.PlayerApp;

public class uie_Vibrate extends Component {

	private final static String	interfaceName = "uie_Vibrate";
	
	private final PlayerApp activity; // Implementation detail to facilitate getting references of Android Application and Activity.
    private Vibrator vibrator;

	
	final private static int CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD = 5;

	private final static int interfaceId = 0;

	private final static String LOGTAG = "uie_Vibrate";
	
	// ***** ***** 
	// Event constants
	// ***** ***** 

	final int UIE_VIBRATE_EVENT_ON_VIBRATE_END = 0;
	
	final int UIE_VIBRATE_EVENT_ON_ERROR = 1;
	
	protected void log(String logEntry) {
		Log.i(LOGTAG, logEntry);
	}
	
	public uie_Vibrate( Object uieplayerImplementationDetails ) {
		super( uieplayerImplementationDetails );
		log("uie_Vibrate()");
		// The cast only succeeds if the player app is a PlayerApp. The vibrator found here is
		// shared by every later start and stop call.
		activity =  (PlayerApp)uieInternal_getPlayer().getPlayerApp();
		vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void release() {
		log("release()");
	}
	
	@Override
	public int getInterfaceId( String ifxName ) {
		// Exact name match: "uie_Vibrate" yields 0, and any other name yields -1.
		return ( interfaceName.compareTo(ifxName) == 0 ) ? interfaceId : -1;
	}
	
	// ***** ***** 
	// Interface method defines
	// ***** ***** 

	private final static int FUNCTION_START = 0;
	private final static int FUNCTION_STOP = 1;
	
	// ***** ***** 
	// Interface method delegator
	// ***** ***** 

	@Override
	public void call( int ifxId, int functionIndex, CallContext callContext ) {
		
		log("call() " + functionIndex);
		
		if( ifxId != interfaceId ) {
			// Unknown interface.
			callContext.signalUJMLException();
			return;
		}
		
		switch( functionIndex ) {
		case FUNCTION_START:
			startVibrate(callContext);
			break;
		case FUNCTION_STOP:
			stopVibrate(callContext);
			break;
		default:
			System.out.println("uie_Vibrate - default case, fatal error! - function index is " + functionIndex);
			callContext.signalUJMLException();
			return;
		}
    }
	
	// ***** ***** 
	// Vibrator implementation.
	// ***** ***** 
	
	private void startVibrate(CallContext callContext) {
		log("startVibrate()");
		Object[] params = { TYPE_INTEGER };
		
		// getParameters fills params[0] with the integer argument; if it returns false, no
		// vibration starts.
		if( callContext.getParameters(params) ) {
			Integer duration = (Integer)params[0];
			if (vibrator != null){
				// The int duration widens to the milliseconds argument of vibrate(long).
				vibrator.vibrate(duration.intValue());
			}
		}
	}
	
	
	private void stopVibrate(CallContext callContext) {
		log("stopVibrate()");
		if (vibrator != null){
			vibrator.cancel();
		}
		
	}
	
}
