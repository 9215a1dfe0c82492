package components.uie_Picture;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

/**
 * {@code uie_PictureFactory} is the {@link Factory} of the
 * {@link uie_Picture} component.
 * 
 */
public class uie_PictureFactory implements Factory {

    @Override
	public Component createInstance(Object uieplayerImplementationDetails) {
        // Each call builds a new component instance.
        return new uie_Picture(uieplayerImplementationDetails);
    }
}
