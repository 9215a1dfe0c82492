/*
 * Factory the player uses to build a new uie_TextBox for each requested instance.
 */
package components.uie_TextBox;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_TextBoxFactory implements Factory {

	@Override
	public Component createInstance(Object uieplayerImplementationDetails) {
		return new uie_TextBox(uieplayerImplementationDetails);
	}

}
