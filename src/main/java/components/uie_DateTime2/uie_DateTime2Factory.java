/*
 * Builds uie_DateTime2 components for the player, one new instance per createInstance call,
 * passing the implementation details to its constructor.
 */
package components.uie_DateTime2;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_DateTime2Factory implements Factory {

  public Component createInstance (Object uieplayerImplementationDetails)
  {
    return new uie_DateTime2(uieplayerImplementationDetails);
  }

}
