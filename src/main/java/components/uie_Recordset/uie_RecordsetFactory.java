/*
 * Creates a fresh uie_Recordset on every createInstance call, handing the player's implementation
 * details straight to its constructor.
 */
package components.uie_Recordset;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_RecordsetFactory implements Factory
{

	@Override
	public Component createInstance(Object uieplayerImplementationDetails) 
	{
		return new uie_Recordset(uieplayerImplementationDetails);
	}

}
