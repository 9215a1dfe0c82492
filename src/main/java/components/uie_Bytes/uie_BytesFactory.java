/*
 * Implements the player's Factory by building a uie_Bytes from the details object it is given.
 */
package components.uie_Bytes;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_BytesFactory
	implements Factory
{
	public Component createInstance(Object o) {
		return new uie_Bytes( o );
	}
}
