package components.xmldata;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * The <it>XMLDataFactory</it> interface is used to create our
 * instances of <code>XMLData</code> objects.
 * 
 * @see XMLData
 */
public class XMLDataFactory implements Factory {
	
	/**
	 * {@inheritDoc}
	 */
	public Component createInstance(Object uieplayerImplementationDetails) {
		// Each call builds a new, empty XMLData that is bound to the given player details.
		return new XMLData(uieplayerImplementationDetails);
	}

}
