/*
 * Factory that builds a new XMLParser per request, passing the player implementation details to
 * its constructor.
 */
package components.xmldata;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class XMLParserFactory implements Factory {
	public Component createInstance(Object uieplayerImplementationDetails)
	{
		return new XMLParser(uieplayerImplementationDetails);
	}
}
