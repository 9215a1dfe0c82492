/*
 * Creates a new uie_Hashtable on each createInstance call, passing the player's implementation
 * details to its constructor.
 */
package components.uie_Hashtable;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_HashtableFactory implements Factory {
	public Component createInstance(Object uieplayerImplementationDetails) {
		return new uie_Hashtable(uieplayerImplementationDetails);
	}
}
