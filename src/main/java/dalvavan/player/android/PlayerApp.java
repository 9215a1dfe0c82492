/*
 * Runs a script player inside an Android activity and supplies the platform services that the
 * Player engine calls back into. The activity builds a full-screen PlayerView and creates and
 * starts the Player on the view's first size change. It forwards keys, touches and menu choices
 * into the player's queues. The drawing primitives paint onto renderCanvas, which is set only
 * while render() runs player.display(this). Other services cover text measuring and wrapping,
 * MediaPlayer sound threads, HTTP and asset reads, file-backed property bags, and a byte-limited
 * scratch pad kept in memory under the spMap lock and written to a private file on pause or stop.
 */
package dalvavan.player.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.google.ads.iba.AdMobConversionPing;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Image;
import com.dalvavan.player.component.PaintContext;

import components.uie_NativeMenu.uie_NativeMenu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import dalvavan.player.KeyMapping;
import dalvavan.player.Player;
import dalvavan.player.RemoteObject;
import dalvavan.player.generic.TextHelper;

public final class PlayerApp extends Activity
  implements dalvavan.player.generic.PlayerApp, Runnable
{

  /**
   * Within this class the action string only serves as the prefix of the wake-lock tag built in
   * onResume.
   */
  public static final String ACTION_NOTIFY_ON_RESUME
    = "dalvavan.player.android.ACTION_NOTIFY_ON_RESUME";

  private static final String LOGTAG = "uie";

  /**
   * Reported for PROP_STR_PLATFORM as "Android", then os.name and os.version, each appended after
   * a comma only when that system property is set.
   */
  private static final String PLATFORM;
  static {
    String p = "Android";
    String x = System.getProperty("os.name");
    if (x != null) {
      p += "," + x;
    }
    x = System.getProperty("os.version");
    if (x != null) {
      p += "," + x;
    }
    PLATFORM = p;
  }

  /**
   * Menu item id of the first function label; label index k gets id k + ID_F1, and
   * onOptionsItemSelected subtracts ID_F1 again to reach KEY_F1 + k.
   */
  private static final int ID_F1       = 1;

  /**
   * Keys read from the properties file loaded in onCreate; the cache length and home URL go to the
   * Player, and the user agent goes into readUrl's header.
   */
  private static final String PROP_CACHE = "UJinn-X-CacheLen";
  private static final String PROP_HOME = "uieplayer.home";
  private static final String PROP_USER_AGENT = "http_user_agent";

  private static final String PROPS_FILENAME = "uieplayer.properties";

  private static final String DEFAULT_HOME = "";

  /**
   * Cache length handed to the Player when the property is missing or not a valid integer.
   */
  private static final int DEFAULT_CACHE = 1;

  /**
   * Scratch pad budget of 1000 * 1024 = 1,024,000 bytes, shared by locked and unlocked entries.
   */
  private static final int DEFAULT_SP_SIZE = 1000 * 1024;

  /**
   * HTTP connect timeout for readUrl, in milliseconds (40 s).
   */
  private static final int CONN_TIMEOUT = 40 * 1000;

  /**
   * HTTP socket read timeout for readUrl, in milliseconds (60 s).
   */
  private static final int READ_TIMEOUT = 60 * 1000;

  /**
   * Passed to player.start as the key map argument.
   */
  private static final String DEFAULT_KEYMAP = null;

  private static final String EXT_WAV = ".wav";
  private static final String EXT_MP3 = ".mp3";
  private static final String EXT_MID = ".mid";

  /**
   * KEY_NONE is Integer.MIN_VALUE and marks keys that keyConvert leaves to the system; KEY_F1 is
   * the value just above it and F2 the next, so these codes cannot collide with the negated key
   * codes or the character codes keyConvert also returns.
   */
  private static final int KEY_NONE = -Integer.MAX_VALUE - 1;

  // player key codes of the function keys F1, F2, ...
  private static final int KEY_F1 = KEY_NONE + 1;

  /**
   * Android key codes are shifted up by 0xFFFF so they land above every 16-bit character code
   * returned for letter keys; for example KEYCODE_BACK (4) becomes 65539.
   */
  private static final int PK_OFFSET = 0xFFFF;
  private static final int PK_BACK = PK_OFFSET + KeyEvent.KEYCODE_BACK;
  private static final int PK_BACKSPACE = PK_OFFSET + KeyEvent.KEYCODE_DEL;
  private static final int PK_UP = PK_OFFSET + KeyEvent.KEYCODE_DPAD_UP;
  private static final int PK_DOWN = PK_OFFSET + KeyEvent.KEYCODE_DPAD_DOWN;
  private static final int PK_LEFT = PK_OFFSET + KeyEvent.KEYCODE_DPAD_LEFT;
  private static final int PK_RIGHT = PK_OFFSET + KeyEvent.KEYCODE_DPAD_RIGHT;
  private static final int PK_FIRE = PK_OFFSET + KeyEvent.KEYCODE_DPAD_CENTER;
  /**
   * Space is reported as its character code 32, the same value a letter key path would produce for
   * a character.
   */
  private static final int PK_SPACE = ' ';

  /**
   * Base flags of every text paint made by getTextPaint; underlining is added per style.
   */
  private static final int TEXT_PAINT_FLAGS =
    Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG;

  /**
   * Duration of the wake lock taken in onResume; the lock releases itself after this time.
   */
  private static final long WAKELOCKTIME = 10000; // 10 seconds
 
  /**
   * Static copies of the view size updated in onSizeChanged, readable by other classes without a
   * reference to the activity.
   */
  public static int playerViewWidth = 0;
  public static int playerViewHeight = 0;
  

  /**
   * Stack size requested for the player worker thread created by createWorkerThread (65,536
   * bytes).
   */
  private static final int WORKER_STACK_SIZE = (64*1024);

  /**
   * One shared transfer mode for image(), so each drawn bitmap blends over what is already on the
   * canvas.
   */
  private static final Xfermode SRC_OVER
    = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
 
  static {
    // Binds the player's accelerator names to the key codes that keyConvert and the menu produce;
    // F2 is KEY_F1 + 1, matching the second function label's menu id.
    KeyMapping.registerAccel(Player.ACCEL_F1, KEY_F1);
    KeyMapping.registerAccel(Player.ACCEL_F2, KEY_F1 + 1);
    KeyMapping.registerAccel(Player.ACCEL_FIRE, PK_FIRE);
    KeyMapping.registerAccel(Player.ACCEL_LEFT, PK_LEFT);
    KeyMapping.registerAccel(Player.ACCEL_RIGHT, PK_RIGHT);
    KeyMapping.registerAccel(Player.ACCEL_UP, PK_UP);
    KeyMapping.registerAccel(Player.ACCEL_DOWN, PK_DOWN);
    KeyMapping.registerAccel(Player.ACCEL_BACK, PK_BACK);
    KeyMapping.registerAccel(Player.ACCEL_BACKSPACE, PK_BACKSPACE);
    KeyMapping.registerAccel(Player.ACCEL_UNLOAD, Player.KEY_UNLOAD);
  }

  /**
   * First int of the scratch pad file; spBuild loads nothing from a file that starts with any
   * other value.
   */
  private static final int SP_MAGIC = 0x534C7634; // 'SLv4'
  /**
   * Private file holding the persisted scratch pad, written by spPersist and deleted by spLoad
   * once read.
   */
  private static final String SP_NAME = "_scratch.dat";
  /**
   * Maximum total bytes of all scratch pad values; spPut evicts entries to stay within it.
   */
  private final int spMaxSize = DEFAULT_SP_SIZE;
  /**
   * Keys that spPut never evicts; spLockedSize holds the sum of their value lengths.
   */
  private final Set<String> spLocked = new HashSet<String>();
  /**
   * Metrics object reused by getFontBaseline and getFontHeight instead of allocating one per call.
   */
  private final Paint.FontMetricsInt fmiScratch =
    new Paint.FontMetricsInt();

  /**
   * Menu group that onPrepareOptionsMenu clears and refills on every preparation.
   */
  private final static int GROUP_FN = 1;

  /**
   * Filled from the asset properties file in onCreate and read by all getAppProperty overloads and
   * by getFontSize.
   */
  private final Properties props = new Properties();
  /**
   * Two function-key labels, written by setFunctionLabels and copied by onPrepareOptionsMenu under
   * this array's own lock; its length is reported as the function-key count.
   */
  private final String[] itemTitle = new String[2];

  /**
   * One clip per resource while it plays; a clip removes its own entry when its thread ends, and
   * playSound ignores a resource that still has an entry.
   */
  private final Map<RemoteObject, AudioClip> clipMap =
    new HashMap<RemoteObject, AudioClip>();

  private View view;
  private AbsoluteLayout frame;
  private String locale;
  private String devcap;
  private String homeUrl;
  private int cacheLen;
  private String userAgent;
  private boolean isColor;
  private int colorDepth;
  private int viewWidth;
  private int viewHeight;
  private Bitmap bitmapBuffer;
  private Canvas canvasBuffer;
  private Canvas renderCanvas;
  /**
   * Null until the first onSizeChanged creates it, so most callbacks check it before use.
   */
  protected Player player;
  private uie_NativeMenu nativeMenu;
  private uie_NativeMenu.NativeMenuItem[] nativeMenuItems;
  /**
   * Scratch pad values by key; spList orders the same keys from most to least recently used, and
   * spSize is the sum of all value lengths.
   */
  private final Map<String, byte[]> spMap = new HashMap<String, byte[]>();
  private final List<String> spList = new ArrayList<String>();
  private int spSize;
  private int spLockedSize;
  /**
   * True once the pad file has been read into memory; spFlush clears it after persisting so the
   * next access reads the file again.
   */
  private boolean spLoaded;

  /**
   * Inputs and result of the last getFontSize lookup, which returns the stored result when the
   * same size, style and face arrive again.
   */
  private int lastSize = -1;
  private int lastStyle = -1;
  private int lastFace = -1;
  private int lastFontSize = -1;

  /**
   * Current text editor overlay, created by showEditor and cleared by hideEditor, both on the UI
   * thread.
   */
  protected EditText editor;

  /**
   * Component waiting for an activity result; only one request can be pending at a time.
   */
  private Component mActivityRequester;

  public PlayerApp() {
  }

  @Override
  public void onCreate(Bundle icicle) {
    // The Player is not created here; it waits for the view's first size in onSizeChanged, because
    // the device capability string needs the view's width and height.
    super.onCreate(icicle);
    
	getWindow().setFormat(PixelFormat.TRANSPARENT);

    frame = new AbsoluteLayout(this);
    frame.setLayoutParams(new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.FILL_PARENT,
      ViewGroup.LayoutParams.FILL_PARENT));

    view = new PlayerView(this);

    view.setLayoutParams(new AbsoluteLayout.LayoutParams(
      ViewGroup.LayoutParams.FILL_PARENT,
      ViewGroup.LayoutParams.FILL_PARENT, 0, 0));

    view.setFocusable(true);
    view.setFocusableInTouchMode(true);
    frame.addView(view);
    setContentView(frame);
    // After 500 ms, on API level 14 and above, the frame is checked through reflection and, when
    // hardware accelerated, switched to a software layer; any failure is only logged.
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
    	@Override
        public void run() {
			if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try{
				    // switch a hardware accelerated frame to a software layer
				    Method m = frame.getClass().getMethod("isHardwareAccelerated", new Class[0]);
				    Object hwAcceleratedFlagObj = m.invoke(frame);
				    if (hwAcceleratedFlagObj != null && hwAcceleratedFlagObj instanceof Boolean) {
				    	boolean isAccelerated = ((Boolean) hwAcceleratedFlagObj).booleanValue();
				    	if (isAccelerated) {
							m = frame.getClass().getMethod("setLayerType", new Class[] {Integer.TYPE, Paint.class});
							m.invoke(frame, new Object [] {Integer.valueOf(View.LAYER_TYPE_SOFTWARE),null});
				    	}
				    }
				}catch(Exception e){
					Log.v(LOGTAG, "Failure trying to determine/set hardware acceleration mode", e);
				}	
			}
    	}
    }, 500);
    // Publishes the frame through ViewMgr's static field for code that adds views to it.
    ViewMgr.rootView = frame;
    // If the properties asset is missing or unreadable, the error is logged and props stays empty,
    // so every property falls back to its default.
    try {
      final InputStream in = getAssets().open(PROPS_FILENAME);
      try {
        props.load(in);
      } finally {
    	  in.close();
      }
    } catch (Exception ex) {
      Log.e(LOGTAG, "onCreate", ex);
    }

    // Home URL passed to player.start on the first size change.
    homeUrl = getAppProperty(PROP_HOME, DEFAULT_HOME);

    // A non-numeric value such as "abc" is logged and replaced by DEFAULT_CACHE (1).
    cacheLen = getAppProperty(PROP_CACHE, DEFAULT_CACHE);
    
    
    
    userAgent = getAppProperty(PROP_USER_AGENT);
    AdMobConversionPing pinger = new AdMobConversionPing(this,"YOUR_ADMOB_APP_ID","AdMobConversionPing");
    pinger.execute();

  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The labels are copied under their lock because setFunctionLabels may change them from
    // another thread while the menu is built.
    final String[] items;
    synchronized (itemTitle) {
      items = itemTitle.clone();
    }

    // Removing the group first keeps items from piling up across preparations; processed is the
    // count of items left outside this group.
    menu.removeGroup(GROUP_FN);
    final int processed = menu.size();
    // A registered native menu replaces the function labels; its items get ids equal to their
    // array index, and icon failures are ignored.
    if (nativeMenu != null) {
    	for (int key=0; key < nativeMenuItems.length; key++) {
 	       MenuItem item = menu.add(GROUP_FN, key, Menu.NONE, nativeMenuItems[key].getLabel());
 	       if(nativeMenuItems[key].getIconId() >= 0){
 	    	   try{item.setIcon(nativeMenuItems[key].getIconId());}catch(Exception e){}
 	       }
 	       String shortcut = nativeMenuItems[key].getShortcut();
 	       if (shortcut != null && shortcut.length() > 0){
 	 	      item.setAlphabeticShortcut(shortcut.charAt(0));
 	       }
         }
    } else {
	    // Empty or null labels produce no item; label index k gets id k + ID_F1, so the first
	    // label has id 1.
	    for (int key=items.length; --key >=0; ) {
	      final String item = items[key];
	      if (item != null && item.length() > 0) {
	        menu.add(GROUP_FN, key + ID_F1, Menu.NONE, item);
	      }
	    } 	
    }
    // Reports the menu as shown when this method added any item, even if the superclass would not
    // show it.
    boolean added = menu.size() > processed;
    final boolean superresult = super.onPrepareOptionsMenu(menu);
    return added || superresult;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	// With a native menu every selection goes to its callback as event code 8 with the item id,
	// which is the item's array index.
	if (nativeMenu != null){
		int key = item.getItemId();
		Integer selId = new Integer(key);
		// 8: menu item selected
		nativeMenu.callback(8, selId);
		return true;
	}
    // A function item with id 2 is queued as key KEY_F1 + 1, the F2 accelerator key.
    if (player != null &&
        item.getGroupId() == GROUP_FN) 
    		{
      final int key = item.getItemId();
      player.queueKeyPress(KEY_F1 + (key - ID_F1));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  @Override
  public void registerOptionsMenuCommands(Object[] commands)
  {
	  // A null array clears the native menu so the function labels are used again; otherwise
	  // element 0 must be the menu and element 1 its item array.
	  if(commands == null){
		  nativeMenu = null;
	  } else {
		  nativeMenu = (uie_NativeMenu)commands[0];
		  nativeMenuItems = (uie_NativeMenu.NativeMenuItem[])commands[1];
	  }
	  
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Key events before the player exists, or keys converted to KEY_NONE, go to the system, which
    // keeps call, volume and menu keys working.
    if (player != null) {
      int key = keyConvert(keyCode, event);
      if (key != KEY_NONE) {
        player.queueKeyDown(key);
        // Each key-down is queued both as a down and as a press; key-ups queue only the release.
        player.queueKeyPress(key);
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (player != null) {
      int key = keyConvert(keyCode, event);
      if (key != KEY_NONE) {
        player.queueKeyUp(key);
        return true;
      }
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Read once into a local so a concurrent change of the field does not affect this event.
    final Player player = this.player;
    if (player != null) {
      final int[] xy = new int[2];
      view.getLocationOnScreen(xy);
      // Coordinates are shifted into the view using its position on screen; for example, with the
      // view at (0, 50) a touch at y = 120 becomes y = 70.
      int x = Math.round(event.getX()) - xy[0];
      int y = Math.round(event.getY());
      if (y < 0) {
        y = y + xy[1];
      } else {
        y = y - xy[1];
      }
     
      // Down and up also queue the select variants, and each handled action requests focus for the
      // view so later key events reach it; other actions go to the superclass.
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        player.queuePointerDown(x, y);
        player.queuePointerOnSelectDown(x, y);
        view.requestFocus();
        return true;
      case MotionEvent.ACTION_MOVE:
        player.queuePointerMoved(x, y);
        view.requestFocus();
        return true;
      case MotionEvent.ACTION_UP:
        player.queuePointerUp(x, y);
        player.queuePointerOnSelectUp(x, y);
        view.requestFocus();
        return true;
      default:
        break;
      }
    }

    return super.onTouchEvent(event);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Before pausing, the scratch pad is written to its file and unloaded, and every playing clip
    // is signalled to stop.
    if (player != null) {
      player.pause();

      // flush the scratch pad to disk
      spFlush();
      stopAllSound(); 
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (player != null) {
      // The wake lock turns the screen on, keeps it bright and frees itself after WAKELOCKTIME, so
      // no release call is needed.
      final PowerManager pm =
        (PowerManager) getSystemService(POWER_SERVICE);
      PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
        | PowerManager.ACQUIRE_CAUSES_WAKEUP
        | PowerManager.ON_AFTER_RELEASE, ACTION_NOTIFY_ON_RESUME + " " +
        "WAKELOCK"); 
      wl.acquire(WAKELOCKTIME);

      player.resume();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Lets the player run its quit handling when the activity is destroyed.
    if (player != null) {
      player.processQuit();
    }
  }

  private void createPlayer() {
    isColor = true;
    colorDepth = 16;

    // Device capability sent as a request header, e.g. a 480x800 view gives "480,800,true,16".
    devcap = viewWidth + "," + viewHeight + "," + isColor + "," + 
      colorDepth;
    final Configuration con = getResources().getConfiguration();
    final String lang = con.locale.getLanguage();
    final String country = con.locale.getCountry();
    // Locale header value, e.g. "en-US", or just "en" when the configuration has no country.
    locale = "".equals(country) ? lang : (lang + "-" + country);
    player = new Player(this, cacheLen);
  }


  public AbsoluteLayout getFrame(){
	  return this.frame;
  }

  protected void display(Canvas canvas) {
    // Rendering is serialized on the player's monitor; any Throwable is reported through showError
    // rather than thrown to the view.
    assert player != null;

    try {
      synchronized (player) {
        if (bitmapBuffer != null) {
          canvas.drawBitmap(bitmapBuffer, 0, 0, null);
        } else {
          render(canvas, 0, 0, viewWidth, viewHeight);
        }
      }
    } catch (final Throwable ex) {
      player.showError("Paint Error", ex);
    }
  }

  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    viewWidth = w;
    viewHeight = h;
    playerViewWidth = w;
    playerViewHeight = h;

    // Old size 0x0 marks the first layout, which creates and starts the player; later size changes
    // only notify it.
    if (oldw == 0 && oldh == 0) {
      assert player == null;
      createPlayer();
      player.start(homeUrl, null, DEFAULT_KEYMAP);
    } else {
      player.notifyResize();
    }
  }

  
  /**
   * Lets code called during player.display swap the target canvas; render posts a swapped canvas
   * to the saved surface afterwards.
   */
  public void setRenderCanvas(Canvas  canvas) {
	renderCanvas = canvas;  
  }
  
  public Canvas getRenderCanvas() {
	return renderCanvas;  
  }
    
  private void render(Canvas canvas, int x, int y, int w, int h) {
    // The clip save here is the level that restoreClip pops and re-saves, and that the finally
    // block restores.
    canvas.save(Canvas.CLIP_SAVE_FLAG);
    canvas.clipRect(x, y, x + w, y + h);
    renderCanvas = canvas;
    try {
      player.display(this);
      // If display replaced the canvas and a surface holder was saved, the replacement canvas is
      // posted to the surface and ViewMgr's surface state is reset.
      SurfaceHolder sh = ViewMgr.savedSurfaceHolder;
      if(sh != null && renderCanvas != canvas) {
    	  sh.unlockCanvasAndPost(renderCanvas);
    	  System.err.println("Done using Surface Canvas");
    	  ViewMgr.savedSurfaceHolder = null;
    	  ViewMgr.canvasLocked = false;
      }
    } finally {
      // Cleared so that drawing primitives only have a canvas while render is running.
      renderCanvas = null;
      canvas.restore();
    }
  }


  public synchronized boolean startActivityForResult(Intent intent,
	        int requestCode,Component requester)
  {
	  // Only one request may be pending; a second call is logged and returns false without
	  // starting the activity.
	  if (mActivityRequester == null) {
          mActivityRequester = requester;
          super.startActivityForResult(intent,requestCode);
          return true;
	  } else {
		  Log.w(LOGTAG,"Received Activity start request but there is already a request active");
		  return false;
	  }
  }
  
  @Override
  public synchronized void onActivityResult(int requestCode,
	        int resultCode, Intent data) 
  {
	  // The result goes to the requester that started the request, and clearing it allows the next
	  // request.
	  if (mActivityRequester == null) {
		  Log.w(LOGTAG,"Received Activity result but no request active");
	  } else {
		  mActivityRequester.onActivityResult(requestCode,resultCode,data);
		  mActivityRequester = null;
	  }
  }
  
  @Override
  public Thread createWorkerThread() {
    // The returned thread runs this activity's run(), which enters the player's evaluation loop.
    return new Thread(null, this, "uieworker", WORKER_STACK_SIZE);
  }

  @Override
  public void run() {
    player.evalLoop();
  }

  @Override
  public String getAppProperty(String key) {
    return props.getProperty(key);
  }

  @Override
  public String getAppProperty(String key, String defaultValue) {
    return props.getProperty(key, defaultValue);
  }

  private int getAppProperty(String key, int defaultValue) {
    // A missing key yields the default; an unparsable value is logged and also yields the default,
    // while "12" yields 12.
    final String svalue = props.getProperty(key);
    int result = defaultValue;
    if (svalue != null) {
      try {
        result = Integer.parseInt(svalue);
      } catch (final NumberFormatException ex) {
        Log.e(LOGTAG, key, ex);
      }
    }
    return result;
  }

  @Override
  public boolean isSupported(int featureId) {
    final boolean result;
    // The listed features are always claimed; all others are answered by the Player's own static
    // check.
    switch (featureId) {
    case Player.FEATURE_POLYGON_BG:
    case Player.FEATURE_OVAL:
    case Player.FEATURE_PROPERTY_BAG:
    case Player.FEATURE_STYLUS_EVENT_XY:
    case Player.FEATURE_BROWSE_TO:
    case Player.FEATURE_PHONE_TO:
    case Player.FEATURE_SOUND:
    case Player.FEATURE_PERSIST_CACHE:
    case Player.FEATURE_BOX_CLIP:
    case Player.FEATURE_IMG_PNG:
    case Player.FEATURE_IMG_JPG:
    case Player.FEATURE_IMG_GIF:
    case Player.FEATURE_SND_WAV:
    case Player.FEATURE_SND_MID:
    case Player.FEATURE_SND_MP3:
    case Player.FEATURE_IMAGE_ALPHA:
    case Player.FEATURE_ROUND_RECT_ARC:
    case Player.FEATURE_IMAGE_SCALING:
    case Player.FEATURE_COLOR_ALPHA:
      result = true;
      break;
    default:
      // delegate other features to the player
      result = Player.isSupported(featureId);
    }
    return result;
  }

  @Override
  public boolean getBooleanProperty(int propertyId) {
    // Unknown property ids answer false.
    boolean result = false;
    switch (propertyId) {
    case Player.PROP_BOOL_IS_COLOR:
      result = isColor;
      break;
    case Player.PROP_BOOL_HAS_STYLUS:
      result = true;
      break;
    case Player.PROP_BOOL_HAS_TRANS:
      result = true;
      break;
    default:
    }
    return result;
  }

  @Override
  public int getIntProperty(int propertyId) {
    int result = 0;
    switch (propertyId) {
    case Player.PROP_INT_SCREEN_WIDTH:
      result = viewWidth;
      break;
    case Player.PROP_INT_SCREEN_HEIGHT:
      result = viewHeight;
      break;
    case Player.PROP_INT_COLOR_DEPTH:
      result = colorDepth;
      break;
    // Unknown ids answer 0; the edit box limit is fixed at 999 and the function-key count is the
    // label array's length, 2.
    case Player.PROP_INT_EDIT_BOX_MAX_SIZE:
      result = 999;
      break;
    case Player.PROP_INT_FN_KEY_COUNT:
      result = itemTitle.length;
      break;
    default:
    }
    return result;
  }

  @Override
  public String getStringProperty(int propertyId) {
    // Unknown ids answer an empty string; the locale is null until createPlayer has run.
    String result = "";
    switch (propertyId) {
    case Player.PROP_STR_LOCALE:
      result = locale;
      break;
    case Player.PROP_STR_IMAGE_EXT:
      result = "png";
      break;
    case Player.PROP_STR_SOUND_EXT:
      result = "mid";
      break;
    case Player.PROP_STR_PLATFORM:
      result = PLATFORM;
      break;
    default:
    }
    return result;
  }

  @Override
  public int getHeight() {
    return viewHeight;
  }

  @Override
  public int getWidth() {
    return viewWidth;
  }

  @Override
  public void repaintNow(final int x, final int y,
    final int w, final int h)
  {
	if (canvasBuffer != null) {
    	render(canvasBuffer, x, y, w, h);
    }
    // The invalidate is posted to the UI thread with the right and bottom edges computed as x + w
    // and y + h.
    view.post(new Runnable() {
      @Override
      public void run() {
        view.invalidate(x, y, x + w, y + h);
      }
    });
  }

  @Override
  public void setFunctionLabels(String[] labels) {
    Log.i(LOGTAG, Arrays.toString(labels));

    // Up to two labels are kept; unused slots become null and extra labels are dropped, so
    // ["Back"] gives {"Back", null}. A null array throws NullPointerException.
    final int cnt = labels.length;
    synchronized (itemTitle) {
      for (int key = itemTitle.length; --key >= 0; ) {
        itemTitle[key] = (key < cnt) ? labels[key] : null;
      }
    }
  }

  @Override
  public void displayError(String desc, Throwable t) {
    Log.e(LOGTAG, desc, t);
  }

  @Override
  public void notifyStopped() {
    // The scratch pad is persisted before the activity finishes and the process exits.
    spFlush();
    finish();
    System.exit(0);  
  }

  @Override
  public void showEditor(final int xOffset, final int yOffset, final String title,
    final String text, final int height, final int width,
    final boolean isMultiLine) {
	  
	  // The font size is resolved on the calling thread, before the UI work is posted.
	  final int fontsize=getFontSize(getDefaultFontSize(),0,0);
		    // View creation and keyboard calls are posted to the UI thread because Android views
		    // may only be touched there.
		    runOnUiThread (new Runnable() {
		        public void run() {
		            editor = new CustomEditText(PlayerApp.this);
		            int inputType = InputType.TYPE_CLASS_TEXT;
		            int layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		            // A multi-line editor takes the given height and top-aligned text; a
		            // single-line editor wraps its content height.
		            if (isMultiLine) {
		            	inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		            	layoutHeight = height;
		            	editor.setGravity(Gravity.TOP);
		            }
		            editor.setInputType(inputType);
		            // A zero size keeps the editor's default text size, as it keeps a paint's.
		            if (fontsize > 0) editor.setTextSize (fontsize);
		            // Transparent background and zero padding make the editor text sit over the
		            // player's own drawing at the given offsets.
		            editor.setBackgroundDrawable (new ColorDrawable (android.graphics.Color.TRANSPARENT));
		            editor.setPadding (0, 0, 0, 0);
		            editor.setText(text, TextView.BufferType.NORMAL);
		            frame.addView(editor);
		            editor.setLayoutParams(new AbsoluteLayout.LayoutParams (width, layoutHeight, xOffset, yOffset));
		            editor.requestFocus();
		            // The soft keyboard is forced open so the user can type right away.
		            InputMethodManager inputManager = (InputMethodManager)editor.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		        }
		    });
  }

  @Override
  public String getEditorText() {
    String buff = "";
    // Returns an empty string when no editor is shown.
    if (editor != null) {
      synchronized (editor) {
        buff = editor.getText().toString();
      }
    }
    return buff;
  }

  @Override
  public void hideEditor() {
	  runOnUiThread (new Runnable() {
        public void run() {
          // Hides the keyboard, detaches the editor and clears the field, after which
          // getEditorText returns an empty string.
          if (editor != null) {
            InputMethodManager inputManager = (InputMethodManager)
              getSystemService(INPUT_METHOD_SERVICE);
              inputManager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
              editor.clearFocus();
              frame.removeView(editor);
              editor = null;
          }          
        }
      });
  }

  protected void handleEditKeyPress(EditText edit, boolean done) {
    final int keycode;
    // A press that is not done is queued with the F1 accelerator's key, a finished edit with F2's,
    // together with the current text.
    if (!done) {
      keycode = getKeyMapValue(Player.ACCEL_F1);
    } else {
      keycode = getKeyMapValue(Player.ACCEL_F2);
    }

    player.queueEditKeyPress(keycode, edit.getText().toString());
  }

  @Override
  public void browseTo(String uri) {
    Log.i(LOGTAG, "browseTo(" + uri + ")");
    // Opens the URI with whatever activity handles ACTION_VIEW for it.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    startActivity(intent);
  }

  @Override
  public void phoneTo(String uri) {
    Log.i(LOGTAG, "phoneTo(" + uri + ")");
    // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + uri));
    startActivity(intent);
  }

  @Override
  public Object decodeContent(String url, byte[] data) throws Exception {
    Object result = null;
    // PNG, GIF and JPEG data become a Bitmap; BitmapFactory returns null for data it cannot
    // decode.
    if (Player.isPNG(data) ||
        Player.isGIF(data) ||
        Player.isJPG(data)) {
      // NOTE: consider using BitmapFactory.decodeStream instead
      result = BitmapFactory.decodeByteArray(data, 0, data.length);
    } else { // sound
      // Sound data is written to one fixed file per extension, e.g. "uieplayer.mp3", so a newer
      // sound of the same type overwrites the file; unknown data yields null.
      final String ext = soundExt(data);
      if (ext != null) {
        final String filename = "uieplayer" + ext;
        // The file is marked for deletion when the process exits.
        final File file = getFileStreamPath(filename);
        file.deleteOnExit();
        Log.i(LOGTAG, "writing " + file.getAbsolutePath());
        final OutputStream out =
          openFileOutput(filename, MODE_WORLD_READABLE);
        try {
          out.write(data);
        } finally {
          out.close();
        }

        result = file;
      }
    }
    return result;
  }

  @Override
  public boolean handleResource(RemoteObject res) throws Exception {
    // A loaded Bitmap triggers a full repaint, a sound File starts playback, and any other content
    // reports the resource as not handled.
    final Object content = res.getAvailableContent();

    final boolean processed;
    if (content instanceof Bitmap) {
      player.repaintAll();
      processed = true;
    } else if (content instanceof File) {
      playSound(res);
      processed = true;
    } else {
      processed = false;
    }
    return processed;
  }

  private static String soundExt(byte[] data) {
    // MIDI is checked first, then MP3, then WAV; data matching none gives null.
    return
      Player.isMID(data) ? EXT_MID :
      Player.isMP3(data) ? EXT_MP3 :
      Player.isWAV(data) ? EXT_WAV :
      null;
  }

  @Override
  public void playSound(RemoteObject resource) {
    // A resource without content, or one whose clip is still playing, starts nothing.
    if (resource.getAvailableContent() != null) {
      AudioClip clip = null;
      synchronized (clipMap) {
        // Checking and inserting under the same lock keeps two calls from creating two clips for
        // one resource.
        if (clipMap.get(resource) == null) {
          clip = new AudioClip(resource);
          clipMap.put(resource, clip);
        }
      }
      if (clip != null) {
        clip.play();
      }
    }
  }

  @Override
  public void stopSound(RemoteObject resource) {
    // Only signals the clip; its own thread removes the map entry when it finishes.
    final AudioClip clip;
    synchronized (clipMap) {
      clip = clipMap.get(resource);
    }
    if (clip != null) {
      clip.stop();
    }
  }

  private void stopAllSound() {
    final List<AudioClip> values;
    // The clips are copied under the lock because each clip thread removes its own entry when it
    // ends, which would otherwise disturb the iteration.
    synchronized (clipMap) {
      values = new ArrayList<AudioClip>(clipMap.values());
    }
    for (AudioClip clip : values) {
      clip.stop();
    }
  }

  @Override
  public InputStream getResourceAsStream(String url) {
    InputStream result = null;
    try {
      // Paths with ".." are resolved through File, e.g. "/a/../b.png" becomes "/b.png" and then
      // "b.png".
      if (url != null && url.contains("..")) {
        final File file = new File(url);
        url = file.getCanonicalPath();
      }

      // allow both with and without leading slashes to read from assets
      final String prefix = "/";
      // One leading slash is dropped, since asset paths are relative to the assets root.
      if (url.startsWith(prefix)) {
        url = url.substring(prefix.length());
      }

      Log.i(LOGTAG, "open(" + url + ")");
      // A missing asset raises IOException, which is swallowed so the method returns null.
      result = getAssets().open(url);
    } catch (IOException ex) {
      // a missing resource yields null
    }
    return result;
  }

  @Override
  public byte[] readUrl(final String url) throws IOException {
    Log.i(LOGTAG, "readUrl(" + url + ")");

    // A new client per call, with the connect and read timeouts set above.
    final DefaultHttpClient client = new DefaultHttpClient();
    HttpConnectionParams.setConnectionTimeout(client.getParams(), CONN_TIMEOUT);
    HttpConnectionParams.setSoTimeout(client.getParams(), READ_TIMEOUT);

    // Every request carries the locale and device capability headers; the user agent header is
    // sent only when the property is non-empty.
    final HttpUriRequest req = new HttpGet(url);
    req.setHeader("accept-language", locale);
    req.setHeader("x-ujinn-devcap", devcap);

    if (userAgent != null && userAgent.length() > 0) {
      req.setHeader("User-Agent", userAgent);
    }

    final HttpResponse res = client.execute(req);
    final StatusLine status = res.getStatusLine();

    final byte[] result;
    // Any status other than 200 throws an IOException carrying the status line.
    if (status.getStatusCode() == HttpStatus.SC_OK) {
      final HttpEntity entity = res.getEntity();
      try {
        result = EntityUtils.toByteArray(entity);
      } finally {
        // Consuming the entity in finally releases the connection even if reading the body fails.
        entity.consumeContent();
      }
    } else {
      throw new IOException(status.toString());
    }
    return result;
  }

  @Override
  public String urlEncode(String str) {
    return Uri.encode(str);
  }

  private void spLoad() {
    // Loads at most once per cycle; callers hold the spMap lock, and this method takes none
    // itself.
    if (spLoaded) {
      return;
    }
    spLoaded = true;

    spBuild();
    
    // The file is deleted once read, so until spPersist writes it again the pad exists only in
    // memory.
    deleteFile(SP_NAME);

  }
  
  // flush and reset scratch pad (allow swapping with new file)
  private void spFlush() {
    // Flushing a pad that was never loaded does nothing, so a pause without scratch pad use leaves
    // the file untouched.
    synchronized (spMap) {
      if (spLoaded) {
        spPersist();
        spReset();
        spLoaded = false;
      }
    }
  }

  private void spBuild() {
    try {
      // File layout: magic int, short entry count, short locked count, then for each entry a UTF
      // key, an int length and the bytes; the first locked-count entries are locked.
      final DataInputStream spIn;
      spIn = new DataInputStream(openFileInput(SP_NAME));
      try {
        if (spIn.readInt() == SP_MAGIC) { // check scratchpad "magic"
          // With 3 entries and 1 locked, the first entry read goes into spLocked and the other two
          // are unlocked.
          final int size = spIn.readShort(); // number of packages
          final int lockedSize = spIn.readShort();
          for (int i=0; i < size; ++i) {
            final String key = spIn.readUTF();
            final byte[] val = new byte[spIn.readInt()];
            spIn.readFully(val);

            spList.add(key);
            spMap.put(key, val);
            spSize += val.length;
          
            if (i < lockedSize) {  
               Log.i(LOGTAG, "LOCKED< "  + key);
               spLocked.add(key);
               spLockedSize += val.length;
            } else 
            {
              Log.i(LOGTAG, "<< " + key);
            }
          }
        }
      } finally {
        spIn.close();
      }

    } catch (final FileNotFoundException ex) {
      // ignore missing scratch pad

    } catch (final Throwable ex) {
      // A missing file leaves the pad empty; any other error is logged and clears whatever was
      // partly read.
      Log.e(LOGTAG, "spBuild", ex);
      spReset();
    }
  }

  // persist contents of scratch pad to file system
  private void spPersist() {
    // check if we have packages
    final int size = spList.size();
    // An empty pad writes nothing; since spLoad already deleted the file, none remains.
    if (size != 0) {
      try {
        // The old file is deleted before the new one is opened.
        deleteFile(SP_NAME); // remove old (swap)
        final DataOutputStream spOut;

	spOut = new DataOutputStream(openFileOutput(SP_NAME,
          MODE_PRIVATE));
	  try {
            // special marker for origin check
            spOut.writeInt(SP_MAGIC);
            spOut.writeShort(size); // number of packages
            // The locked count written here tells spBuild how many leading entries to lock again.
            final int lockedSize = spLocked.size();
            spOut.writeShort(lockedSize); // number of locked packages
            // The order becomes all locked keys in set iteration order, then the unlocked keys in
            // recency order.
            final List<String> list = new ArrayList<String>(spList);

            // locked packages are written first
            list.removeAll(spLocked);
            list.addAll(0, spLocked);

            // Each entry is written as key, length and bytes, matching what spBuild reads back.
            for (int i=0; i < size; ++i) {
              final String key = list.get(i);
              final byte[] val = spMap.get(key);

              spOut.writeUTF(key);

              spOut.writeInt(val.length);
              spOut.write(val);

              if (i<lockedSize) {
                Log.i(LOGTAG, "LOCKED> " + key);
              } else {
                Log.i(LOGTAG, ">> " + key);
              }
            }
          } finally {
	    spOut.close();
          }
      } catch (final Throwable ex) {
        Log.e(LOGTAG, "spPersist", ex);
      }
    }
  }

  // purge and reset scratch pad
  private void spReset() {
    // Clears values, order and locks alike; spLoaded is left as it is.
    spMap.clear();
    spList.clear();
    spSize = 0;
    spLocked.clear();
    spLockedSize = 0;
  }

  @Override
  public byte[] spGet(String key) throws IOException {
    byte[] val;
    // Loads the pad first, then looks the key up; a missing key returns null.
    synchronized (spMap) {
      spLoad();
      val = spMap.get(key);
      if (val != null) {
        // move key to front of list
        final int index = spList.indexOf(key); // slow
        // A hit moves the key to the front, so eviction, which works from the tail, removes the
        // least recently used entries first.
        if (index > 0) {
          // must be remove(int) and not remove(Object)
          spList.remove(index);
          spList.add(0, key);
        }
      }
    }
    return val;
  }

  @Override
  public boolean spPut(String key, byte[] val) throws IOException {
    synchronized (spMap) {
      // Loads first so the put works on the persisted entries as well.
      spLoad();
      boolean success;
      // A key stored again gives up its old bytes and lock first.
      final byte[] old = spMap.remove(key);
      if (old != null) {
        spList.remove(key);
        spSize -= old.length;
        if (spLocked.remove(key)) {
          spLockedSize -= old.length;
        }
      }

      // A value larger than the budget minus locked bytes is rejected; with 24,000 locked bytes,
      // anything over 1,000,000 bytes fails. The old value under the key is already gone by then.
      if (val.length > spMaxSize - spLockedSize) {
        // package can never fit
        success = false;
      } else {
        // remove oldest unlocked entries until the package fits
        int dsize = val.length - spGetAvailableSpace();
        // dsize is the shortfall: with 100 bytes free and a 300-byte value it starts at 200;
        // evicting unlocked tail entries of 150 and then 80 bytes ends at -30.
        for (int i=spList.size(); dsize > 0 && --i >= 0; ) {
          final String k = spList.get(i);
          if (!spLocked.contains(k) ) {
            spList.remove(i); // slow
            final int vsize = spMap.remove(k).length;
            spSize -= vsize;
            dsize -= vsize;
          }
        }
        // add new entry
        spMap.put(key, val);
        // The new key goes to the front as the most recently used entry.
        spList.add(0, key);
        spSize += val.length;
        success = true;
      }
      return success;
    }
  }

  @Override
  public void spRemove(String key) throws IOException {
    synchronized (spMap) {
      byte[] val;
      // Loaded first, so that what a flush persisted is removed too.
      spLoad();
      if ("/*".equals(key)) {
        spReset(); // remove all packages and unlock them.
      } else {
        if (key.startsWith("*")) {
          spRemoveMatching(key.substring(1), true);
        } else if (key.endsWith("*")) {
          spRemoveMatching(
            key.substring(0, key.length() - 1), false);
        } else {
          // Removing an exact key also drops its lock and subtracts its size from both totals.
          val = spMap.remove(key);
          if (val != null) {
            spList.remove(key); // slow
            spSize -= val.length;
            if (spLocked.remove(key)) {
              spLockedSize -= val.length; 
            }
          }
        }
      }
    }
  }

  private void spRemoveMatching(String match, boolean tailMatch) {
    // Walks from the tail so removing by index never shifts an entry that is still to be visited.
    for (int i=spList.size();;) {
      if( --i < 0 ) {
        return;
      }
      final String k = spList.get(i);
      // Locked entries are removed too, and their size leaves spLockedSize as well.
      if (tailMatch && k.endsWith(match) || !tailMatch && k.startsWith(match)) {
        spList.remove(i); // slow
        final int vsize = spMap.remove(k).length;
        spSize -= vsize;
        if (spLocked.remove(k)) {
          spLockedSize -= vsize; 
        }
      }
    }
  }

  @Override
  public int spGetAvailableSpace() {
    synchronized (spMap) {
      // Does not load the pad, so before the first load it reports the whole budget as free.
      return spMaxSize - spSize;
    }
  }

  @Override
  public boolean spLock(String key) {
    synchronized (spMap) {
      spLoad();
      if ("/*".equals(key)) {
    	spLocked.addAll(spList); // Add all keys
    	spLockedSize =  spSize; // Total of all keys
    	return true;
      } else {
        // Locking a missing key returns false; locking an already locked key returns true without
        // counting its size twice.
        byte[] val = spMap.get(key);
        if (val != null) {
          if (spLocked.add(key)) {
            spLockedSize += val.length;
          }
        }
        return (val != null);
      }
    }
  }
    
  @Override
  public void spUnlock(String key) {
    synchronized (spMap) {
      spLoad();
      if ("/*".equals(key)) {
        spLocked.clear();
        spLockedSize = 0;
      } else if (spLocked.remove(key)) {
        spLockedSize -= spMap.get(key).length;
      }
    }

  }

  private byte[] fileLoad(String name) throws IOException {
    Log.i(LOGTAG, "loading " + getFileStreamPath(name).getAbsolutePath());
    // A missing file returns null; any other read error deletes the file and rethrows.
    try {
      byte[] file;
      try {
        final InputStream input = openFileInput(name);
        try {
          file = Player.readFromStream(input);
        } finally {
          input.close();
        }
      } catch (final FileNotFoundException ex) {
        // A missing file is reported as null rather than as an error.
        file = null;
      }
      return file;
    } catch (final IOException ex) {
      // drop a file that can't be read
      deleteFile(name);
      throw ex;
    }
  }

  private void fileReplace(String name, byte[] file) throws IOException {
    Log.i(LOGTAG, "storing " + getFileStreamPath(name).getAbsolutePath());
    // The old file is removed first; if writing fails the partial file is removed too, so a later
    // load returns null rather than truncated data.
    deleteFile(name);
    final OutputStream output = openFileOutput(name, MODE_PRIVATE);
    boolean ok = false;
    try {
      output.write(file);
      ok = true;
    } finally {
      output.close();
      if (!ok) {
        deleteFile(name);
      }
    }
  }

  private boolean fileRemove(String name) {
    Log.i(LOGTAG, "removing " + getFileStreamPath(name).getAbsolutePath());
    // Returns whether the platform deleted the file; bagRemove ignores this result.
    boolean ok = deleteFile(name);
    return ok;
  }

  @Override
  public byte[] bagLoad(String bagKey) throws IOException {
    // Each bag is a private app file named by the key plus ".bag".
    return fileLoad(bagKey + ".bag");
  }

  @Override
  public void bagStore(String bagKey, byte[] data) throws IOException {
    fileReplace(bagKey + ".bag", data);
  }

  @Override
  public void bagRemove(String bagKey) {
    fileRemove(bagKey + ".bag");
  }

  // delegate to dalvavan.player.KeyMapping
  @Override
  public String getAccel(int keyCode) {
    // All key mapping queries go to the static KeyMapping tables filled in this class's static
    // block.
    return KeyMapping.getAccel(keyCode);
  }
  public boolean hasAccel(int keyCode) {
    return KeyMapping.hasAccel(keyCode);
  }

  @Override
  public int getPlayerKeyCount(String key) {
    return KeyMapping.getPlayerKeyCount(key);
  }

  @Override
  public int getNthPlayerKey(String key, int index) {
    return KeyMapping.getNthPlayerKey(key, index);
  }

  @Override
  public int getKeyMapValue(String key) {
    return KeyMapping.getKeyMapValue(key);
  }

  // utility methods
  private int keyConvert(int code, KeyEvent event) {
    final int result;
    // Navigation, back and delete keys map to PK_OFFSET plus the code, Enter maps to the same code
    // as the D-pad center, and space maps to 32.
    switch (code) {
    case KeyEvent.KEYCODE_BACK:
    case KeyEvent.KEYCODE_DPAD_UP:
    case KeyEvent.KEYCODE_DPAD_DOWN:
    case KeyEvent.KEYCODE_DPAD_LEFT:
    case KeyEvent.KEYCODE_DPAD_RIGHT:
    case KeyEvent.KEYCODE_DPAD_CENTER:
    case KeyEvent.KEYCODE_DEL:
      result = PK_OFFSET + code; // unique value per keycode
      break;

    case KeyEvent.KEYCODE_SPACE:
      result = PK_SPACE;
      break;

    case KeyEvent.KEYCODE_ENTER:
      result = PK_FIRE;
      break;

    // Call, volume and menu keys give KEY_NONE, so onKeyDown and onKeyUp pass them to the system.
    case KeyEvent.KEYCODE_CALL:
    case KeyEvent.KEYCODE_VOLUME_UP:
    case KeyEvent.KEYCODE_VOLUME_DOWN:
    case KeyEvent.KEYCODE_MENU:
      result = KEY_NONE;
      break;

    default:
      // Digits, letters and a few punctuation keys give the character for the current meta state,
      // e.g. 'a' or, with shift, 'A'.
      if (  (code >= KeyEvent.KEYCODE_0 
        && code <= KeyEvent.KEYCODE_9)
        || (code >= KeyEvent.KEYCODE_A
        && code <= KeyEvent.KEYCODE_Z)
        || (code == KeyEvent.KEYCODE_COMMA)
        || (code == KeyEvent.KEYCODE_SLASH)
        || (code == KeyEvent.KEYCODE_PERIOD)
        || (code == KeyEvent.KEYCODE_AT)) {
        result = event.getUnicodeChar(event.getMetaState());
      } else if (code > 0) {
        // Any other positive code is negated, e.g. 100 becomes -100; codes of zero or below give
        // KEY_NONE.
        result = -code;
      } else {
        result = KEY_NONE;
      }
    }
    return result;
  }

  @Override
  public int getDefaultFontSize() {
    // Size 0 goes through getFontSize's property lookup; if nothing is configured it stays 0 and
    // paints keep their default text size.
    return 0;
  }

  @Override
  public int getFontBaseline(int size, int style, int face) {
    // Each metric query builds a fresh paint for the size, style and face and reads its font
    // metrics.
    return getFontBaseline(getTextPaint(size, style, face));
  }

  @Override
  public int getFontHeight(int size, int style, int face) {
    return getFontHeight(getTextPaint(size, style, face));
  }

  @Override
  public int getTextWidth(String text, int size, int style, int face) {
    final Paint paint = getTextPaint(size, style, face);
    // The measured float width is rounded to whole pixels.
    return Math.round(paint.measureText(text));
  }

  @Override
  public int getMultilineTextHeight(final String text, int width, 
    int size, int style, int face)
  {
    final Paint paint = getTextPaint(size, style, face);
    // Lays the text out with no height limit and no output list, so the result is the number of
    // lines times the font height.
    return layout(text, width, Integer.MAX_VALUE, paint,
      getFontHeight(paint), null);
  }

  @Override
  public int countFittingCharacters(String string, int width,
    int size, int style, int face) {
    final Paint paint = getTextPaint(size, style, face);
    // Counts how many leading characters fit within the width, measuring forwards.
    return paint.breakText(string, true, width, null);
  }

  @Override
  public int layout(String text, int width, int height,
    int size, int style, int face, int lineh,
    final java.util.Vector list)
  {
    final Paint paint = getTextPaint(size, style, face);
    // The list may be null when only the height is wanted; lineh is the caller's line height.
    return layout(text, width, height, paint, lineh, list);
  }

  // breaks text into lines; returns the total height of the laid out lines
  private static int layout(final String text, int width, int height,
    Paint paint, int lineh, java.util.Vector list)
  {
    // Trace with "ab cd\nef" and room for four characters: the first line breaks back to the space
    // and gives "ab", then "cd" ends at the newline, then "ef", returning 3 * lineh.
    int cy = 0;
    int start = 0;
    int brk = -1;
    final int length = text.length();

    // Lines are added only while another full line fits within the height.
    while (start < length && cy + lineh <= height) {
      // position of next line break from start
      if (brk < start) {
        final String newline = "\n";
        brk = text.indexOf(newline, start);
        if (brk == -1) {
          brk = length;
        }
      }

      int stop = start;
      // A negative width skips measuring, so stop stays at start.
      if (width >= 0) {
        stop += paint.breakText(
          text.substring(start, brk),
          /* measureForwards */ true,
          width,
          /* measuredWidth */ null);
      }

      // failed to fit any character
      if (stop == start && stop != brk) {
        // A line where not even one character fits ends the layout early.
        break;
      }

      // adjust to last space position
      if (stop < brk) {
        // Backs up to the last space within the measured span; a word with no space before the
        // limit is split at the measured position.
        for (int isp = stop; isp > start; isp--) {
          if (text.charAt(isp) == ' ') {
            stop = isp;
            break;
          }
        }
      }

      if (list != null) {
        list.add(text.substring(start, stop));
      }

      // skip the line break
      if (stop == brk) {
        // A line ending at a newline skips that character, and spaces after the break are skipped
        // so the next line does not start with them.
        ++stop;
      }

      // find next non-space character
      while (stop < length && text.charAt(stop) == ' ') {
        ++stop;
      }

      // Each line advances the height by lineh.
      start = stop;
      cy += lineh;
    }

    return cy;
  }


  private int getFontBaseline(Paint paint) {
    // Top is negative above the baseline, so a top of -15 places the baseline 15 pixels below the
    // text's top edge.
    paint.getFontMetricsInt(fmiScratch);
    return -fmiScratch.top;
  }

  private int getFontHeight(Paint paint) {
    // With top -15 and bottom 4 the line height is 19 pixels.
    paint.getFontMetricsInt(fmiScratch);
    return fmiScratch.bottom - fmiScratch.top;
  }
  
	private int getFontSize(int size, int style, int face){
		int fontsize;
		// When size, style and face equal the recorded last inputs, the recorded last result is
		// returned without a lookup.
		if (size != lastSize || style != lastStyle || face != lastFace)
		{
			// Density above 1.3 selects "hdpi" keys, below 0.8 selects "ldpi", and anything else
			// uses an empty density part.
			float scale = getResources().getDisplayMetrics().density;
			String fontDensity = "";
			if (scale > 1.3) fontDensity = "hdpi";
			if (scale < .8) fontDensity = "ldpi";
			// A negative size is taken as an absolute size, e.g. -12 gives 12.
			if (size < 0) {
				// negative sizes are taken as absolute font sizes
				fontsize = -size;
			}  else {
				// Lookup order for density 1.5, face 0, style 1, size 2: "FONTSIZE_hdpi_0_1_2",
				// "FONTSIZE_0_1_2", "FONTSIZE_hdpi_0_*_2", "FONTSIZE_0_*_2", then the size itself;
				// values of zero or below, or that do not parse, move on to the next key.
				fontsize = getAppProperty("FONTSIZE_" + fontDensity + "_" + String.valueOf(face) + "_" + String.valueOf(style) + "_" + String.valueOf(size), -1);
				if (fontsize <= 0) {
					fontsize = getAppProperty("FONTSIZE_" + String.valueOf(face) + "_" + String.valueOf(style) + "_" + String.valueOf(size), -1);
					if (fontsize <= 0) {
						fontsize = getAppProperty("FONTSIZE_" + fontDensity + "_" + String.valueOf(face) + "_" + "*" + "_" + String.valueOf(size), -1);
						if (fontsize <= 0) {
							fontsize = getAppProperty("FONTSIZE_" + String.valueOf(face) + "_" + "*" + "_" + String.valueOf(size), -1);
							if (fontsize <= 0) {
								fontsize = size;
							}
						}
					}
				}
			}
			// The result is stored so that a repeat of the same inputs can reuse it.
			lastFontSize = fontsize;
		} else {
			fontsize = lastFontSize;
		}
		return fontsize;
	}

  private Paint getTextPaint(int size, int style, int face) {
    // A new paint on every call, so callers can change its color without affecting other calls.
    int flags = TEXT_PAINT_FLAGS;
    if ((style & Component.FONT_STYLE_UNDERLINED) != 0) {
      flags |= Paint.UNDERLINE_TEXT_FLAG;
    }
    final Paint paint = new Paint(flags);
    paint.setTypeface(findTypeface(style, face));
    int fontsize = getFontSize(size, style, face);
    // A size of zero or below leaves the paint's default text size.
    if (fontsize > 0) paint.setTextSize(fontsize);
    return paint;
  }

  private static Typeface findTypeface(int style, int face) {
    assert face == 0;
    final Typeface result;
    // Only the two low bits of style pick the typeface; the face argument is asserted to be 0 and
    // otherwise ignored.
    switch (style & 3) {
    case Component.FONT_STYLE_BOLD:
      result = Typeface.DEFAULT_BOLD;
      break;
    case Component.FONT_STYLE_ITALIC:
      result = Typeface.defaultFromStyle(Typeface.ITALIC);
      break;
    case Component.FONT_STYLE_BOLD | Component.FONT_STYLE_ITALIC:
      result = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
      break;
    default:
      result = Typeface.DEFAULT;
    }
    return result;
  }

  public int getDefaultFontSizeEx() {
    // The default size resolved through the same property lookup as drawn text, with style 0 and
    // face 0.
    return getFontSize(getDefaultFontSize(), 0, 0);
  }

  @Override
  public Object getClip(final PaintContext pc) {
    // Returns a Rect of the current clip, which setClip accepts back; both only work inside
    // render, while renderCanvas is set.
    return renderCanvas.getClipBounds();
  }

  @Override
  public void setClip(final PaintContext pc, Object clip) {
    // REPLACE discards the current clip instead of intersecting with it.
    renderCanvas.clipRect((Rect)clip, Region.Op.REPLACE);
  }

  @Override
  public void image(Image source,
    int clipX, int clipY, int clipWidth, int clipHeight,
    int x, int y, int width, int height, int alpha,
    boolean hasTransparency)
  {
    // Content that is not loaded yet is null, and then nothing is drawn.
    final Bitmap image = (Bitmap) source.getAvailableContent();
    if (image != null) {
      final Rect src;
      // A clip dimension of Short.MAX_VALUE means that the full bitmap is drawn from the clip origin.
      if (clipHeight == Short.MAX_VALUE || clipWidth == Short.MAX_VALUE) {
        // use the full bitmap size
        final int bmpWidth = image.getWidth();
        final int bmpHeight = image.getHeight();
        src = new Rect(clipX, clipY, clipX + bmpWidth, clipY + bmpHeight);
      } else {
        src =
          new Rect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
      }
      // The source area is scaled to fill the destination rectangle.
      final Rect dst = new Rect(x, y, x + width, y + height);
      Paint paint = new Paint();
      // Alpha 0 to 255 is applied to the whole bitmap.
      paint.setAlpha(alpha);
      paint.setXfermode(SRC_OVER);
      renderCanvas.drawBitmap(image, src, dst, paint);
    }
  }

  @Override
  public boolean imageAlphaIsSupported() {
    return isSupported(Player.FEATURE_IMAGE_ALPHA);
  }

  @Override
  public boolean imageScalingIsSupported() {
    return isSupported(Player.FEATURE_IMAGE_SCALING);
  }

  private static boolean hasAlpha(int color) {
    // Colors are ARGB, so only a zero alpha byte counts as invisible; 0x00FF0000 returns false and
    // nothing is drawn.
    return (color & 0xff000000) != 0;
  }

  private static Paint getPaint(int color) {
    Paint paint = new Paint();
    paint.setColor(color);
    return paint;
  }

  @Override
  public void line(int startX, int startY, int endX, int endY, int color) {
    // Each primitive draws a part only when its color has a nonzero alpha.
    if (hasAlpha(color)) {
      final Paint paint = getPaint(color);
      renderCanvas.drawLine(startX, startY, endX, endY, paint);
    }
  }

  @Override
  public void oval(int x, int y, int width, int height,
    int foregroundColor, int backgroundColor) {
    // The fill is drawn first and the outline over it, both on the same bounds.
    if (hasAlpha(backgroundColor)) {
      final RectF area = new RectF(x, y, x + width, y + height);
      final Paint paint = getPaint(backgroundColor);
      paint.setStyle(Paint.Style.FILL);
      renderCanvas.drawOval(area, paint);
    }
    if (hasAlpha(foregroundColor)) {
      final RectF area = new RectF(x, y, x + width, y + height);
      final Paint paint = getPaint(foregroundColor);
      paint.setStyle(Paint.Style.STROKE);
      renderCanvas.drawOval(area, paint);
    }
  }

  @Override
  public boolean ovalIsSupported() {
    return isSupported(Player.FEATURE_OVAL);
  }

  @Override
  public void polygon(int[] xPoints, int[] yPoints,
    int foregroundColor, int backgroundColor)
  {
    // Empty point arrays draw nothing; yPoints must be at least as long as xPoints.
    final int npoints = xPoints.length;
    if (npoints != 0) {
      final Path path = createPath(xPoints, yPoints);
      // Closing the path joins the last point back to the first for both fill and outline.
      path.close();

      if (hasAlpha(backgroundColor)) {
        final Paint paint = getPaint(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        renderCanvas.drawPath(path, paint);
      }

      if (hasAlpha(foregroundColor)) {
        final Paint paint = getPaint(foregroundColor);
        paint.setStyle(Paint.Style.STROKE);
        renderCanvas.drawPath(path, paint);
      }
    }
  }

  private static Path createPath(final int[] xPoints,
    final int[] yPoints) {
    final int npoints = xPoints.length;
    assert npoints != 0;
    // Precondition is a non-empty array; the path starts at point 0 and joins each later point
    // with a straight line.
    final Path path = new Path();
    path.moveTo(xPoints[0], yPoints[0]);
    for (int i = 1; i < npoints; i++) {
      path.lineTo(xPoints[i], yPoints[i]);
    }
    return path;
  }

  @Override
  public boolean filledPolygonIsSupported() {
    return isSupported(Player.FEATURE_POLYGON_BG);
  }

  @Override
  public void polyline(int[] xPoints, int[] yPoints, int color) {
    final int npoints = xPoints.length;
    if (hasAlpha(color) && npoints != 0) {
      final Paint paint = getPaint(color);
      // A single point is drawn as a dot, since a path with one point would draw nothing; longer
      // polylines stay open.
      if (npoints == 1) {
        renderCanvas.drawPoint(xPoints[0], yPoints[0], paint);
      } else {
        paint.setStyle(Paint.Style.STROKE);
        final Path path = createPath(xPoints, yPoints);
        renderCanvas.drawPath(path, paint);
      }
    }
  }

  @Override
  public void rectangle(int x, int y, int width, int height,
    int foregroundColor, int backgroundColor)
  {
    // A width or height of zero or less draws nothing.
    if (width > 0 && height > 0) {
      if (hasAlpha(backgroundColor)) {
        final Paint paint = getPaint(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        renderCanvas.drawRect(x, y, x + width, y + height, paint);
      }
      if (hasAlpha(foregroundColor)) {
        final Paint paint = getPaint(foregroundColor);
        paint.setStyle(Paint.Style.STROKE);
        // The outline ends one pixel short so it covers the fill's last pixels, e.g. x = 10 and
        // width 5 give a fill over 10 to 15 exclusive and an outline from 10 to 14.
        renderCanvas.drawRect(x, y,
          x + width - 1, y + height - 1, paint);
      }
    }
  }

  @Override
  public void roundRectangle(int x, int y, int w, int h,
    int arcWidth, int arcHeight, int foregroundColor,
    int backgroundColor)
  {
    final RectF area = new RectF(x, y, x + w, y + h);
    // Arc sizes are diameters and are halved to radii, so arcWidth 10 gives rx 5.
    final float rx = arcWidth / 2.0f;
    final float ry = arcHeight / 2.0f;
    if (hasAlpha(backgroundColor)) {
      final Paint paint = getPaint(backgroundColor);
      paint.setStyle(Paint.Style.FILL);
      renderCanvas.drawRoundRect(area, rx, ry, paint);
    }
    if (hasAlpha(foregroundColor)) {
      final Paint paint = getPaint(foregroundColor);
      paint.setStyle(Paint.Style.STROKE);
      renderCanvas.drawRoundRect(area, rx, ry, paint);
    }
  }

  @Override
  public boolean roundRectangleIsSupported() {
    return isSupported(Player.FEATURE_ROUND_RECT_ARC);
  }

  @Override
  public void text(String text, int size, int style, int face,
    int x, int y, int penColor, int outlineColor)
  {
    // outlineColor is not used
    if (hasAlpha(penColor)) {
      final Paint paint = getTextPaint(size, style, face);
      paint.setColor(penColor);
      // y is the top of the text, so the baseline offset is added before drawing.
      final int ypen = y + getFontBaseline(paint);
      // With the rich-text style bit set, the tags are stripped before drawing.
      final String stext = (style & Component.FONT_STYLE_RICHTEXT) != 0
        ? TextHelper.removeRichTextTags(text)
        : text;
      renderCanvas.drawText(stext, x, ypen, paint);
    }
  }

  @Override
  public void wrappedText(String text, int width, int size, int style, int face,
    int x, int y, int penColor, int outlineColor)
  {
    // outlineColor is not used
    if (hasAlpha(penColor)) {
      final Paint paint = getTextPaint(size, style, face);
      paint.setColor(penColor);

      // Lines come from the same layout as getMultilineTextHeight, so the drawn height matches the
      // measured height.
      final int lineh = getFontHeight(paint);
      final Vector v = new Vector();
      layout(text, width, Integer.MAX_VALUE, paint, lineh, v);

      // Each line's baseline is one font height below the previous line's.
      int ypen = y + getFontBaseline(paint);
      for (int i = 0, n = v.size(); i < n; ++i) {
        final String stext = (String) v.elementAt(i);
        renderCanvas.drawText(stext, x, ypen, paint);
        ypen += lineh;
      }
    }
  }

  @Override
  public boolean intersects(int x, int y, int width, int height) {
    // Every area counts as visible, so callers draw everything and rely on the canvas clip.
    return true;
  }

  @Override
  public void reduceClip(int x, int y, int width, int height) {
    // Narrows the clip by intersecting it with the rectangle.
    renderCanvas.clipRect(x, y, x + width, y + height);
  }

  @Override
  public void restoreClip() {
    // restore pops the clip back to the last save, which is render's, and save adds a level again
    // so render's own final restore still has one to pop.
    renderCanvas.restore();
    renderCanvas.save(Canvas.CLIP_SAVE_FLAG);
  }  

  private class AudioClip
    implements Runnable, MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener
  {
    /**
     * Resource whose content is the sound File written by decodeContent.
     */
    private final RemoteObject res;
    /**
     * Set by stop() from any thread and read by the playing thread, hence volatile.
     */
    private volatile boolean done;
    /**
     * Monitor for the playing thread's timed waits, so stop() can wake it early.
     */
    private final Object lock = new Object();

    public AudioClip(RemoteObject resource) {
      assert resource.getAvailableContent() instanceof File;
      this.res = resource;
    }

    public void play() {
      // Each play uses its own new thread, so the caller never waits for preparation or playback.
      new Thread(this).start();
    }

    public void stop() {
      // The flag is set before the notify, so the woken thread sees it and leaves its wait loop.
      done = true;
      synchronized (lock) {
        lock.notify();
      }
    }

    @Override
    public void run() {
      try {
        // Prepares synchronously on this thread, starts playback, waits for it to begin, and then
        // waits for it to end.
        final String filename =
          ((File) res.getAvailableContent()).getAbsolutePath();

        final MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(filename);
        mp.setOnBufferingUpdateListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnPreparedListener(this);
        // The player is told a sound is playing before preparation, and told it stopped after the
        // clip leaves clipMap.
        player.notifySoundPlaying();

        Log.i(LOGTAG, "preparing " + filename);
        mp.prepare();
        Log.i(LOGTAG, "starting " + filename +
          " (" + mp.getDuration() + ")");
        mp.start();

        // wait until playing starts
        synchronized (lock) {
          // Waits in 250 ms steps until stopped, playing, or the position has moved.
          while (!done && !mp.isPlaying() && mp.getCurrentPosition() == 0) {
            lock.wait(250);
          }
        }
        Log.i(LOGTAG, "playing " + filename);

        synchronized (lock) {
          // wait until the sound finished or stopped; playback counts as
          // finished once the position no longer advances
          while (!done && mp.isPlaying()) {
            // Playback counts as finished when the position is the same after a 250 ms wait.
            final int lpos = mp.getCurrentPosition();
            lock.wait(250);
            if (mp.getCurrentPosition() == lpos) {
              break;
            }
          }
        }
        Log.i(LOGTAG, "finishing " + filename +
          " (" + mp.getCurrentPosition() + ")");
        // The media player is stopped and released whether the sound finished or was stopped.
        mp.stop();
        mp.release();

      } catch (Exception ex) {
        player.showError("Sound Error", ex);
      }

      // Runs after errors too, so the same resource can be played again and the player always
      // hears that the sound stopped.
      synchronized (clipMap) {
        clipMap.remove(res);
      }
      player.notifySoundStopped();
    }

    // OnBufferingUpdateListener implementation
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
      Log.i(LOGTAG, "onBufferingUpdate(" + mp + "," + percent + ")");
    }

    // OnPreparedListener implementation
    public void onPrepared(MediaPlayer mp) {
      Log.i(LOGTAG, "onPrepared(" + mp + ")");
    }

    // OnCompletionListener implementation
    public void onCompletion(MediaPlayer mp) {
      Log.i(LOGTAG, "onCompletion(" + mp + ")");
    }

    // OnErrorListener implementation
    public boolean onError(MediaPlayer mp, int what, int extra) {
      Log.e(LOGTAG, "onError(" + mp + "," + what + "," + extra + ")");
      // Returning false leaves the error unhandled, so the media player then reports completion.
      return false;
    }
  }
}
