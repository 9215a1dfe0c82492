/*
 * Factory that the player calls to create uie_XmlParser2 components, passing its implementation
 * details to the constructor.
 */
package components.xmldata;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_XmlParser2Factory implements Factory {
    public Component createInstance(Object uieplayerImplementationDetails) {
        return new uie_XmlParser2(uieplayerImplementationDetails);
    }
}
