/*
 * Declares a single callback that hands an element its parent Android view.
 */
package dalvavan.player.generic;

import android.view.View;

public interface ViewElement
{
  public abstract void setParentView(View view);
}
