/*
 * Factory that builds a new XMLNodeSet per request, passing the player details straight to its
 * constructor.
 */
package components.xmldata;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class XMLNodeSetFactory implements Factory {
	public Component createInstance(Object uieplayerImplementationDetails)
	{
		return new XMLNodeSet(uieplayerImplementationDetails);
	}
}
