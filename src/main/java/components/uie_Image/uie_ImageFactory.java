/*
 * Creates a new uie_Image for each request, passing the implementation details straight through.
 */
package components.uie_Image;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_ImageFactory implements Factory {

	@Override
	public Component createInstance(Object uieplayerImplementationDetails) {
		return new uie_Image(uieplayerImplementationDetails);
	}

}
