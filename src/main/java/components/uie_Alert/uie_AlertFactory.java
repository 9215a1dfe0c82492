/*
 * Implements the player's Factory by building a uie_Alert from the details object it is given.
 */
package components.uie_Alert;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_AlertFactory implements Factory
{
	public uie_AlertFactory()
	{

	}
	public Component createInstance(Object o)
	{
		return new uie_Alert(o);
	}
}
