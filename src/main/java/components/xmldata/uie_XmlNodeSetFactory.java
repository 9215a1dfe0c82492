/*
 * Factory that the player calls to create uie_XmlNodeSet components, passing its implementation
 * details to the constructor.
 */
package components.xmldata;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_XmlNodeSetFactory implements Factory {
    public Component createInstance(Object uieplayerImplementationDetails) {
        return new uie_XmlNodeSet(uieplayerImplementationDetails);
    }
}
