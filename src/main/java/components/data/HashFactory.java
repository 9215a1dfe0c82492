package components.data;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * Component instantiator factory used by the UIE engine.
 * 
 */
public class HashFactory implements Factory
{
    public HashFactory()
    {
        // nothing to do
    }
    
    /**
     * Creates a Hash instance.
     * 
     * @param context
     *            player implementation details passed to the component
     * @return new Hash instance
     */
    public Component createInstance(Object context) {
        // A new Hash starts with a null table, which every read treats as empty.
        return new Hash(context);
    }
}
