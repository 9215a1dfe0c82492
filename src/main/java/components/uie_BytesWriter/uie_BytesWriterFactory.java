/*
 * Builds uie_BytesWriter components for the player, one new instance per createInstance call,
 * passing the implementation details to its constructor.
 */
package components.uie_BytesWriter;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_BytesWriterFactory implements Factory {

  public Component createInstance (Object uieplayerImplementationDetails)
  {
    return new uie_BytesWriter(uieplayerImplementationDetails);
  }

}
