/*
 * Creates a fresh uie_PlayerEvents for each request, which registers itself with the player as it
 * is built.
 */
package components.uie_PlayerEvents;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_PlayerEventsFactory implements Factory {

    @Override
	public Component createInstance(Object uieplayerImplementationDetails) {
        return new uie_PlayerEvents(uieplayerImplementationDetails);
    }
}
