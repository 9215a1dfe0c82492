/*
 * Exposes Android location services to a player script as a component addressed by function index:
 * call() dispatches indexes to init, start, stop, close and the parameter and info accessors.
 * Settings sit in fields until start() picks a provider (or GPS and network together in dual
 * mode), registers this object as listener and may launch a timeout thread. Fixes arrive in
 * onLocationChanged, are filtered by processLocation in dual mode, and are converted by
 * sendLocation into degree, minute, second and micro-degree fields. Each event is announced by
 * setting _callbackOperation and calling getServices().extra, and callback() then reads that code
 * and the position fields to fire the matching event, while getInfo reads the same fields on
 * demand. The expected order is init, then start, with stop or close ending a session.
 */
package components.uie_Location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import java.util.ArrayList;
import java.util.List;

import dalvavan.player.android.PlayerApp;

/**
 * Implements LocationListener itself, so one instance is registered with one or two providers and
 * removeUpdates(this) in stop() detaches all of them at once.
 */
public class uie_Location extends Component implements LocationListener {
	
	private static final String LOGTAG = "uie_ILocation";
		
	private void log(String logEntry)
	{
		 Log.i(LOGTAG, logEntry);
	}
		
	// interface revision number
	private static final int interfaceId = 0;

	// interface names
	private static final String interfaceName = "uie_ILocation";
	
	// Error codes
	// General success and failure
	final int UIE_LOCATION_OK = 0;
	/**
	 * Equals UIE_LOCATION_ERROR_UNKNOWN (-1); start() and onStatusChanged report provider failures
	 * with this value rather than one of the specific error codes below.
	 */
	final int UIE_LOCATION_ERROR = -1;
	
	/**
	 * Parameter ids for setParam, getParam and isParamSupported; ids 7, 10 and 11, declared
	 * separately below, are handled by none of those three methods.
	 */
	final int UIE_LOCATION_MODE = 0;
	final int UIE_LOCATION_ACCURACY = 1;
	final int UIE_LOCATION_COST = 2;
	final int UIE_LOCATION_MIN_DISTANCE_NOTIFY = 3;
	final int UIE_LOCATION_MIN_TIME_INTERVAL_NOTIFY = 4;
	final int UIE_LOCATION_DEVICE_LBS_READY_STATUS = 5;
	final int UIE_LOCATION_TIMEOUT = 6;
	final int UIE_LOCATION_QOS = 8;
	final int UIE_LOCATION_CARRIER = 9;
	final int UIE_LOCATION_POWER_CONSUMPTION = 14;
	
	final int UIE_LOCATION_PDE = 7;
	final int UIE_LOCATION_CREDENTIALS_ID = 10;
	final int UIE_LOCATION_CREDENTIALS_PW = 11;
	
	/**
	 * Mode values set through setParam(UIE_LOCATION_MODE); start() maps each to a provider name
	 * and a tracking flag. ONE_SHOT and ONE_SHOT_NETWORK_ASSIST share 0, so both take the network
	 * provider.
	 */
	final int UIE_LOCATION_MODE_ONE_SHOT = 0x00000000;
	final int UIE_LOCATION_MODE_NETWORK_ASSIST_TRACKING = 0x00000001;
	final int UIE_LOCATION_MODE_LOCAL_TRACKING = 0x00000002;
	final int UIE_LOCATION_MODE_ONE_SHOT_NETWORK_ASSIST = 0x00000000;
	final int UIE_LOCATION_MODE_ONE_SHOT_LOCAL = 0x00000003;
	final int UIE_LOCATION_MODE_ONE_SHOT_STANDALONE = 0x00000004;
	final int UIE_LOCATION_MODE_STANDALONE_TRACKING = 0x00000005;
	final int UIE_LOCATION_MODE_ONE_SHOT_DUAL = 0x00000006;
	final int UIE_LOCATION_MODE_DUAL_TRACKING = 0x00000007;
	
	/**
	 * Only 0 (COARSE, also LEVEL_0) becomes coarse criteria in getCriteria; levels 1 to 4 and any
	 * other value all become fine.
	 */
	final int UIE_LOCATION_ACCURACY_COARSE = 0x00000000;
	final int UIE_LOCATION_ACCURACY_LEVEL_0 = 0x00000000;
	final int UIE_LOCATION_ACCURACY_LEVEL_1 = 0x00000001;
	final int UIE_LOCATION_ACCURACY_LEVEL_2 = 0x00000002;
	final int UIE_LOCATION_ACCURACY_LEVEL_3 = 0x00000003;
	final int UIE_LOCATION_ACCURACY_LEVEL_4 = 0x00000004;
	final int UIE_LOCATION_ACCURACY_FINE = 0x00000004;
	
	final int UIE_LOCATION_COST_NO = 0x00000000;
	final int UIE_LOCATION_COST_PERMITTED = 0x00000001;
	
	/**
	 * Results of getLBSReadyStatus; only NO and YES are ever produced there.
	 */
	final int UIE_LOCATION_DEVICE_LBS_READY_UNKNOWN = -1;
	final int UIE_LOCATION_DEVICE_LBS_READY_NO = 0;
	final int UIE_LOCATION_DEVICE_LBS_READY_YES = 1;
	final int UIE_LOCATION_DEVICE_LBS_READY_NOT_CAPABLE = 2;
	
	final int UIE_LOCATION_POWER_CONSUMPTION_NO_REQUIREMENT = 0x00000000;
	final int UIE_LOCATION_POWER_CONSUMPTION_LOW = 0x00000001;
	final int UIE_LOCATION_POWER_CONSUMPTION_MEDIUM = 0x00000002;
	final int UIE_LOCATION_POWER_CONSUMPTION_HIGH = 0x00000003;
	
	/**
	 * Info ids for getInfo and isInfoSupported, each selecting one field filled by sendLocation,
	 * or the current status.
	 */
	final int UIE_LOCATION_LATITUDE = 0;
	final int UIE_LOCATION_LONGITUDE = 1;
	final int UIE_LOCATION_ALTITUDE = 2;
	final int UIE_LOCATION_HEADING = 3;
	final int UIE_LOCATION_SPEED = 4;
	final int UIE_LOCATION_TIMESTAMP = 5;
	final int UIE_LOCATION_STATUS = 6;
	final int UIE_LOCATION_LATITUDE_DEG = 7;
	final int UIE_LOCATION_LATITUDE_MIN = 8;
	final int UIE_LOCATION_LATITUDE_SEC = 9;
	final int UIE_LOCATION_LATITUDE_MIL_SEC = 10;
	final int UIE_LOCATION_LONGITUDE_DEG = 11;
	final int UIE_LOCATION_LONGITUDE_MIN = 12;
	final int UIE_LOCATION_LONGITUDE_SEC = 13;
	final int UIE_LOCATION_LONGITUDE_MIL_SEC = 14;
	final int UIE_LOCATION_UNCERTAINTY_HORIZONTAL = 15;
	final int UIE_LOCATION_UNCERTAINTY_VERTICAL = 16;
	final int UIE_LOCATION_LATITUDE_DECIMAL_MIN = 17;
	final int UIE_LOCATION_LONGITUDE_DECIMAL_MIN = 18;
	final int UIE_LOCATION_PLATFORM_SPECIFIC_ERROR_CODE = 19;
	
	/**
	 * Lifecycle values kept in _status: UNINITIALIZED until init, STOPPED after init or stop,
	 * STARTED once start has registered a listener; close returns to UNINITIALIZED.
	 */
	final int UIE_LOCATION_STATUS_UNINITIALIZED = 0;
	final int UIE_LOCATION_STATUS_STOPPED = 1;
	final int UIE_LOCATION_STATUS_STARTED = 2;
	
	final int UIE_LOCATION_CARRIER_NO_REQUIREMENT = 0x00000000;
	final int UIE_LOCATION_CARRIER_VZW = 0x00000001;
	
	final int UIE_LOCATION_ERROR_UNKNOWN = -1;
	final int UIE_LOCATION_ERROR_LBS_NOT_SUPPORTED = 0;
	final int UIE_LOCATION_ERROR_LBS_NOT_PERMITTED = 1;
	final int UIE_LOCATION_ERROR_LBS_TIMEOUT = 2;
	final int UIE_LOCATION_ERROR_NOT_INITIALIZED = 3;
	final int UIE_LOCATION_ERROR_LINK_FAILED = 4;
	final int UIE_LOCATION_ERROR_ROAMING = 5;
	
	/**
	 * Event ids passed to fireEvent by callback(); the location event carries six integers, the
	 * other two a code and a message.
	 */
	final int UIE_LOCATION_EVENT_ONLOCATIONUPDATE = 0;
	final int UIE_LOCATION_EVENT_ONERRORMSG = 1;
	final int UIE_LOCATION_EVENT_ONDEBUGMSG = 2;
	
	/**
	 * Values of _callbackOperation, set just before each getServices().extra call to tell
	 * callback() which event to build.
	 */
	final int UIE_LOCATION_CALLBACK_OP_NOP = 0;
	final int UIE_LOCATION_CALLBACK_OP_ON_LOCATION_UPDATE = 1;
	final int UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG = 2;
	final int UIE_LOCATION_CALLBACK_OP_ON_DEBUG_MSG = 3;
	
	
	
	// Param values and default values
	private int _mode = UIE_LOCATION_MODE_ONE_SHOT;
	/**
	 * These initial values hold only until init(); setDefaults then changes cost to COST_NO and
	 * power to NO_REQUIREMENT, among others.
	 */
	private int _accuracy = UIE_LOCATION_ACCURACY_COARSE;
	private int _cost = UIE_LOCATION_COST_PERMITTED;
	private int _minDistanceNotify = 5; // 5 meters;
	private int _minTimeIntervalNotify = 120000; // 2 minutes
	private int _deviceLBSReadyStatus = UIE_LOCATION_DEVICE_LBS_READY_NO;
	/**
	 * Timeout in milliseconds; zero or negative means startTimeout launches no thread.
	 */
	private int _timeout = -1;
	private int _powerConsumption = UIE_LOCATION_POWER_CONSUMPTION_LOW;

	/**
	 * Monitor the timeout thread waits on and stopTimeout notifies, so a stop wakes the thread
	 * rather than leaving it asleep for the whole window.
	 */
	private Object _threadNotifier = new Object();
	
	/**
	 * Opcode passed to getServices().extra and the only opcode callback() acts on.
	 */
	private static final int CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD = 5;
	
	private PlayerApp _activity;
	private LocationManager _locationManager;
	/**
	 * Scales degrees to micro-degrees: 37.5 degrees becomes 37500000 for getInfo and the update
	 * event, and a debug offset of 1000 shifts a coordinate by 0.001 degrees.
	 */
	private static final double LOC_MULTIPLIER = (1000*1000);
	
	/**
	 * Pseudo provider name meaning GPS and network together; start() compares against it to set
	 * _dualMode, and it is never passed to LocationManager.
	 */
	private static final String DUAL_MODE_PROVIDER = "both";
	
	// internal parameters
	private String _locationProviderName;
	private int _status;
	private int _errorCode;
	private int _debugCode;
	private String _msg = "";
	/**
	 * Shared between whatever code raises an event and callback(); it holds only the operation set
	 * most recently.
	 */
	private int _callbackOperation;
	private int _carrier;
	/**
	 * Coordinates in converted form; _longitude also serves as the lock that keeps all position
	 * fields consistent between sendLocation and callback.
	 */
	private Position _latitude;
	private Position _longitude;
	private int _altitude;
	private float _heading;
	private int _speed;
	/**
	 * Fix time in whole seconds since the epoch, written by sendLocation.
	 */
	private int _timestamp;
	private int _uncertaintyHorizontal;
	private int _uncertaintyVertical;
	
	/**
	 * Micro-degree offsets added to each converted coordinate, set by function 11 and cleared by
	 * setDefaults.
	 */
	private int _debugLatOffset;
	private int _debugLongOffset;
	
	/**
	 * Tracking keeps the listener after each fix; without it onLocationChanged stops updates on
	 * the first fix.
	 */
	private boolean _trackingMode;
	private boolean _dualMode;
	/**
	 * Best fix so far in dual mode; _mostRecentUnusedLocation holds a newer but less accurate fix
	 * parked by processLocation, which the timeout thread may send later.
	 */
	private Location _location;
	private Location _mostRecentUnusedLocation;
	/**
	 * Volatile so the timeout thread sees stopTimeout clear or replace it; the loop exits once
	 * this no longer names the running thread.
	 */
	private volatile Thread _timeoutThread;
	private boolean _timeoutRunning;
	
	/**
	 * Leaves _status UNINITIALIZED, so start() reports NOT_INITIALIZED until init() has run; the
	 * location manager fetched here is used for the component's lifetime.
	 */
	public uie_Location(Object details) {
		super(details);
		log("uie_Location()");
		_status = UIE_LOCATION_STATUS_UNINITIALIZED;
		_callbackOperation = UIE_LOCATION_CALLBACK_OP_NOP;
		_latitude = new Position(); 
		_longitude = new Position(); 
		_errorCode = UIE_LOCATION_ERROR_UNKNOWN;
		_debugCode = 0;
		
		_activity = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
		_locationManager = (LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE);
		log("uie_Location() created");
	}
	
	public void release() {
		log("release()");
	}
	
	/**
	 * Returns 0 only for the exact interface name and -1 for any other; call() rejects every
	 * interface id except 0.
	 */
	public int getInterfaceId(String name) {
		if(interfaceName.compareTo(name) == 0){
			return interfaceId;
		}
		
		return -1;
	}
	
	/**
	 * Maps function indexes 0 to 11 to handlers, and every index except 11 ends with a return
	 * value set on cc. An unknown index or interface id raises a script exception.
	 */
	public void call(int ifid, int fid, CallContext cc) {
		log("call() "+fid);
		
		if (ifid != interfaceId) {
			cc.signalUJMLException();
			return;
		}
		
		switch(fid) {
			case 0:
				// int init()
				init(cc);
				break;
			case 1:
				// int start()
				runOnUIThread( 
					new Runnable() {
						// Running start on the UI thread gives requestLocationUpdates a thread
						// with a Looper, and listener callbacks then arrive on that thread.
						public void run() {
							start();
					
				}}	);
	
				// OK is returned before start has chosen a provider; any failure reaches the
				// script only later as an error event.
				cc.setReturnValue(UIE_LOCATION_OK);
				break;
			case 2:
				// int stop()
				stop(cc);
				break;
			case 3:
				// int close()
				close(cc);
				break;
			case 4:
				// int setParam(int, int)
				setParam(cc);
				break;
			case 5:
				// int getParam(int)
				getParam(cc);
				break;
			case 6:
				// bool isParamSupported(int)
				isParamSupported(cc);
				break;
			case 7:
				// int getInfo(int)
				getInfo(cc);
				break;
			case 8:
				// bool isInfoSupported(int)
				isInfoSupported(cc);
				break;
			case 9:
				// int setStringParam (int, string)				
				setStringParam (cc);
				break;
			case 10:
				// string getStringParam (int)
				getStringParam (cc);
				break;
			case 11:
				setDebugLocationOffset(cc);
				break;
				
			default:
				Log.e(LOGTAG, "uie_Location - default case, fatal error! - function index is " + fid);
				cc.signalUJMLException();
				break;
		}
	}
	
	/**
	 * Resets parameters and position via setDefaults, then sets STOPPED so start() may proceed;
	 * the return value is always OK.
	 */
	private void init(CallContext cc) {
		log("init()");
		int result = UIE_LOCATION_OK;
		setDefaults();
		_status = UIE_LOCATION_STATUS_STOPPED;
		cc.setReturnValue(new Integer(result));
		log("init() complete");
	}
	
	/**
	 * Only logs when already STARTED. Otherwise the mode selects provider and tracking flag, the
	 * provider is checked against getCriteria(), and on success the listener is registered and the
	 * timeout armed; each failure path sets an error code and raises an error event.
	 */
	private void start() {
    	log("start()");
		if (_status == UIE_LOCATION_STATUS_UNINITIALIZED) {
			_errorCode = UIE_LOCATION_ERROR_NOT_INITIALIZED;
			_callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG;
			getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, null);
		} else if(_status == UIE_LOCATION_STATUS_STARTED){
			log("start() already started");
    	} else {
			
			Criteria criteria = getCriteria();

			_trackingMode = false;
			_dualMode = false;
			
        	try {

		    	// Tracking cases set the flag and fall through into their one-shot case to share
		    	// its provider name. LOCAL modes take the network provider just as the assisted
		    	// ones do, and unknown modes default to network.
		    	switch (_mode) {
					case UIE_LOCATION_MODE_NETWORK_ASSIST_TRACKING:
						_trackingMode = true;
		    	    case UIE_LOCATION_MODE_ONE_SHOT_NETWORK_ASSIST:
		    	        _locationProviderName = LocationManager.NETWORK_PROVIDER;
		    	        break;

		    	    case UIE_LOCATION_MODE_LOCAL_TRACKING:
		    	    	_trackingMode = true;
		    	    case UIE_LOCATION_MODE_ONE_SHOT_LOCAL:
		    	        _locationProviderName = LocationManager.NETWORK_PROVIDER;
		    	        break;

		    	    case UIE_LOCATION_MODE_STANDALONE_TRACKING:
		    	    	_trackingMode = true;
		    	    case UIE_LOCATION_MODE_ONE_SHOT_STANDALONE:
		    	        _locationProviderName = LocationManager.GPS_PROVIDER;
		    	        break;
		    	        
		    	    case UIE_LOCATION_MODE_DUAL_TRACKING:
		    	    	_trackingMode = true;
					//$FALL-THROUGH$
		    	    case UIE_LOCATION_MODE_ONE_SHOT_DUAL:
		    	        _locationProviderName = DUAL_MODE_PROVIDER;
		    	        break;
		    	    
		    	    default:
		    	        _locationProviderName = LocationManager.NETWORK_PROVIDER;
		    	    }

					// Single-provider modes fall back to getBestProvider over enabled providers
					// when the chosen one is absent, disabled or fails the criteria; that call may
					// return null, which is handled below.
					if(_mode != UIE_LOCATION_MODE_ONE_SHOT_DUAL && _mode !=  UIE_LOCATION_MODE_DUAL_TRACKING)
					{
						LocationProvider provider = _locationManager.getProvider(_locationProviderName);
						if(provider == null || !provider.meetsCriteria(criteria) || !_locationManager.isProviderEnabled(_locationProviderName))
						{
					        //requested location provider does not match requested criteria, look
							//for another one among the enabled providers
					    	log("Requested location provider "+ _locationProviderName + " does not match requested criteria, looking for another provider...");
							_locationProviderName = _locationManager.getBestProvider(criteria, true);
						}
					} else {
						// Dual mode drops the accuracy requirement and needs both GPS and network
						// to exist, be enabled and meet the remaining criteria; if either fails
						// the name becomes null and start reports an error.
						criteria.setAccuracy(Criteria.NO_REQUIREMENT);
						LocationProvider provider = _locationManager.getProvider(LocationManager.GPS_PROVIDER);
												
						if(provider == null 
								|| !provider.meetsCriteria(criteria) 
								|| !_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
						{
							_locationProviderName = null;
						} else {
							provider = _locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
							if(provider == null 
									|| !provider.meetsCriteria(criteria) 
									|| !_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
							{
								_locationProviderName = null;
							}
						}
					}
					
                	log("start() Location provider: "+_locationProviderName);
                	
					// Status stays STOPPED on this path, so a later start() can try again.
					if(_locationProviderName == null)
					{
						_errorCode = UIE_LOCATION_ERROR;
		        	    _callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG;
		        	    getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, "Failed to instantiate the LocationProvider");
					} else {
						_status = UIE_LOCATION_STATUS_STARTED;
			        	// True only when the dual branch above kept the pseudo name.
			        	_dualMode = DUAL_MODE_PROVIDER.equals(_locationProviderName);
						if(_trackingMode)
						{
							log("start() tracking mode");
							Location cachedlocation = null;
							if(_dualMode)
							{
								// if a previous cached value exists - use that value
								log("start() dual mode getting last cached location");
								// GPS is preferred for the cached fix, with network as the
								// fallback.
								cachedlocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
								if(cachedlocation == null)
									cachedlocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							} else {
								log("start() getting last cached location");
								cachedlocation = _locationManager.getLastKnownLocation(_locationProviderName);
							}
			
							if(cachedlocation != null)
							{
								// Only tracking modes replay a cached fix, and only one under
								// 120000 ms old: a fix taken 90 s ago is sent at once, one taken 3
								// minutes ago is ignored.
								if((System.currentTimeMillis() - cachedlocation.getTime()) < 120000)
								{
									log("start() sending last known location ");
									sendLocation(cachedlocation);
								}
							}
						}
				
						if(_dualMode == false)
						{
							log("start() adding listener");
							// The time and distance thresholds from setParam go straight to the
							// provider, by default 120000 ms and 5 m.
							_locationManager.requestLocationUpdates(_locationProviderName, _minTimeIntervalNotify, _minDistanceNotify, this);
						} else {
							log("start() dual mode adding listeners");
							_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTimeIntervalNotify, _minDistanceNotify, this);
							_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTimeIntervalNotify, _minDistanceNotify, this);
							
						}
						// Armed only after the listener is registered; with the default timeout of
						// -1 this does nothing.
						startTimeout();
					}
				}
				catch (Exception le)
				{
					// Any exception from the provider calls, such as a missing location
					// permission, lands here and resets status to STOPPED even if it was set to
					// STARTED above.
					log("LocationException "+le.toString());
					// the location provider could not be set up
					System.err.println("Failed to instantiate the LocationProvider object");
					System.err.println(le);
					_status = UIE_LOCATION_STATUS_STOPPED;
					_errorCode = UIE_LOCATION_ERROR;
		        	_callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG;
		        	getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, null);
				}
			}			
	}

	/**
	 * Builds criteria from current settings: altitude, bearing and speed are never required, cost
	 * is allowed only for COST_PERMITTED, and unknown power values mean no requirement.
	 */
	private Criteria getCriteria() {
		Criteria criteria = new Criteria();
		
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		switch (_cost) {
			case UIE_LOCATION_COST_PERMITTED:
				criteria.setCostAllowed(true);
				break;
			case UIE_LOCATION_COST_NO:
				criteria.setCostAllowed(false);
				break;
			default:
				criteria.setCostAllowed(false);
				break;
		}
		switch(_powerConsumption)
		{
			case UIE_LOCATION_POWER_CONSUMPTION_NO_REQUIREMENT:
				criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
				break;
			case UIE_LOCATION_POWER_CONSUMPTION_LOW:
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				break;
			case UIE_LOCATION_POWER_CONSUMPTION_MEDIUM:
				criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
				break;
			case UIE_LOCATION_POWER_CONSUMPTION_HIGH:
				criteria.setPowerRequirement(Criteria.POWER_HIGH);
				break;
			default:
				criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
				break;
		}
		switch(_accuracy)
		{
			case UIE_LOCATION_ACCURACY_COARSE:
		    	criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				break;
			default:
    	        criteria.setAccuracy(Criteria.ACCURACY_FINE);
		}
		return criteria;
	}
	
	/**
	 * The window is max(_timeout, _minTimeIntervalNotify + 1): with _timeout 30000 and the default
	 * 120000 interval it is 120001 ms, with _timeout 200000 it stays 200000, so it always exceeds
	 * the provider's own update interval.
	 */
	private void startTimeout() {
    	if(_timeout > 0) 
    	{
    		_timeoutRunning = true;
    		final int localTimeout = (_timeout > _minTimeIntervalNotify)?_timeout:(_minTimeIntervalNotify+1);
    		_timeoutThread = new Thread( new Runnable() { public void run() {  
    			log("timeoutThread() starting");
    			long sleep = localTimeout;
    			long startTime = System.currentTimeMillis();
    			// The loop runs until stopTimeout clears _timeoutRunning or a later start replaces
    			// this thread, which a stop and start back to back do. After each wait the
    			// remaining time is recomputed, so an early notify or spurious wakeup never
    			// shortens the window. When the window expires, a parked fix is sent if one
    			// exists, otherwise a timeout error, and the window restarts.
    			for(;_timeoutRunning && _timeoutThread == Thread.currentThread();)
    			{
    				try {
    					synchronized(_threadNotifier)
    					{
    						// Waiting under the monitor lets stopTimeout's notify end the wait
    						// early.
    						_threadNotifier.wait(sleep);
    					}
	    	    	}
	    	    	catch (InterruptedException ie) {
	    	    		// woken up early; the remaining time is checked below
	    	    	}
	    	    	finally {
	    	    		// done waiting
	    				log("timeoutThread() done waiting");
	    				if(_timeoutRunning && _timeoutThread == Thread.currentThread())
	    				{
	    					// Remaining time is measured from startTime, which resets after each
	    					// expiry: woken 40000 ms into a 120001 ms window, the next wait is
	    					// 80001 ms.
	    					sleep = localTimeout - (System.currentTimeMillis() - startTime);
	    					if(sleep <= 0)
	    					{
	    						log("timeoutThread() timeout");
	    			    		// On expiry a parked dual-mode fix is promoted to _location and
	    			    		// sent; without one the script gets LBS_TIMEOUT. Either way the
	    			    		// loop carries on until stopped.
	    			    		if(_mostRecentUnusedLocation != null)
	    			    		{
	    			    			log("timeoutThread() sending old update");
	    			    			_location = _mostRecentUnusedLocation;
	    			    			_mostRecentUnusedLocation = null;
	    			    			sendLocation(_location);
	    			    		}
	    			    		else {
	    		    				log("timeoutThread() sending timeout error");
		    	    	    		_errorCode = UIE_LOCATION_ERROR_LBS_TIMEOUT;
		    	    	    		_callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG;
		    	    	    		getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, null);
	    			    		}
						    	startTime = System.currentTimeMillis();
		    	    			sleep = localTimeout;
	    					}
	    	    		}
	    	    	}
    			}

    		}} );
    		_timeoutThread.start();
    	}
	}
	
	/**
	 * Clears the run flag, wakes the waiting thread and forgets it; the thread then sees it is no
	 * longer _timeoutThread and exits, even if startTimeout has already started a replacement and
	 * set the flag again.
	 */
	private void stopTimeout()
	{
		_timeoutRunning = false;
		if(_timeoutThread != null)
		{
			synchronized(_threadNotifier) {
				_threadNotifier.notify();
			}
			_timeoutThread = null;
		}
	}

	/**
	 * Script-facing stop; returns OK whether or not updates were running.
	 */
	private void stop(CallContext cc) {
		log("stop()");
		stop();
		int result = UIE_LOCATION_OK;
		cc.setReturnValue(new Integer(result));
	}
	
	/**
	 * Ends the timeout, detaches the listener from every provider and drops held fixes; the
	 * position fields keep their last values for getInfo.
	 */
	private void stop()
	{
		stopTimeout();
		_locationManager.removeUpdates(this);
		_status = UIE_LOCATION_STATUS_STOPPED;
		_location = null;
		_mostRecentUnusedLocation = null;
	}
	
	/**
	 * Stops as stop() does, then marks the component UNINITIALIZED, so init() is needed before the
	 * next start().
	 */
	private void close(CallContext cc) {
		log("close()");
		stop();
		_status = UIE_LOCATION_STATUS_UNINITIALIZED;
		int result = UIE_LOCATION_OK;
		cc.setReturnValue(new Integer(result));
	}
	
	/**
	 * Returns the stored value for a known id, a freshly computed status for LBS_READY_STATUS, and
	 * 0 (OK) for any other id or when the argument cannot be read.
	 */
	private void getParam(CallContext cc) {
		log("getParam()");
		int result = UIE_LOCATION_OK;

		Object[] params = new Object[]{TYPE_INTEGER}; // # of arguments for this method.  
		if (cc.getParameters(params)) {
			int param = ((Integer)params[0]).intValue();

			switch(param)
			{
				case UIE_LOCATION_MODE:
					result = _mode;
					break;
				case UIE_LOCATION_ACCURACY:
					result = _accuracy;
					break;
				case UIE_LOCATION_COST:
					result = _cost;
					break;
				case UIE_LOCATION_MIN_DISTANCE_NOTIFY:
					result = _minDistanceNotify;
					break;
				case UIE_LOCATION_MIN_TIME_INTERVAL_NOTIFY:
					result = _minTimeIntervalNotify;
					break;
				case UIE_LOCATION_DEVICE_LBS_READY_STATUS:
					result = getLBSReadyStatus();
					break;
				case UIE_LOCATION_TIMEOUT:
					result = _timeout;
					break;
				case UIE_LOCATION_POWER_CONSUMPTION:
					result = _powerConsumption;
					break;
				case UIE_LOCATION_CARRIER:
					result = _carrier;
					break;
				default:
					result = UIE_LOCATION_OK;
					break;
			}
		}
		
		cc.setReturnValue(new Integer(result));
	}

	/**
	 * YES when more than one provider is enabled or the single enabled one is not the passive
	 * provider, otherwise NO: passive alone gives NO, passive plus GPS gives YES.
	 */
	private int getLBSReadyStatus() {
		_deviceLBSReadyStatus = UIE_LOCATION_DEVICE_LBS_READY_NO;
		List<String> providers = _locationManager.getProviders(true);
		if(providers != null && providers.size() > 0)
		{
			if(providers.size() > 1 
					|| (providers.size() == 1 && !providers.get(0).equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER)))
			{
				_deviceLBSReadyStatus = UIE_LOCATION_DEVICE_LBS_READY_YES;
			}
		} 
		return _deviceLBSReadyStatus;
	}

	
	/**
	 * Stores one setting by id without range checks and returns OK in every case; ids it does not
	 * handle, including CARRIER and LBS_READY_STATUS, are ignored. Mode, accuracy, cost, power and
	 * thresholds are read at the next start(), and the timeout also whenever processLocation
	 * rearms it.
	 */
	private void setParam(CallContext cc) {
		log("setParam()");
		int result = UIE_LOCATION_OK;

		Object[] params = new Object[]{  TYPE_INTEGER, TYPE_INTEGER}; // # of arguments for this method.  
		if (cc.getParameters(params)) {
			int param = ((Integer)params[0]).intValue();
			int value = ((Integer)params[1]).intValue();
			
			switch(param)
			{
			case UIE_LOCATION_MODE:
				_mode = value;
				break;
			case UIE_LOCATION_ACCURACY:
				_accuracy = value;
				break;
			case UIE_LOCATION_COST:
				_cost = value;
				break;
			case UIE_LOCATION_MIN_DISTANCE_NOTIFY:
				_minDistanceNotify = value;
				break;
			case UIE_LOCATION_MIN_TIME_INTERVAL_NOTIFY:
				_minTimeIntervalNotify = value;
				break;
			case UIE_LOCATION_TIMEOUT:
				_timeout = value;
				break;
			case UIE_LOCATION_POWER_CONSUMPTION:
				_powerConsumption = value;
				break;
			default:
				break;
			}
		}

		cc.setReturnValue(new Integer(result));
		
	}

	/**
	 * Supported ids match getParam's cases, including CARRIER and LBS_READY_STATUS, which only
	 * getParam reads since setParam ignores them.
	 */
	private void isParamSupported(CallContext cc) {
		log("isParamSupported()");
		boolean result = false;

		Object[] params = new Object[]{TYPE_INTEGER}; // # of arguments for this method.  
		if (cc.getParameters(params)) {
			int param = ((Integer)params[0]).intValue();

			switch(param) {
			case UIE_LOCATION_MODE:
			case UIE_LOCATION_ACCURACY:
			case UIE_LOCATION_COST:
			case UIE_LOCATION_MIN_DISTANCE_NOTIFY:
			case UIE_LOCATION_MIN_TIME_INTERVAL_NOTIFY:
			case UIE_LOCATION_DEVICE_LBS_READY_STATUS:
			case UIE_LOCATION_TIMEOUT:
			case UIE_LOCATION_CARRIER:
			case UIE_LOCATION_POWER_CONSUMPTION:
				result = true;
				break;
			default:
				break;
			}
		}
		cc.setReturnValue(new Boolean(result));
	}

	/**
	 * Coordinates come back as micro-degrees and heading scaled by LOC_MULTIPLIER, so 90.5 degrees
	 * gives 90500000; PLATFORM_SPECIFIC_ERROR_CODE, unknown ids and unreadable arguments give 0.
	 */
	private void getInfo(CallContext cc) {
		log("getInfo()");
		int result = 0;
		int param = -1;
		
		Object[] params = new Object[]{TYPE_INTEGER}; // # of arguments for this method.
		
		if(cc.getParameters(params)) {
			param = ((Integer)params[0]).intValue();
			System.err.println("getInfo");
			switch(param) {
				case UIE_LOCATION_LATITUDE:
					result = _latitude._microDeg;
					break;
				case UIE_LOCATION_LONGITUDE:
					result = _longitude._microDeg;
					break;
				case UIE_LOCATION_ALTITUDE:
					result = _altitude;
					break;
				case UIE_LOCATION_HEADING:
					result = (int) (_heading * LOC_MULTIPLIER);
					break;
				case UIE_LOCATION_SPEED:
					result = _speed;
					break;
				case UIE_LOCATION_TIMESTAMP:
					result = _timestamp;
					break;
				case UIE_LOCATION_STATUS:
					result = _status;
					break;
				case UIE_LOCATION_LATITUDE_DEG:
					result = _latitude._deg;
					break;
				case UIE_LOCATION_LATITUDE_MIN:
					result = _latitude._min;
					break;
				case UIE_LOCATION_LATITUDE_SEC:
					result = _latitude._sec;
					break;
				case UIE_LOCATION_LATITUDE_MIL_SEC:
					result = _latitude._milSec;
					break;
				case UIE_LOCATION_LONGITUDE_DEG:
					result = _longitude._deg;
					break;
				case UIE_LOCATION_LONGITUDE_MIN:
					result = _longitude._min;
					break;
				case UIE_LOCATION_LONGITUDE_SEC:
					result = _longitude._sec;
					break;
				case UIE_LOCATION_LONGITUDE_MIL_SEC:
					result = _longitude._milSec;
					break;
				case UIE_LOCATION_UNCERTAINTY_HORIZONTAL:
					result = _uncertaintyHorizontal;
					break;
				case UIE_LOCATION_UNCERTAINTY_VERTICAL:
					result = _uncertaintyVertical;
					break;
				case UIE_LOCATION_LATITUDE_DECIMAL_MIN:
					result = _latitude._decimalMin;
					break;
				case UIE_LOCATION_LONGITUDE_DECIMAL_MIN:
					result = _longitude._decimalMin;
					break;
				case UIE_LOCATION_PLATFORM_SPECIFIC_ERROR_CODE:
				default:
					break;
			}
		}
		log("getInfo() index:"+ param + " res:"+ result);
		cc.setReturnValue(new Integer(result));
	}

	/**
	 * True for every id getInfo handles except PLATFORM_SPECIFIC_ERROR_CODE.
	 */
	private void isInfoSupported(CallContext cc) {
		log("isInfoSupported()");
		boolean result = false;
		
		Object[] params = new Object[]{TYPE_INTEGER}; // # of arguments for this method.  
		if (cc.getParameters(params)) {
			int param = ((Integer)params[0]).intValue();
			
			switch(param) {
				case UIE_LOCATION_LATITUDE:
				case UIE_LOCATION_LONGITUDE:
				case UIE_LOCATION_ALTITUDE:
				case UIE_LOCATION_HEADING:
				case UIE_LOCATION_SPEED:
				case UIE_LOCATION_TIMESTAMP:
				case UIE_LOCATION_STATUS:
				case UIE_LOCATION_LATITUDE_DEG:
				case UIE_LOCATION_LATITUDE_MIN:
				case UIE_LOCATION_LATITUDE_SEC:
				case UIE_LOCATION_LATITUDE_MIL_SEC:
				case UIE_LOCATION_LONGITUDE_DEG:
				case UIE_LOCATION_LONGITUDE_MIN:
				case UIE_LOCATION_LONGITUDE_SEC:
				case UIE_LOCATION_LONGITUDE_MIL_SEC:
				case UIE_LOCATION_UNCERTAINTY_HORIZONTAL:
				case UIE_LOCATION_UNCERTAINTY_VERTICAL:
				case UIE_LOCATION_LATITUDE_DECIMAL_MIN:
				case UIE_LOCATION_LONGITUDE_DECIMAL_MIN:
					result = true;
					break;
				case UIE_LOCATION_PLATFORM_SPECIFIC_ERROR_CODE:
				default:
					break;
			}
		}
		cc.setReturnValue(new Boolean(result));
	}

	/**
	 * Reads an int and a string argument, changes no setting and returns OK.
	 */
	private void setStringParam (CallContext cc) {
		int result = UIE_LOCATION_OK;
		
		Object[] params = new Object[]{TYPE_INTEGER, TYPE_STRING}; // # of arguments for this method.  
		if (cc.getParameters(params)) {

		}
		
		cc.setReturnValue(new Integer(result));

	}
	
	/**
	 * Returns an empty string for any id.
	 */
	private void getStringParam(CallContext cc) {
		log("getStringParam()");
		String result = "";
		
		Object[] params = new Object[]{TYPE_INTEGER}; // # of arguments for this method.  
		if (cc.getParameters(params)) {
			
		}
		
		cc.setReturnValue(result);
	}
	
	/**
	 * Resets every setting and the position fields and always returns OK; the
	 * _deviceLBSReadyStatus set here is recomputed whenever getParam asks for it.
	 */
	private int setDefaults() {
		int result = UIE_LOCATION_OK;
		
		_carrier = UIE_LOCATION_CARRIER_NO_REQUIREMENT;
		_mode = UIE_LOCATION_MODE_ONE_SHOT;
		_accuracy = UIE_LOCATION_ACCURACY_COARSE;
		_cost = UIE_LOCATION_COST_NO;
		_powerConsumption = UIE_LOCATION_POWER_CONSUMPTION_NO_REQUIREMENT;
		_minDistanceNotify = 5; // 5 meters;
		_minTimeIntervalNotify = 120000; // 2 minutes
		_deviceLBSReadyStatus = UIE_LOCATION_DEVICE_LBS_READY_YES;
		_timeout = -1; // no timeout
		
		_debugLatOffset = 0;
		_debugLongOffset = 0;
		
		/*
		 *  Initialize latitude and longitude to null island
		 */
		
		decimalDeg2DegMinSec(0.0, _latitude, _debugLatOffset);
		decimalDeg2DegMinSec(0.0, _longitude, _debugLongOffset);
		_speed = 0;
		_heading = 0.0f;
		_altitude = 0;
		_timestamp = 0;
		
		return result;
	}

	/**
	 * The offsets apply from the next conversion in sendLocation; no return value is set on cc,
	 * and init() resets both to 0.
	 */
	private void setDebugLocationOffset(CallContext cc)
	{
		Object[] params = new Object[]{TYPE_INTEGER, TYPE_INTEGER}; // # of arguments for this method.  
		if (cc.getParameters(params)) {
			_debugLatOffset = ((Integer)params[0]).intValue();
			_debugLongOffset = ((Integer)params[1]).intValue();
		}
	}
	
	/**
	 * Acts only on the primary-thread opcode and always returns 0; the event it builds follows
	 * whatever _callbackOperation holds when it runs.
	 */
	public int callback(int opcode, Object arg) {
		log("callback() "+opcode+" "+_callbackOperation);
		if(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD == opcode )
		{
			switch(_callbackOperation) {
				case UIE_LOCATION_CALLBACK_OP_ON_LOCATION_UPDATE:
					{
						log("callback() UIE_LOCATION_CALLBACK_OP_ON_LOCATION_UPDATE");
						Object[] rec = new Object[6];
						// Reads under the same lock sendLocation writes with, so the six values
						// come from one fix; heading is truncated to whole degrees here, unlike
						// getInfo's scaled value.
						synchronized(_longitude)
						{
							rec[0] = new Integer(_latitude._microDeg);
							rec[1] = new Integer(_longitude._microDeg);
							rec[2] = new Integer(_altitude);
							rec[3] = new Integer((int) _heading);
							rec[4] = new Integer(_speed);
							rec[5] = new Integer(_timestamp);
						}
						getServices().fireEvent(0, UIE_LOCATION_EVENT_ONLOCATIONUPDATE, rec);
					}
					break;
				case UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG:
					{
						log("callback() UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG");
						Object[] rec = new Object[2];
						rec[0] = new Integer(_errorCode);
						// A non-null arg, such as start()'s provider failure text, becomes the
						// message.
						if(arg != null ) {
							rec[1] = new String(arg.toString());
						} else {
							// _msg is never assigned another value, so the message is empty.
							rec[1] = new String(_msg);
						}
					
						getServices().fireEvent(0, UIE_LOCATION_EVENT_ONERRORMSG, rec);
					}
					break;
				case UIE_LOCATION_CALLBACK_OP_ON_DEBUG_MSG:
					{
						log("callback() UIE_LOCATION_CALLBACK_OP_ON_DEBUG_MSG");
						Object[] rec = new Object[2];
						if(arg != null)
						{
							// A debug arg must be an ArrayList holding an Integer code then a
							// String message; other shapes fail the casts.
							ArrayList alist = (ArrayList)arg;
							rec[0] = (Integer)alist.get(0);
							rec[1] = (String)alist.get(1);
						} else {
							rec[0] = new Integer(_debugCode);
							rec[1] = new String(_msg);
						}
						
						getServices().fireEvent(0, UIE_LOCATION_EVENT_ONDEBUGMSG, rec);
					}
					break;
				default:
					log("default error");
			}
		}
		return 0;
	}

	
	/**
	 * In one-shot modes the listener is removed and status set to STOPPED before processing, so
	 * processLocation does not rearm the timeout and, with _location cleared, takes this fix as
	 * is.
	 */
	public void onLocationChanged(Location location) {

		log("locationUpdated()");
		if(_trackingMode == false)
		{
			stop();
		}
		processLocation(location);
	}

	/**
	 * Only OUT_OF_SERVICE acts: updates stop and an error event with UIE_LOCATION_ERROR follows;
	 * AVAILABLE and TEMPORARILY_UNAVAILABLE are ignored.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {		
		log("providerStateChanged() "+status);
		switch(status)
		{
			case LocationProvider.OUT_OF_SERVICE:
			{
				stop();
				_errorCode = UIE_LOCATION_ERROR;
    	        _callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_ERROR_MSG;
    	        getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, null);
			}
			break;
			case LocationProvider.AVAILABLE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
			default:
				break;
		}
	}
	
	/**
	 * Disabling or enabling a provider only logs; the session carries on.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		log("onProviderDisabled()");

	}

	@Override
	public void onProviderEnabled(String provider) {
		log("onProviderEnabled()");
	}
	
	
	/**
	 * This is reached only from onLocationChanged. The pending timeout is stopped before sending
	 * and restarted after while the request goes on, so each delivered fix resets the timeout
	 * window.
	 */
	private void processLocation(Location location) {
		log("processLocation() ");
		if(location != null)
		{
			stopTimeout();
			if(_dualMode)
			{
				log("processLocation() dual mode");
				_mostRecentUnusedLocation = null;
				// With both fixes carrying accuracy the smaller getAccuracy() wins: previous 10 m
				// against new 50 m parks the new fix, while a tie or better new fix replaces
				// _location. A new fix without accuracy is parked if the previous has one;
				// otherwise it is taken.
				if(location.hasAccuracy() && _location != null && _location.hasAccuracy())
				{
					if(_location.getAccuracy() < location.getAccuracy())
					{
						// previous value is more accurate
						_mostRecentUnusedLocation = location;
					} else {
						// new value is at least as accurate, use it
						_location = location;
					}
				} else if(_location != null && _location.hasAccuracy()){
					// location has no accuracy, previous location has accuracy use previous value
					_mostRecentUnusedLocation = location;
				} else {
					_location = location;
				}
				
				if(_mostRecentUnusedLocation != null)
				{
					// A parked fix newer than _location replaces it once _location is older than
					// max(_timeout, _minTimeIntervalNotify): with timeout -1 and the 120000 ms
					// default, a 10 m fix 130 s old yields to a newer 50 m fix. A parked fix not
					// newer than _location is dropped.
					if(_location.getTime() < _mostRecentUnusedLocation.getTime())
					{
						
						int timeout = (_timeout > _minTimeIntervalNotify)?_timeout:_minTimeIntervalNotify;
						long elapsed = System.currentTimeMillis() - _location.getTime();
						if(elapsed > timeout)
						{
							_location = location;
							_mostRecentUnusedLocation = null;
						}
					} else {
						_mostRecentUnusedLocation = null;
					}
				}
				log("processLocation() sending new update "+(_mostRecentUnusedLocation == null));
				// Dual mode always sends _location, which may be the previous fix sent again.
				location = _location;
			}

			sendLocation(location);

			// Rearms only while STARTED; after a one-shot fix stop() has already set STOPPED.
			if (_status == UIE_LOCATION_STATUS_STARTED) {
				startTimeout();
			}
		}
	}
	
	/**
	 * Writes the fix into the shared fields under the _longitude lock, then requests the update
	 * event; altitude, speed and accuracy are truncated to ints and vertical uncertainty copies
	 * the horizontal value.
	 */
	private void sendLocation(Location location) {
		double lat;
		double lon;

		log("sendLocation()");
		if(location != null)
		{
			lon = location.getLongitude();
			lat = location.getLatitude();
			
			// keep the position consistent while the callback reads it
			synchronized(_longitude)
			{
	            // Convert decimal degrees to degree min sec
		        decimalDeg2DegMinSec(lon, _longitude, _debugLongOffset);
		        decimalDeg2DegMinSec(lat, _latitude, _debugLatOffset);
	            
		        double alt = location.getAltitude();
		        _altitude = (int) alt;
		        
				float speed = location.getSpeed();

				_speed = (int) speed;
				_heading = location.getBearing();

				_timestamp = (int) (location.getTime()/1000);

				float uncertainty = location.getAccuracy();
				_uncertaintyHorizontal = (int) uncertainty;
				_uncertaintyVertical = _uncertaintyHorizontal;
			}

        	_callbackOperation = UIE_LOCATION_CALLBACK_OP_ON_LOCATION_UPDATE;
	        log("lat "+_latitude._microDeg+" lon "+_longitude._microDeg);
	        getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, null);
	        log("getServices().extra called");
		}
	}
	
	/**
	 * Holder for one coordinate in several forms, all filled together by decimalDeg2DegMinSec;
	 * _val keeps the offset-adjusted decimal degrees.
	 */
	class Position	{
		double _val;
		int _deg;
		int _min;
		int _decimalMin;
		int _sec;
		int _milSec;
		int _microDeg;
		Position() {
			_val = 0.0;
			_deg = 0;
			_min = 0;
			_decimalMin = 0;
			_sec = 0;
			_milSec = 0;
			_microDeg = 0;
		}
	}
	
	/**
	 * Splits decimal degrees plus offset / 1e6 into parts: -12.75 gives _deg -12, _min 45 and
	 * _microDeg -12750000, while 0.0125 gives _min 0, _decimalMin 7500 and _sec 45. Only _deg and
	 * _microDeg keep the sign, and values between -1 and 0 give _deg 0.
	 */
	private void decimalDeg2DegMinSec(double decimalDeg, Position _coord, int offset) {
        double val;
        double rem;

        log("decimalDeg2DegMinSec()");
		
		// Add the debug offset
		val = decimalDeg + (double) offset / LOC_MULTIPLIER;
    
		_coord._val = val;
        
        _coord._deg = (int) val;
        rem = val - _coord._deg;
        
        // Minutes and seconds come from the absolute fraction, so they stay non-negative for
        // southern and western coordinates.
        if(rem < 0)
        {
            rem = 0 - rem;
        }
        
        val = rem * 60;
        _coord._min = (int) val;
        rem = val - _coord._min;
        
        // minute fraction in 1/10000 minutes, rounded
        double decimalMin = rem * 10000;
        _coord._decimalMin = (int) decimalMin;
        if(decimalMin - _coord._decimalMin >= .50) {
            _coord._decimalMin += 1;
        }
        val = rem * 60;
        _coord._sec = (int) val;
        rem = val - _coord._sec;
        val = rem * 1000;
        _coord._milSec = (int) val;
        // Computed from the whole adjusted value, so it keeps both the sign and the debug offset.
        _coord._microDeg = (int)(LOC_MULTIPLIER * _coord._val);
    }
	
	/**
	 * Activity.runOnUiThread runs the task at once when already on the UI thread and otherwise
	 * posts it.
	 */
	protected void runOnUIThread(Runnable runnable){
        _activity.runOnUiThread(runnable);
    }
}
