/*
 * Creates a fresh uie_XmlData per request from the player implementation details; each new
 * instance starts with an empty node list at depth zero.
 */
package components.xmldata;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Factory for the uie_XmlData component.
 */
public class uie_XmlDataFactory implements Factory {

	/* (non-Javadoc)
	 * @see com.dalvavan.player.component.Factory#createInstance(java.lang.Object)
	 */
	public Component createInstance(Object uieplayerImplementationDetails) {
		return new uie_XmlData(uieplayerImplementationDetails);
	}

}
