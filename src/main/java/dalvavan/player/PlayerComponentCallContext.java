/*
 * Connects calls from the player to components with the player's value stack. callAndPushResult
 * invokes a component function, passing this context. The component pops its arguments through
 * getParameters and reports back through setReturnValue or signalUJMLException. Those two methods
 * only record the outcome in fields, which callAndPushResult reads once the call returns. It then
 * throws if an exception was signalled, or else pushes the stored value back onto the player by
 * its runtime type.
 */
package dalvavan.player;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

public final class PlayerComponentCallContext implements CallContext {
	
	public PlayerComponentCallContext(Player player, Application callersBaseApp) {
		this.mPlayer = player;
		this.mCallersBaseApp = callersBaseApp;
	}
	
	public void callAndPushResult(InterfaceReference ifx, int funid) {
		Component comp = ifx.getComponent();
		int ifxId = ifx.getInterfaceId();
		// The component is expected to call back into this context during the call, so the checks
		// below see whatever it left in the two result fields.
		comp.call(ifxId, funid, this);
		if (mExceptionSignalled == true) {
			throw new RuntimeException();
		}
		
		// A null return value pushes nothing, which covers functions with no result.
		if (mReturnValue == null) {
			return;
		}

		if (mReturnValue instanceof Integer) {
			mPlayer.pushInt(((Integer)mReturnValue).intValue());
		} else if (mReturnValue instanceof String) {
			mPlayer.pushString(((String)mReturnValue).toCharArray());
		} else if (mReturnValue instanceof Boolean) {
			mPlayer.pushBoolean(((Boolean)mReturnValue).booleanValue());
		} else if (mReturnValue instanceof InterfaceReference) {
			mPlayer.pushReference((InterfaceReference)mReturnValue);
		} else {
			throw new RuntimeException();
		}
	}
	
	public boolean getParameters(Object[] p) {
		if (p == null) {
			throw new RuntimeException();
		}

		// Each entry is a type token, compared by identity, and is replaced in place by the popped
		// value. For {TYPE_INTEGER, TYPE_STRING}, p[0] gets the int from the top of the stack and
		// p[1] the string beneath it.
		for (int i = 0, _e = p.length; i < _e; i++) {
			if (p[i] == null) {
				throw new RuntimeException();
			}

			if (Component.TYPE_INTEGER == p[i]) {
				p[i] = new Integer(mPlayer.popInt());
			} else if (Component.TYPE_STRING == p[i]) {
				p[i] = new String(mPlayer.popString());
			} else if (Component.TYPE_BOOLEAN == p[i]) {
				p[i] = new Boolean(mPlayer.popBoolean());
			} else if (Component.TYPE_REFERENCE == p[i]) {
				p[i] = mPlayer.popReference();
			} else {
				throw new RuntimeException();
			}
		}
		// Every failure throws instead, so the result is always true.
		return true;
	}

	public void setReturnValue(Object r) {
		mReturnValue = r;
	}

	public void signalUJMLException() {
		mExceptionSignalled = true;
	}

	public String urlFromRelativeReference(String str) {
		char[] result;
		// Without a relative part the caller's base URL itself is returned.
		if (str != null) {
			result = Player.parseURL(mCallersBaseApp.getURL(), str.toCharArray());
		} else {
			result = mCallersBaseApp.getURL();
		}
		return new String(result);
	}
	
	//Data
	private Object mReturnValue;
	private boolean mExceptionSignalled;

	private Player mPlayer;
	public Application mCallersBaseApp;
}
