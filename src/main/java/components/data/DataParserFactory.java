/*
 * Builds a DataParser, passing the player context straight to its constructor.
 */
package components.data;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class DataParserFactory implements Factory {
    public Component createInstance(Object context) {
        return new DataParser(context);
    }
}
