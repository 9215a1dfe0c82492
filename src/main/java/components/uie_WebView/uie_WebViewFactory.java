/*
 * Builds a new uie_WebView component on every createInstance call, passing the player's details to
 * its constructor.
 */
package components.uie_WebView;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_WebViewFactory implements Factory {

	
	public Component createInstance( Object uieplayerImplementationDetails ) {
		return new uie_WebView(uieplayerImplementationDetails);
	}
}
