/*
 * Creates a new uie_Media for each request, passing the implementation details straight through.
 */
package components.uie_Media;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_MediaFactory implements Factory {

	@Override
	public Component createInstance(Object uieplayerImplementationDetails) {
		return new uie_Media(uieplayerImplementationDetails);
	}

}
