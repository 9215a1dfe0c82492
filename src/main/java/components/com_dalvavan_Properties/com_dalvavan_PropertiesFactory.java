/*
 * Factory the player uses to build a com_dalvavan_Properties, passing the opaque implementation
 * details straight to its constructor.
 */
package components.com_dalvavan_Properties;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class com_dalvavan_PropertiesFactory implements Factory {
    public Component createInstance(Object uieplayerImplementationDetails)
    {
        return new com_dalvavan_Properties(uieplayerImplementationDetails);
    }
}
