/*
 * Creates a new uie_NativeMenu for each request, passing the implementation details straight
 * through.
 */
package components.uie_NativeMenu;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_NativeMenuFactory implements Factory {

    @Override
    public Component createInstance(Object uieplayerImplementationDetails) {
        return new uie_NativeMenu(uieplayerImplementationDetails);
    }

}
