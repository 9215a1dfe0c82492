/*
 * Creates a new uie_Location for each request, passing the implementation details straight
 * through.
 */
package components.uie_Location;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_LocationFactory implements Factory {

	@Override
	public Component createInstance(Object uieplayerImplementationDetails) {
		return new uie_Location(uieplayerImplementationDetails);
	}

}
