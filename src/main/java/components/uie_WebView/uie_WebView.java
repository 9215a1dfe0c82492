/*
 * Wraps an Android WebView as a player component that shows a web URL, inline HTML, a bundled
 * asset file or a YouTube video, as the mode property selects. Properties from the data and style
 * hashes load in init, and getSetting mirrors them into fields. update and show then create and
 * configure the view on the UI thread, and load starts the page and arms an Updater so the first
 * matching page callback reports the init result. Script calls navigate, stop, run JavaScript or
 * replace the source, while page callbacks update status, loading and history properties, fire
 * change events and turn UJMLAPP: links into JavaScript events. hide saves history and detaches
 * the view, and release waits for that before destroying it on the UI thread.
 */
package components.uie_WebView;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.dalvavan.player.component.BaseComponent;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import components.data.Hash;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalvavan.player.Player;
import dalvavan.player.android.PlayerApp;

/**
 * Implements WebPageObserver so the UJMLWebViewClient created in initDelegate can report page
 * loads, errors and navigations back here. Fields are written both by direct callers (init, call,
 * the setters) and by runnables posted to the UI thread.
 */
public class uie_WebView extends BaseComponent implements WebPageObserver {
    private static final String INTERFACE_NAME = "uie_IWebView";
    private static final int INTERFACE_ID = 0;
    /**
     * Event ids passed to fireEvent: 0 carries a decoded UJMLAPP: message, 1 carries a page state
     * and a URL.
     */
    private static final int EVENT_ON_JAVASCRIPT = 0;
    private static final int EVENT_ON_WEB_CHANGE = 1;
    private static final String REGEX_YOU_TUBE = "https?://(?:[\\w-]+\\.)?youtu(?:(?:\\.be)|(?:be\\.com))(?:(?:\\S*(?:(?<=[\\?&]v=)|(?<=/v/))([^&?]+)\\S*)|(?:/([^&?]+)))";
    static final Pattern YOU_TUBE_PATTERN = Pattern.compile(REGEX_YOU_TUBE);
    private static final String LOCAL_ROOT = "file:///android_asset/";
    /**
     * Format slots: the video id with any query tail, the separator '?' or '&' placed before
     * rel=0, then the autoplay suffix or an empty string.
     */
    private static final String IFRAME_HTML = "<html><body><iframe src=\"http://www.youtube.com/embed/%s%crel=0%s\" frameborder=\"0\" allowFullScreen=\"\"></iframe></body></html>";
    /**
     * Format slots: link target, thumbnail id, image width and height in pixels, and alt text. The
     * inline script centres the play overlay on the thumbnail.
     */
    private static final String LINK_HTML = "<html><body><a href=\"%s\"><div id=\"div1\" style=\"position: absolute; z-index:100\"><image id=\"img1\" src=\"http://img.youtube.com/vi/%s/0.jpg\" width=\"%dpx\" height=\"%dpx\" alt=\"%s\"/></div><div id=\"div2\" style=\"position: absolute; z-index:1000\"><image id=\"img2\" src=\"file:///android_res/drawable/youtube_play.png\" alt=\"play\" align=\"center\"/></div></a><script type=\"text/javascript\">var img1 = document.getElementById(\"img1\"); var img2 = document.getElementById(\"img2\"); var div = document.getElementById(\"div2\"); div.style.left = (img1.width - img2.width) / 2; div.style.top = (img1.height - img2.height) / 2;</script></body></html>";
    private static final String YOU_TUBE_AUTOPLAY_ON = "&autoplay=1";
    private static final String JAVASCRIPT_DOMAIN = "javascript:";
    /**
     * Prefix of links that carry a message to the app instead of a page; see shouldPageLoad.
     */
    private static final String UJML_DOMAIN = "UJMLAPP:";
    private static final String ERROR_YOU_TUBE_PLAYER_UNAVAILABLE_MSG = "YouTube App is not available";
    private static final int ERROR_YOU_TUBE_PLAYER_UNAVAILABLE = -1000;
    /**
     * Values of the STATUS property. The PAGE_STATE values below are a separate numbering sent
     * with web change events, so LOADED is 1 here but 0 there.
     */
    private static final int UIE_WEBVIEW_STATUS_LOADING = 0;
    private static final int UIE_WEBVIEW_STATUS_LOADED = 1;
    private static final int UIE_WEBVIEW_STATUS_ERROR = -1;
    private static final int UIE_WEBVIEW_PAGE_STATE_LOADED = 0;
    private static final int UIE_WEBVIEW_PAGE_STATE_LOADING = 1;
    private static final int UIE_WEBVIEW_PAGE_STATE_STOPPED = 2;
    private static final int UIE_WEBVIEW_PAGE_STATE_ERROR = 3;
    private PlayerApp app;
    private WebView delegate = null;
    /**
     * Back/forward state saved by hide and restored, once, by the next initDelegate.
     */
    private Bundle history = null;
    private boolean autoplay = false;
    private boolean youtubeAutoplay = false;
    private boolean allowUserInteraction = true;
    private boolean scaleToView = false;
    private boolean embedded = false;
    private Mode mode = Mode.WEB_URL;
    private int bgColor = Color.WHITE;
    /**
     * -1 means unset; show then uses WRAP_CONTENT for that side.
     */
    private int width = -1;
    private int height = -1;
    /**
     * Pending init result, armed by load and consumed by onUpdate on the first page callback whose
     * URL matches.
     */
    private Updater updateNotifier = null;
    /**
     * Set by STOP_LOADING so the next reported finish is sent as STOPPED rather than LOADED.
     */
    private boolean stopRequested = false;
    /**
     * URL of the last failed load; callbacks for that same URL are kept from replacing the error
     * status.
     */
    private String errorUrl = null;
    /**
     * True while a restored history is loading. The next pageLoaded or pageLoadError is swallowed
     * and clears it, while pageLoading only checks it.
     */
    private boolean ignoreWebViewEvents = false;
    private InterfaceReference iContext = null;

    public uie_WebView(Object uieImpl_) {
        super(uieImpl_);
        // Defaults go through super so the STATUS filter in setInt does not drop them. uieImpl_
        // must be a Player whose app is a PlayerApp, or the casts throw ClassCastException.
        super.setInt(Settings.MODE.getKey(), Mode.WEB_URL.getCode());
        super.setInt(Settings.STATUS.getKey(), UIE_WEBVIEW_STATUS_LOADED);
        super.setBool(Settings.LOADING.getKey(), false);
        app = (PlayerApp)((Player)uieImpl_).getPlayerApp();
    }

    @Override
    public void init(InterfaceReference dataRef, InterfaceReference styleRef, InterfaceReference extRef) {
        this.iContext = extRef;
        // Data keys load before style keys, so a key present in both ends with the style value.
        loadKeys(dataRef);
        loadKeys(styleRef);
        super.init(dataRef, styleRef, extRef);

        // An integer colour is read first. A string colour, when present and parseable, replaces
        // it; otherwise the integer value, or white, stays.
        bgColor = getInt(SYS_STYLE_BG_COLOR.getKey(), bgColor);
        bgColor = getIntFromString(getString(SYS_STYLE_BG_COLOR.getKey(), null), bgColor);

        // Each side stays -1 when no size is given.
        width = getInt(SYS_WIDTH.getKey(), width);
        height = getInt(SYS_HEIGHT.getKey(), height);
    }

    /**
     * Copies each Settings key present in the hash into this component, using the type the enum
     * declares. Returns the first problem as {ERROR_INVALID, message}, or null when there is none;
     * later problems are not reported, but their values are still stored. A key counts as a
     * duplicate when a value is already stored under it, for instance when the style hash repeats
     * a data key. The setters are the overrides below, so CAN_BACK, CAN_FORWARD, STATUS and
     * PLATFORM_ERR_CODE from a hash are dropped.
     */
    private Object[] loadKeys(InterfaceReference ref) {
        Object[] result = null;
        Hash hash = (Hash) ref.getComponent();
        for (Settings s : Settings.values()) {
            String  key = s.getKey();
            if (hash.containsKey(key)) {
                Class<?> type = s.getType();
                if (type == Boolean.class) {
                    // The duplicate check must come before setBool, which puts the key in place.
                    if ((result == null) && (getBool(key, null) != null)) {
                    	result = new Object[] {ERROR_INVALID, "Duplicate key found: " + key};
                    }
                    setBool(key, hash.getBoolean(key));
                    // The value is already stored even when this check then flags its hash type.
                    if ((result == null) && (hash.getType(key) != 2)) {
                        result = new Object[]{
                                ERROR_INVALID,
                                "Expected '" + key + "' to be of type boolean"};
                    }
                } else if (type == Integer.class) {
                    if ((result == null) && (getInt(key, null) != null)) {
                    	result = new Object[] {ERROR_INVALID, "Duplicate key found: " + key};
                    }
                    setInt(key, hash.getInteger(key));
                    if ((result == null) && (hash.getType(key) != 2)) {
                    	result = new Object[] {ERROR_INVALID, "Expected '" + key + "' to be of type integer"};
                    }
                } else if (s.getType() == String.class) {
                   	if ((result == null) && (getString(key, null) != null)) {
                   		result = new Object[] {ERROR_INVALID, "Duplicate key found: " + key};
                   	}
                   	setString(key, hash.getString(key));
                   	if ((result == null) && (hash.getType(key) != 2)) {
                   		result = new Object[] {ERROR_INVALID, "Expected '" + key + "' to be of type string"};
                   	}
                } else {
                	// None of the current Settings constants reach this branch, since each
                	// declares Boolean, Integer or String.
                	if (result == null) {
                		result = new Object[] {ERROR_INVALID, "Detected a type of data for key '"
                                + key + "' that is not supported"};
                	}
                }
            }
        }
        return result;
    }

    public int getInterfaceId(String name) {
        // The base class resolves its own interfaces first. Only when it returns a negative id is
        // the name matched against this component's interface, giving 0 or -1.
        int interfaceId = super.getInterfaceId(name);
        if (interfaceId < 0) {
            if (INTERFACE_NAME.equals(name)) {
                interfaceId = INTERFACE_ID;
            } else {
                interfaceId = -1;
            }
        }
        return interfaceId;
    }

    public void update() {
        final PlayerApp a = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
        // WebView may only be touched on the UI thread. The view is created on first use here, so
        // update can come before show.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (delegate == null) {
            		initDelegate(a);
            	}
                configureDelegate();
            }
        });
    }

    /**
     * Re-applies every view setting from the fields and then reloads, so a property change reaches
     * the page only on the next update.
     */
    private void configureDelegate() {
        delegate.setBackgroundColor(bgColor);
        delegate.setClickable(allowUserInteraction);
        // Wide viewport and overview mode move together: with scaleToView on, the page width is
        // fitted into the box.
        delegate.getSettings().setUseWideViewPort(scaleToView);
        delegate.getSettings().setLoadWithOverviewMode(scaleToView);
        // A scale of 100 shows the YouTube HTML at 100%, while 0 leaves the WebView's default
        // scaling.
        if (mode == Mode.PLAY_YOUTUBE) {
            delegate.setInitialScale(100);
        } else {
            delegate.setInitialScale(0);
        }
        delegate.invalidate();
        load();
    }

    /**
     * Returns true only when the YouTube package is installed and enabled. A missing package
     * throws NameNotFoundException, which is logged and gives false.
     */
    private boolean checkForYouTubeApp() {
		PackageManager pm = app.getPackageManager();
    	boolean result = false;
    	try {
			ApplicationInfo ai = pm.getApplicationInfo("com.google.android.youtube",
					PackageManager.GET_META_DATA);
			Log.d("uie", "Got youtube app");
			result = ai.enabled;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("uie", e.getMessage(), e);
		}
		Log.d("uie", "YouTube app available: " +  result);
    	return result;
	}

	/**
	 * Accepts decimal, "#RRGGBB" (opaque), "#AARRGGBB" or "0x..." hex. Text that does not parse
	 * returns defaultValue unchanged, for example "#zz" gives the default.
	 */
	private int getIntFromString(String svalue, int defaultValue) {
        int ivalue = defaultValue;
        if (svalue != null) {
            int radix = 10;
            int alpha = 0;
            // Only the '#' form with exactly six digits gets an opaque alpha, so "#FF0000" gives
            // 0xFFFF0000. "0x" values take no alpha, so "0xFF0000" gives 0x00FF0000.
            if (svalue.startsWith("#")) {
                radix = 16;
                svalue = svalue.substring(1);
                if (svalue.length() == 6) {
                    alpha = 0xFF000000;
                }
            } else if (svalue.startsWith("0x")) {
                radix = 16;
                svalue = svalue.substring(2);
            }
            try {
                // Parsing as a long lets eight hex digits above 0x7FFFFFFF through. The int cast
                // keeps the low 32 bits, so "#80FF0000" becomes the negative int 0x80FF0000.
                ivalue = (int) Long.parseLong(svalue, radix) | alpha;
            } catch (NumberFormatException e) {
                // keep the default value
            }
        }
        return ivalue;
    }

    /**
     * Starts the load for the current mode and arms an Updater, so the first matching
     * pageLoaded/pageLoadError reports the init result. With no YouTube app, nothing loads and
     * the error is reported at once.
     */
    private void load() {
        String url = null;
        // code and msg never change below, so every Updater built here reports success. The one
        // failure path calls onInit directly instead.
        Integer code = BaseComponent.SUCCESS;
        String msg = "";
        switch (mode) {
            case PLAY_YOUTUBE:
                url = getString(Settings.YOUTUBE_URL.getKey(), null);
	            Log.v("uie", "load URL: " + url);
                if (url != null) {
                	if (checkForYouTubeApp()) {
	                    url = getYouTubeHtml(url);
	                    // getYouTubeHtml returns either generated HTML or the URL itself, so the
	                    // first five characters decide how it is loaded. Generated HTML is matched on
	                    // its base root, as inline HTML is.
	                    if (url.startsWith("<html")) {
	                        delegate.loadDataWithBaseURL(LOCAL_ROOT, url, "text/html", "utf-8", null);
	                        url = LOCAL_ROOT;
	                    } else {
	                        // Here the URL is raw, either because the pattern did not match or
	                        // because of non-embedded autoplay, and it is armed as is.
	                        delegate.loadUrl(url);
	                    }
                	} else {
						// Drops any notifier left from an earlier load, so a late callback cannot
						// report success after this error.
						updateNotifier = null;
						onInit(ERROR_YOU_TUBE_PLAYER_UNAVAILABLE, ERROR_YOU_TUBE_PLAYER_UNAVAILABLE_MSG);
						return;
	                }
                }
                break;
            case WEB_URL:
                url = getString(Settings.URL.getKey(), null);
                if (url != null) {
                    delegate.loadUrl(url);
                }
                break;
            case HTML_STRING_DATA:
                url = getString(Settings.DATA.getKey(), null);
                if (url != null) {
                    delegate.loadDataWithBaseURL(LOCAL_ROOT, url, "text/html", "utf-8", null);
                }
                // Set even when no data was given, so the Updater then waits for a callback on the
                // asset root.
                url = LOCAL_ROOT;
                break;
            case HTML_LOCAL_FILE_URL:
                url = getString(Settings.URL.getKey(), null);
                if (url != null) {
                    delegate.loadUrl(LOCAL_ROOT + url);
                }
                break;
            default:
                // No-op
        }
        // Replaces any earlier notifier, so only the latest load's callback can report init.
        updateNotifier = new Updater(url, code, msg);
    }

    /**
     * Builds the page for a YouTube URL: an iframe when embedded, the raw URL for non-embedded
     * autoplay, and a thumbnail link otherwise. A URL the pattern does not match is returned
     * unchanged.
     */
    private String getYouTubeHtml(String url) {
        String result = url;
        String imageId;
        Matcher m = YOU_TUBE_PATTERN.matcher(url);

        if (m.matches()) {
            imageId = m.group(1);
            if (imageId == null) {
                // short form URLs capture the id in the second group
                imageId = m.group(2);
            }
            if (embedded) {
                // Keeps the id plus any trailing query, whose first '&' starts it when it has no
                // '?'. If that tail has '?', autoplay and rel go after '&' instead of starting a
                // new query.
                String v = url.substring(url.indexOf(imageId));
                if (v.indexOf('?') < 0) {
                    v = v.replaceFirst("&", "?");
                }
                char c = '?';
                if (v.indexOf("?") > 0) {
                    c = '&';
                }
                String ap = "";
                if (autoplay || youtubeAutoplay) {
                    ap = YOU_TUBE_AUTOPLAY_ON;
                }
	            Log.v("uie", "setting iframe width and height to " + width + " x " + height);
                result = String.format(IFRAME_HTML, v, c, ap);
                Log.d("uie", result);
            } else {
                if ((autoplay || youtubeAutoplay)) {
                    // The raw URL goes back to load, which passes it to loadUrl; show gives this
                    // view zero size.
                    result = url;
                } else {
                    // A 320x240 box gives a 306x224 image. A side of 16 or less, including the
                    // unset -1, is used without padding.
                    int vpad = (height > 16) ? 16 : 0;
                    int hpad = (width > 16) ? 14 : 0;
                    result = String.format(LINK_HTML, url, imageId, width - hpad, height - vpad, url);
                }
            }
        }
        return result;
    }

    @Override
    public void call(int ifxId, int function, CallContext cc) {
    	UJMLFunction uf = null;

        Log.d("uie", ifxId + ".call " + function);
    	if (ifxId == INTERFACE_ID) {
    		uf = UJMLFunction.valueOf(function);
    		if (uf == null) {
    			cc.signalUJMLException();
    		} else if (delegate == null) {
    		    cc.signalUJMLException();
    		} else {
        		switch (uf) {
            		case GO_BACKWARD:
            		    Log.v("uie", "calling goBack()");
        				post(uf, null);
            			break;
            		case GO_FORWARD:
                        Log.v("uie", "calling goForward()");
        				post(uf, null);
            			break;
            		case RELOAD:
                        Log.v("uie", "calling reload()");
        				post(uf, null);
            			break;
            		case STOP_LOADING:
                        Log.v("uie", "calling stopLoading()");
                        // Set before posting, so the pageLoaded that follows the stop reports
                        // STOPPED.
                        stopRequested = true;
        				post(uf, null);
            			break;
            		case RUN_JAVASCRIPT:
                        Log.v("uie", "calling runJavascript()");
            			runJavascript(cc);
            			break;
            		case CALL_JAVASCRIPT:
                        Log.v("uie", "calling callJavascript()");
            			callJavascript(cc);
            			break;
            		case LOAD_URL:
                        Log.v("uie", "calling loadUrl()");
            			loadUrl(cc);
            			break;
            		default:
            		    cc.signalUJMLException();
            			break;
            	}
        	}
    	} else {
    		// Calls on other interfaces go to the base class.
    		super.call(ifxId, function, cc);
    	}
    }

    /**
     * WebView calls belong to the UI thread, so a navigation, or the URL to load, is posted there.
     */
    private void post(final UJMLFunction uf, final String url) {
        app.runOnUiThread(new Runnable() {
            public void run() {
                // A URL wins over the function. With no URL, any function other than back, forward
                // or reload falls through to stopLoading.
                if (url != null) {
                    delegate.loadUrl(url);
                } else if (uf == UJMLFunction.GO_BACKWARD) {
                    delegate.goBack();
                } else if (uf == UJMLFunction.GO_FORWARD) {
                    delegate.goForward();
                } else if (uf == UJMLFunction.RELOAD) {
                    delegate.reload();
                } else {
                    delegate.stopLoading();
                }
            }
        });
    }

    /**
     * Loads "javascript:" plus the script text, so the script runs in the current page. If
     * getParameters returns false, nothing is posted.
     */
    private void runJavascript(CallContext cc) {
    	Object[] params = new Object[] {Component.TYPE_STRING};
    	if (cc.getParameters(params)) {
    		String script = String.valueOf(params[0]);
    		post(null, JAVASCRIPT_DOMAIN + script);
    	}
    }

    /**
     * Builds a one-argument call from two strings: function "show" and argument "hi" give
     * "javascript:show('hi')". The argument is placed between single quotes exactly as given.
     */
    private void callJavascript(CallContext cc) {
    	Object[] params = new Object[] {Component.TYPE_STRING, Component.TYPE_STRING};
    	if (cc.getParameters(params)) {
    		StringBuilder script = new StringBuilder().insert(0, JAVASCRIPT_DOMAIN);
    		script.append(params[0]).append("('");
    		script.append(params[1]).append("')");
    		post(null, script.toString());
    	}
    }

    /**
     * Stores the parameter under the key the current mode reads, which is a URL, a YouTube URL or
     * HTML text. update then reloads through load, which arms a new init result.
     */
    private void loadUrl(CallContext cc) {
    	Object[] params = new Object[] {Component.TYPE_STRING};
    	if (cc.getParameters(params)) {
    		switch (mode) {
	    		case PLAY_YOUTUBE:
	    			setString(Settings.YOUTUBE_URL.getKey(), (String)params[0]);
	    			break;
	    		case WEB_URL:
	    			setString(Settings.URL.getKey(), (String)params[0]);
	    			break;
	    		case HTML_STRING_DATA:
	    			setString(Settings.DATA.getKey(), (String)params[0]);
	    			break;
	    		case HTML_LOCAL_FILE_URL:
	    			setString(Settings.URL.getKey(), (String)params[0]);
	    			break;
	    		default:
	    			// no-op
    		}
    		update();
    	}
    }

    /**
     * Creates the view if needed, then sizes and places it, attaches it to the player frame and
     * makes it visible, all on the UI thread. Loading is started by update, not here.
     */
    public void show(final int absoluteX, final int absoluteY) {
        final PlayerApp activity = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Log.d("uie", "Showing view");
                if (delegate == null) {
                	initDelegate(activity);
                }
                int w, h, x, y;
                // Autoplay without embedding, in any mode, collapses the view to 0x0 at the
                // origin. Every other case uses the configured size, with -1 becoming
                // WRAP_CONTENT.
                if (embedded || !(autoplay || youtubeAutoplay))  {
                    w = (width  >= 0 ? width  : AbsoluteLayout.LayoutParams.WRAP_CONTENT);
                    h = (height >= 0 ? height : AbsoluteLayout.LayoutParams.WRAP_CONTENT);
                    x = absoluteX;
                    y = absoluteY;
                } else {
                	w = 0;
                	h = 0;
                	x = 0;
                	y = 0;
                }
                Log.v("uie", "setting WebView width and height to " + w + " x " + h);
                Log.v("uie", "setting WebView position to (" + x + ", " + y + ")");
                AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(w, h, x, y);
                delegate.setLayoutParams(lp);
                // The view is added on each show and removed by hide. A second show without a hide
                // would add a view that already has a parent, which Android rejects with
                // IllegalStateException.
                activity.getFrame().addView(delegate);
                delegate.setVisibility(View.VISIBLE);
                delegate.requestFocus();
                Log.v("uie", "using wide viewport: " + delegate.getSettings().getUseWideViewPort());
                Log.v("uie", "using overview mode: " + delegate.getSettings().getLoadWithOverviewMode());
            }
        });
    }

    /**
     * Builds a hidden WebView wired to this observer, with JavaScript and plugins on and form and
     * password saving off. It is called only from UI-thread runnables in update and show.
     */
    private void initDelegate(final PlayerApp activity) {
	    delegate = new WebView(activity);
	    delegate.setWebViewClient(new UJMLWebViewClient(this, delegate));
	    delegate.setWebChromeClient(new WebChromeClient());
	    delegate.setFocusable(true);
	    delegate.setFocusableInTouchMode(true);
	    delegate.setHorizontalScrollBarEnabled(true);
	    delegate.setVerticalScrollBarEnabled(true);
	    delegate.setVisibility(View.INVISIBLE);

	    // Saved history is restored once and then cleared. The flag makes the next finish or error
	    // callback from that restore be ignored, so it neither changes status nor reports init.
	    if (history != null) {
	        ignoreWebViewEvents = true;
	        delegate.restoreState(history);
	        history = null;
	    }

	    WebSettings settings = delegate.getSettings();
	    settings.setJavaScriptEnabled(true);
	    settings.setPluginsEnabled(true);
	    settings.setSaveFormData(false);
	    settings.setSavePassword(false);
	    // DOWN and UP only take focus and return false, so the WebView still handles the touch. In
	    // YouTube mode MOVE is consumed, which keeps the page from scrolling.
	    delegate.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            boolean result = false;
	            switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_UP:
	                if (!delegate.hasFocus()) {
	                    delegate.requestFocus();
	                }
	                break;
	            case MotionEvent.ACTION_MOVE:
	                if (mode == Mode.PLAY_YOUTUBE) {
	                    result = true;
	                }
	                break;
	            }
	            return result;
	        }
	    });
	}

    /**
     * Expects show to have created the view. Stopping the load, removing the view, saving history
     * and clearing flags happen later on the UI thread. STATUS and LOADING are reset at once
     * through super.
     */
    public void hide() {
    	final WebView view = delegate;
        final PlayerApp activity = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
        final uie_WebView lock = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Log.d("uie", "Hiding view");
            	view.stopLoading();
            	Log.v("uie", "Hide using wide viewport: " + view.getSettings().getUseWideViewPort());
            	Log.v("uie", "Hide using overview mode: " + view.getSettings().getLoadWithOverviewMode());
            	// An empty back/forward list saves nothing and leaves history unchanged.
            	if (view.copyBackForwardList().getSize() > 0) {
            		history = new Bundle();
            		 view.saveState(history);
            	}
            	Log.d("uie", "Setting WebView invisible");
            	// Visibility changes before the notify below because release's wait loop tests
            	// visibility, not the notify itself.
            	view.setVisibility(View.INVISIBLE);
                activity.getFrame().removeView(view);

                // Per-page flags are cleared, so the next show starts without a pending stop,
                // error URL or ignored callback.
                stopRequested = false;
                errorUrl = null;
                ignoreWebViewEvents = false;
            	Log.d("uie", "Notifying waiters");
                // Wakes a release blocked in wait(50); the lock is this component.
                synchronized (lock) {
                	Log.d("uie", "Synched notifying waiters");
                	lock.notify();
                }
            }
        });
        super.setBool(Settings.LOADING.getKey(), false);
        super.setInt(Settings.STATUS.getKey(), UIE_WEBVIEW_STATUS_LOADED);
    }

    @Override
    public void release() {
    	// When called while the view is visible, release blocks, polling every 50 ms or until hide
    	// notifies, before it queues the destroy.
    	if (delegate != null) {
    	    Log.d("uie", "release() WebView is visible: " + (delegate.getVisibility() == View.VISIBLE));
	        if (delegate.getVisibility() == View.VISIBLE) {
	        	// hide() notifies once the view has been hidden on the UI thread
	        	while (delegate.getVisibility() == View.VISIBLE) {
	        	    Log.d("uie", "Waiting for WebView to hide...");
	        		synchronized (this) {
	        		    Log.d("uie", "Synched waiting for WebView to hide...");
	        			try {
	        				wait(50);
	        			} catch (InterruptedException e) {
	        				// no-op
	        			}
	        		}
	        	}
	        }
	        // destroyed on the UI thread after the removal that hide posted, and after the page
	        // callbacks already queued there, which still read the delegate
	        app.runOnUiThread(new Runnable() {
	            public void run() {
	                delegate.destroy();
	                delegate = null;
	            }
	        });
    	}
    	// super.release runs right away, before the queued destroy.
    	super.release();
    }

    @Override
    public void setBool(String key, Boolean value) {
        Settings e = Settings.valueOfKey(key);
        if (e != null) {
	        switch (e) {
	        	case CAN_BACK:
	        	case CAN_FORWARD:
	        		break;
	        	default:
	        		super.setBool(key, value);
	        }
        } else {
        	super.setBool(key, value);
        }
    }

    @Override
    public void setInt(String key, Integer value) {
        Settings e = Settings.valueOfKey(key);
        if (e != null) {
	        switch (e) {
	        	case STATUS:
	        	case PLATFORM_ERR_CODE:
	        		break;
	        	default:
	        		super.setInt(key, value);
	        }
        } else {
        	super.setInt(key, value);
        }
    }

    @Override
    protected void propertyAdded(String key, Object newValue) {
        // Both adds and changes feed getSetting, which keeps the mirrored fields in step with the
        // stored properties.
        super.propertyAdded(key, newValue);
        getSetting(key, newValue);
    }

    @Override
    protected void propertyChanged(String key, Object oldValue, Object newValue) {
        super.propertyChanged(key, oldValue, newValue);
        getSetting(key, newValue);
    }

    /**
     * Mirrors a property into the field the view code reads; keys not handled here are only
     * stored. An unknown MODE code sets mode to null. Values are cast without checks, so a wrong
     * type throws ClassCastException.
     */
    private void getSetting(String key, Object value) {
    	Settings e = Settings.valueOfKey(key);

    	if (e != null) {
    		switch (e) {
    		    case MODE:
    		        mode = Mode.valueOf((Integer) value);
    		        break;
    			case AUTOPLAY:
    				autoplay = (Boolean)value;
    				break;
    			case YOUTUBE_AUTOPLAY:
    				youtubeAutoplay = (Boolean)value;
    				break;
    			case ALLOW_USER_ACT:
    				allowUserInteraction = (Boolean)value;
    				break;
    			case SCALE_TO_VIEW:
    				scaleToView = (Boolean)value;
    				break;
    			default:
                    // No-op
    		}
    	} else if (SYS_STYLE_BG_COLOR.getKey().equals(key)) {
    		if (Integer.class.isInstance(value)) {
    			bgColor = (Integer)value;
    		} else if (String.class.isInstance(value)) {
    			// Unlike init, an unparseable string resets the colour to white instead of keeping
    			// the current one.
    			bgColor = getIntFromString((String)value, Color.WHITE);
    		}
    	} else if (SYS_HEIGHT.getKey().equals(key)) {
    		// Width and height reach the view only on the next show, and the YouTube page picks
    		// them up at the next load.
    		height = (Integer)value;
    	} else if (SYS_WIDTH.getKey().equals(key)) {
    		width = (Integer)value;
    	}
    }

    /**
     * Event 0 payload: the decoded message alone.
     */
    private void fireJavaScriptEvent(final String urlText) {
    	fireEvent(EVENT_ON_JAVASCRIPT, new Object[] {urlText});
    }

    private void fireWebChangeEvent(int status, String url) {
    	// Event 1 payload: the PAGE_STATE value, then the URL.
    	fireEvent(EVENT_ON_WEB_CHANGE, new Object[] {Integer.valueOf(status), url});
    }

	private void fireEvent(int eventId, Object[] params) {
		Log.v("uie", "Firing event " +  eventId + "[" + params + "]");
		// Events go out on interface 0. The log above prints the array reference, not its items.
		getServices().fireEvent(INTERFACE_ID, eventId, params);
	}

    /**
     * Writes through super, past the read-only filter in setInt, and skips the write when the
     * stored value already equals the new one. The Integer is unboxed, so values are compared, not
     * references.
     */
    private void setProperty(Settings name, int value) {
    	String key = name.getKey();
    	Integer initialVal = super.getInt(key, null);
    	if (initialVal == null || initialVal != value) {
    		super.setInt(key, value);
    	}
    }

    /**
     * Boolean counterpart of the int version; unboxing again compares values.
     */
    private void setProperty(Settings name, boolean value) {
    	String key = name.getKey();
    	Boolean initialVal = super.getBool(key, null);
    	if (initialVal == null || initialVal != value) {
    		super.setBool(key, value);
    	}
    }

	@Override
    public void pageLoading(String url) {
        if (!ignoreWebViewEvents) {
	        if (!url.startsWith(JAVASCRIPT_DOMAIN) && !url.startsWith(UJML_DOMAIN)) {
	        	if (errorUrl == null || !errorUrl.equals(url)) {
		        	setProperty(Settings.STATUS, UIE_WEBVIEW_STATUS_LOADING);
		        	setProperty(Settings.LOADING, true);
	        		fireWebChangeEvent(UIE_WEBVIEW_PAGE_STATE_LOADING, url);
	        	}
	        }
	        // Loading any other URL clears errorUrl, so a later retry of the failed URL is
	        // reported again.
	        if (errorUrl != null && !errorUrl.equals(url)) {
	        	errorUrl = null;
	        }
        }
    }

	@Override
	public void pageLoaded(String url) {
	    if (ignoreWebViewEvents) {
	        ignoreWebViewEvents = false;
	    } else {
	        if (!url.startsWith(JAVASCRIPT_DOMAIN) && !url.startsWith(UJML_DOMAIN)) {
	        	if (errorUrl == null || !errorUrl.equals(url)) {
	        	    Log.d("uie", "canGoBack = " + delegate.canGoBack() +
	        	        ", canGoForward = " + delegate.canGoForward());
		        	setProperty(Settings.STATUS, UIE_WEBVIEW_STATUS_LOADED);
		        	setProperty(Settings.LOADING, false);
		        	setProperty(Settings.CAN_BACK, delegate.canGoBack());
		        	setProperty(Settings.CAN_FORWARD, delegate.canGoForward());
		        	if (stopRequested) {
		        		fireWebChangeEvent(UIE_WEBVIEW_PAGE_STATE_STOPPED, url);
		        		stopRequested = false;
		        	} else {
		        		fireWebChangeEvent(UIE_WEBVIEW_PAGE_STATE_LOADED, url);
		        	}
	        	}
	        }
	        // The finish that follows an error for the same URL sends no event but clears
	        // errorUrl, so a reload of that URL is reported again.
	        if (errorUrl != null && errorUrl.equals(url)) {
	        	errorUrl = null;
	        }
	        onUpdate(url);
	    }
	}

	@Override
	public void pageLoadError(String url, int errorCode, String description) {
	    if (ignoreWebViewEvents) {
	        ignoreWebViewEvents = false;
	    } else {
		    if (!url.startsWith(JAVASCRIPT_DOMAIN) && !url.startsWith(UJML_DOMAIN)) {
	        	// Keeping errorUrl stops the follow-up callbacks for the failed URL from overwriting
	        	// the error state.
	        	setProperty(Settings.STATUS, UIE_WEBVIEW_STATUS_ERROR);
	       		setProperty(Settings.LOADING, false);
	       		setProperty(Settings.PLATFORM_ERR_CODE, errorCode);
	        	fireWebChangeEvent(UIE_WEBVIEW_PAGE_STATE_ERROR, url);
	       		stopRequested = false;
	       		errorUrl = url;
		    }
	        onUpdate(url);
	    }
	}

	private void onUpdate(String url) {
	    // An update that loaded nothing has no URL to match.
	    if (updateNotifier != null && updateNotifier.url != null && url != null) {
	        boolean doIt = url.contains(updateNotifier.url);
	        if (!doIt) {
	            try {
	                doIt = (URLDecoder.decode(url, "UTF-8").contains(updateNotifier.url));
                } catch (UnsupportedEncodingException e) {
                    // No-op
                }
	        }
	        if (doIt) {
                onInit(updateNotifier.code, updateNotifier.description);
                // Cleared so init is reported at most once per load.
                updateNotifier = null;
	        }
	    }
	}

    /**
     * Returns false to block navigation for UJMLAPP: links in any letter case and hands their
     * decoded text to script as event 0; other URLs load normally. For "UJMLAPP:hello%20world" the
     * event carries "hello world".
     */
    public boolean shouldPageLoad(String url) {
        boolean result = true;
        boolean isUJMLResult = url.toUpperCase().startsWith(UJML_DOMAIN);
        if (isUJMLResult) {
            Log.d("uie", "App Message: [" + url + "]");
            String msg = url.substring(UJML_DOMAIN.length());
            try {
            	msg = URLDecoder.decode(msg, "utf-8");
            } catch (UnsupportedEncodingException e) {
            	Log.e("uie", url, e);
            	// On a decoding failure, the exception message is sent in place of the text.
            	msg = e.getMessage();
            }
            Log.v("uie", "Decoded app message: '" + msg + "'");
            fireJavaScriptEvent(msg);
            result = false;
        }
        return result;
    }

    /**
     * Init result held until the matching page callback; url is the substring looked for in the
     * reported URL.
     */
    private class Updater {
        int code;
        String description;
        String url;

        public Updater(String url, int code, String description) {
            this.code = code;
            this.description = description;
            this.url = url;
        }
    }

    /**
     * Codes match the integer stored under the MODE property; valueOf gives null for any other
     * code.
     */
    private static enum Mode {
        PLAY_YOUTUBE(0),
        WEB_URL(1),
        HTML_STRING_DATA(2),
        HTML_LOCAL_FILE_URL(3);

        private int code;

        private Mode(int value) {
            code = value;
        }

        public int getCode() {
            return code;
        }

        public static Mode valueOf(int code) {
            Mode result = null;
            switch (code) {
                case 0:
                    result = PLAY_YOUTUBE;
                    break;
                case 1:
                    result = WEB_URL;
                    break;
                case 2:
                    result = HTML_STRING_DATA;
                    break;
                case 3:
                    result = HTML_LOCAL_FILE_URL;
                    break;
                default:
                    // No-op
            }
            return result;
        }

    }

    /**
     * Function numbers 0 to 6 passed to call map in declaration order. Any other number gives
     * null, which call turns into a UJML exception.
     */
    private static enum UJMLFunction {
		GO_BACKWARD,
		GO_FORWARD,
		RELOAD,
		STOP_LOADING,
		RUN_JAVASCRIPT,
		CALL_JAVASCRIPT,
		LOAD_URL;

		public static UJMLFunction valueOf(int ord) {
			UJMLFunction result = null;
			switch (ord) {
			case 0:
				result = GO_BACKWARD;
				break;
			case 1:
				result = GO_FORWARD;
				break;
			case 2:
				result = RELOAD;
				break;
			case 3:
				result = STOP_LOADING;
				break;
			case 4:
				result = RUN_JAVASCRIPT;
				break;
			case 5:
				result = CALL_JAVASCRIPT;
				break;
			case 6:
				result = LOAD_URL;
				break;
			}
			return result;
		}
	}

	/**
	 * Property keys, each with the value type loadKeys parses it as. valueOfKey gives null for
	 * keys outside this set.
	 */
	enum Settings {
		INLINE_VIDEO("webview.allowsInlineMediaPlayback", Boolean.class),
		CAN_BACK("webview.canGoBack", Boolean.class),
		CAN_FORWARD("webview.canGoForward", Boolean.class),
		LINK_TYPES("webview.linkTypes", Integer.class),
		LOADING("webview.loading", Boolean.class),
		AUTOPLAY("webview.autoplay", Boolean.class),
		SCALE_TO_VIEW("webview.scalePageToBox", Boolean.class),
		URL("webview.url", String.class),
		DATA("webview.html.data", String.class),
		MODE("webview.mode", Integer.class),
		STATUS("webview.status", Integer.class),
		PLATFORM_ERR_CODE("webview.platform.specific.error.code", Integer.class),
		ALLOW_USER_ACT("webview.allowUserInteraction", Boolean.class),
		YOUTUBE_URL("webview.youtube.url", String.class),
		YOUTUBE_AUTOPLAY("webview.youtube.autoplay", Boolean.class);

		/**
		 * Filled by the static block below, which runs after all constants exist. The keys are
		 * distinct, so each maps to exactly one constant.
		 */
		private static final Map<String, Settings> map = new HashMap<String, Settings>();

		private String key;
		private Class<?> type;

		static {
			for (Settings s : EnumSet.allOf(Settings.class)) {
	           	map.put(s.getKey(), s);
	        }
		}

		Settings(String key , Class<?> type) {
			this.key = key;
			this.type = type;
		}

		public String getKey() {
			return this.key;
		}

		public Class<?> getType() {
			return this.type;
		}

		public static Settings valueOfKey(String key) {
	        return  map.get(key);
	    }
	}
}
