/*
 * Hands out one shared uie_System per process, built on the first createInstance call.
 */
package components.uie_System;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Factory;

public class uie_SystemFactory implements Factory {

	private static uie_System INSTANCE = null;

	/* (non-Javadoc)
	 * @see com.dalvavan.player.component.Factory#createInstance(java.lang.Object)
	 */
	@Override
	public Component createInstance(Object uieplayerImplementationDetails) {
		// Only the first call's argument is used; later calls return the existing object and
		// ignore theirs.
		if (INSTANCE == null) {
			INSTANCE = new uie_System(uieplayerImplementationDetails);
		}

		return INSTANCE;
	}

}
