/*
 * Creates a new uie_Strings component on every createInstance call, passing the player details
 * straight through.
 */
package components.uie_Strings;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_StringsFactory implements Factory {

	public Component createInstance(Object uieplayerImplementationDetails) {
		return new uie_Strings(uieplayerImplementationDetails);
	}
}
