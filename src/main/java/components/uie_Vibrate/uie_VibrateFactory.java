/*
 * Builds a new uie_Vibrate component on every createInstance call, passing the player's details to
 * its constructor.
 */
package components.uie_Vibrate;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_VibrateFactory implements Factory {

	
	public Component createInstance( Object uieplayerImplementationDetails ) {
		return new uie_Vibrate(uieplayerImplementationDetails);
	}
}
