/*
 * Supplies a fresh uie_HttpRequest for every createInstance call, passing the given details
 * unchanged to its constructor.
 */
package components.uie_HttpRequest;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_HttpRequestFactory implements Factory {
    @Override
    public Component createInstance(Object details) {
        return new uie_HttpRequest(details);
    }
}
