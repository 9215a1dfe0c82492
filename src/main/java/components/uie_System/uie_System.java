/*
 * Gives the player a system interface whose only working function is a carrier query. call maps a
 * function index to the Function enum and signals an exception for unknown indexes. Of the eight
 * known functions, only GET_CARRIER sets a return value. isVerizon decides the answer by checking
 * a series of sources in turn: the carrier table, phone type, SIM operator name, network operator
 * name, then SIM country. It stops at the first source that gives a usable answer.
 */
package components.uie_System;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import dalvavan.player.Player;
import dalvavan.player.android.PlayerApp;

public class uie_System extends Component {

	/**
	 * getCarrier returns one of two labels: this default, or CARRIER_VERIZON when isVerizon is
	 * true.
	 */
	private static final String CARRIER_UNKNOWN = "Unknown";
	private static final String CARRIER_VERIZON = "Verizon";
	/**
	 * The short form and the MMS domain are matched as lowercase substrings, just like the full
	 * name.
	 */
	private static final String CARRIER_VERIZON_SHORT = "VZW";
	private static final String CARRIER_VERIZON_MMS = "vtext.com";

	private static final String TAG = "uie";
	/**
	 * Selection clause that keeps only carrier rows whose current column equals 1.
	 */
	private static final String CARRIERS_QUERY = "current=1";
	private static final String[] CARRIERS_COLUMNS = {"*"};

	private static final String INTERFACE_NAME = "uie_ISystem";

	private static final int INTERFACE_ID = 0;
	private static final int EVENT_IP_ADDRESS = 0;
	private static final int EVENT_ON_RESUME = 1;
	private static final int EVENT_ON_MESSAGE_RECEIVED = 2;
	private static final int EVENT_ON_FLIP_RECEIVED = 3;

	/**
	 * Set once in the constructor; provides both the content resolver and the telephony service.
	 */
	private PlayerApp app;


	private enum Function {
		RUN_APPLICATION,
		GET_ARGS,
		GET_IP_ADDRESS,
		REGISTER_FOR_MESSAGES,
		DISABLE_SCREENSAVE,
		RUN_APPLICATION_BY_SCHEME,
		IS_APPLICATION_AVAILABLE_BY_SCHEME,
		GET_CARRIER;

		/**
		 * Maps by explicit case, not ordinal lookup, so 0 to 7 give the eight constants and
		 * anything else, such as 8 or -1, gives null, which call turns into signalUJMLException.
		 */
		public static Function valueOf(int ord) {
			Function function = null;

			switch (ord) {
				case 0:
					function = RUN_APPLICATION;
					break;
				case 1:
					function = GET_ARGS;
					break;
				case 2:
					function = GET_IP_ADDRESS;
					break;
				case 3:
					function = REGISTER_FOR_MESSAGES;
					break;
				case 4:
					function = DISABLE_SCREENSAVE;
					break;
				case 5:
					function = RUN_APPLICATION_BY_SCHEME;
					break;
				case 6:
					function = IS_APPLICATION_AVAILABLE_BY_SCHEME;
					break;
				case 7:
					function = GET_CARRIER;
					break;
				default:
					// Unknown function index
					break;
			}
			return function;
		}
	}

	public uie_System(Object player) {
		super(player);
		// The argument must be a Player whose getPlayerApp returns a PlayerApp, or these casts
		// throw.
		app = (PlayerApp) ((Player) player).getPlayerApp();
	}

	/* (non-Javadoc)
	 * @see com.dalvavan.player.component.Component#getInterfaceId(java.lang.String)
	 */
	@Override
	public int getInterfaceId(String interfaceName) {
		// Returns 0, matching INTERFACE_ID, so call accepts the id this method hands out.
		return INTERFACE_NAME.equals(interfaceName) ? 0 : -1;
	}

	/* (non-Javadoc)
	 * @see com.dalvavan.player.component.Component#call(int, int, com.dalvavan.player.component.CallContext)
	 */
	@Override
	public void call(int ifxId, int functionIndex, CallContext callContext) {
		Log.d(TAG, ifxId + ".call " + functionIndex);
		// Calls with any other interface id are ignored: no return value and no exception.
		if (ifxId == INTERFACE_ID) {
			Function func = Function.valueOf(functionIndex);
			if (func == null) {
				callContext.signalUJMLException();
			} else {
				processFunction(func, callContext);
			}
		}
	}

	private void processFunction(Function func, CallContext callContext) {
		switch (func) {
			case GET_CARRIER: {
				String result = getCarrier();
				callContext.setReturnValue(result);
				break;
			}
			default:
				// Other functions are not handled here
				break;
		}
	}

	private String getCarrier() {
		String carrier = CARRIER_UNKNOWN;
		if (isVerizon()) {
			carrier = CARRIER_VERIZON;
		}
		return carrier;
	}

	private boolean isVerizon() {
		boolean found = false;
		boolean endSearch = false;
		ContentResolver cr = app.getContentResolver();
		Cursor c = null;
		try {
			// If the query is refused, c stays null, and the search moves straight to the
			// telephony checks.
			c = cr.query(Uri.parse("content://telephony/carriers"), CARRIERS_COLUMNS, CARRIERS_QUERY, null, null);
		} catch (SecurityException ex) {
			// an app that may not read the carrier table goes on to the telephony checks
			Log.e(TAG, "carrier table not readable", ex);
		}

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						for (int i = 0; i < c.getColumnCount(); i++) {
							// This break only leaves the column loop; the !found test in the
							// do-while condition then stops the row loop.
							if (found) {
								break;
							}

							String name = c.getString(i);
							if (name != null) {
								// Any non-null column value ends the search, even one that does
								// not match, so the telephony checks below run only if the table
								// gave no data at all.
								endSearch = true;
								name = name.toLowerCase();
								if (name.contains(CARRIER_VERIZON.toLowerCase()) ||
									name.contains(CARRIER_VERIZON_SHORT.toLowerCase()) ||
									name.contains(CARRIER_VERIZON_MMS.toLowerCase())) {
									found = true;
								}
							}
						}
					} while (!found && c.moveToNext());
				}
			} catch (Exception ex) {
				Log.e(TAG, "error searching database", ex);
			} finally {
				// Closes the cursor even if reading a row throws.
				c.close();
			}
		}

		TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		// On a non-CDMA phone the search ends here, with found still false.
		if (!endSearch && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			endSearch = true;
			Log.v(TAG, "PhoneType : Not CDMA");
		}

		//Check SIMOperatorName
		if (!endSearch && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String name = telephonyManager.getSimOperatorName();
			if (name != null && name.length() > 0) {
				endSearch = true;
				Log.v(TAG, "SIMOperatorName : " + name);
				name = name.toLowerCase();
				if (name.contains(CARRIER_VERIZON.toLowerCase()) ||
					name.contains(CARRIER_VERIZON_SHORT.toLowerCase()) ||
					name.contains(CARRIER_VERIZON_MMS.toLowerCase())) {
					found = true;
				}
			}
		}

		if (!endSearch) {
			// Check OperatorName
			String name = telephonyManager.getNetworkOperatorName();
			if (name != null && name.length() > 0) {
				endSearch = true;
				Log.v(TAG, "OperatorName : " + name);
				name = name.toLowerCase();
				if (name.contains(CARRIER_VERIZON.toLowerCase()) ||
					name.contains(CARRIER_VERIZON_SHORT.toLowerCase()) ||
					name.contains(CARRIER_VERIZON_MMS.toLowerCase())) {
					found = true;
				}
			}
		}

		// Last fallback: a SIM country code of "us" or "usa" sets found to true without any name
		// match.
		if (!endSearch) {
			// Check CountryCode
			String name = telephonyManager.getSimCountryIso();
			if (name != null && name.length() > 0) {
				Log.v(TAG, "CountryCode : " + name);
				name = name.toLowerCase();
				if (name.equalsIgnoreCase("us") || name.equalsIgnoreCase("usa")) {
					found = true;
				}
			}
		}

		return found;
	}

}
