/*
 * Creates a new List component for each request, passing props through as its context.
 */
package components.data;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class ListFactory implements Factory {

    @Override
    public Component createInstance(Object props) {
        return new List(props);
    }

}
