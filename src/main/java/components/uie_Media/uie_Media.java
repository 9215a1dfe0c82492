/*
 * Implements a scripted media interface on Android's MediaPlayer. call decodes a numbered
 * function, reads its typed arguments and drives a state machine of closed, open, playing, paused,
 * stopped and exit states, reporting each change as an event. An rtsp URL goes straight to
 * createPlayer on the UI thread. Any other URL is first copied by a background MediaWorker into a
 * temporary file: from the app's assets when it starts with a slash, or by HTTP GET otherwise. A
 * MediaClip wraps one MediaPlayer and, when a window has been set, a SurfaceView whose surface
 * callbacks start asynchronous preparation. Player callbacks hand their results back through
 * runOnServiceThread and the callback hook, while views are added and removed on the UI thread.
 */
package components.uie_Media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import dalvavan.player.android.AbstractWorker;
import dalvavan.player.android.PlayerApp;

public class uie_Media extends Component {
    private static final String LOGTAG = "uie_IMedia";

    /**
     * Event ids passed to fireEvent; fireErrorEvent and fireStateChangeEvent send the first two.
     */
    private static final int ON_ERROR_EVENT = 0;
    private static final int ON_STATE_CHANGE_EVENT = 1;
    private static final int ON_RATE_CHANGE_EVENT = 2;
    private static final int ON_POSITION_CHANGE_EVENT = 3;
    private static final int ON_PROGRESS_EVENT = 4;
    private static final int ON_SD_EVENT = 5;
    private static final int ON_DEBUG_MESSAGE_EVENT = 6;
    private static final int ON_BUFFERING_PROGRESS_EVENT = 7;

    /**
     * The one interface this component exposes: getInterfaceId maps its name to 0, and call
     * rejects any other id.
     */
    private static final int INTERFACE_ID = 0;
    private static final String INTERFACE_NAME = "uie_IMedia";

    /**
     * Function indexes as the caller numbers them; call switches on them, and createParameters
     * gives the argument types for those that take any.
     */
    private static final int FUNCTION_INIT = 0;
    private static final int FUNCTION_OPEN = 1;
    private static final int FUNCTION_CLOSE = 2;
    private static final int FUNCTION_EXIT = 3;
    private static final int FUNCTION_START = 4;
    private static final int FUNCTION_PAUSE = 5;
    private static final int FUNCTION_STOP = 6;
    private static final int FUNCTION_GET_STATE = 7;
    private static final int FUNCTION_GET_DURATION = 8;
    private static final int FUNCTION_GET_POSITION = 9;
    private static final int FUNCTION_SET_POSITION = 10;
    private static final int FUNCTION_GET_RATE = 11;
    private static final int FUNCTION_SET_RATE = 12;
    private static final int FUNCTION_SET_WINDOW = 13;
    private static final int FUNCTION_CHECK_UNREAD = 14;
    private static final int FUNCTION_SET_VOLUME = 15;
    private static final int FUNCTION_GET_SUPPORTED_CONTENT_TYPES = 16;
    private static final int FUNCTION_GET_SUPPORTED_PROTOCOLS = 17;
    private static final int FUNCTION_IS_CONTENT_TYPE_SUPPORTED = 18;
    private static final int FUNCTION_IS_PROTOCOL_SUPPORTED = 19;

    /**
     * Return codes set through cc.setReturnValue; call itself returns only OK or INVALID_STATE
     * from this set, while player failures reach the script as UIE_MEDIA_ERROR_IO_ERROR inside an
     * error event.
     */
    private static final int UIE_MEDIA_OK = 0;
    private static final int UIE_MEDIA_ERROR_INVALID_STATE = -1;
    private static final int UIE_MEDIA_ERROR_UNSUPPORTED = -2;
    private static final int UIE_MEDIA_ERROR_IO_ERROR = -3;
    private static final int UIE_MEDIA_ERROR_NO_PLAYER = -4;
    private static final int UIE_MEDIA_PENDING = -5;

    /**
     * Values kept in state and sent in state-change events; isClosed treats CLOSED and EXIT alike
     * as closed.
     */
    private static final int UIE_MEDIA_STATE_CLOSED             = 0;
    private static final int UIE_MEDIA_STATE_OPEN               = 1;
    private static final int UIE_MEDIA_STATE_PAUSED             = 2;
    private static final int UIE_MEDIA_STATE_PLAYING            = 3;
    private static final int UIE_MEDIA_STATE_EXIT               = 4;
    private static final int UIE_MEDIA_STATE_STOPPED            = 5;
    private static final int UIE_MEDIA_STATE_INTERRUPTRESET     = 6;

    /**
     * Code passed through getServices().extra and recognised again in callback, where its Runnable
     * parameter is run; this is how work is moved onto the service thread.
     */
    private static final int CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD = 5;

    /**
     * URLs starting with this prefix name an app asset, with the slash stripped, instead of being
     * downloaded.
     */
    private static final String LOCAL_PREFIX = "/";
    private static final String HTTP = "http";
    private static final String RTSP = "rtsp";

    /**
     * Content types the component answers for, mapped to the extension given to the download file;
     * the key set is also the list returned by getSupportedContentTypes.
     */
    private static final Map<String, String> MIME_TO_EXT_MAP = new HashMap<String, String>();
    static {
        MIME_TO_EXT_MAP.put("audio/midi", "mid");
        MIME_TO_EXT_MAP.put("audio/mpeg", "mp3");
        MIME_TO_EXT_MAP.put("audio/mp3", "mp3");
        MIME_TO_EXT_MAP.put("audio/x-wav", "wav");
        MIME_TO_EXT_MAP.put("audio/3gpp", "3gp");
        MIME_TO_EXT_MAP.put("video/3gpp", "3gp");
        MIME_TO_EXT_MAP.put("audio/mp4", "mp4");
        MIME_TO_EXT_MAP.put("video/mp4", "mp4");
    }
    /**
     * Reverse mapping used to guess a content type from the URL's extension before any HTTP header
     * is seen; mp3 maps back to audio/mpeg, while 3gp and mp4 map to their video types.
     */
    private static final Map<String, String> EXT_TO_MIME_MAP = new HashMap<String, String>();
    static {
        EXT_TO_MIME_MAP.put("mid", "audio/midi");
        EXT_TO_MIME_MAP.put("mp3", "audio/mpeg");
        EXT_TO_MIME_MAP.put("wav", "audio/x-wav");
        EXT_TO_MIME_MAP.put("3gp", "video/3gpp");
        EXT_TO_MIME_MAP.put("mp4", "video/mp4");
    }

    private final PlayerApp activity;

    /**
     * Background copy of the current non-streaming URL; a finished worker is kept across close, so
     * a reopen of the same URL can use its file without downloading again.
     */
    private MediaWorker mediaWorker;

    /**
     * Set by playerOpened once the player reports it is prepared, and cleared by playerClosed.
     */
    private MediaClip mpc;
    /** Set by open until close or exit give the clip up. */
    private boolean opening;
    /**
     * Written by setWindow and read by createPlayer, which runs on another thread, hence volatile;
     * null means no window, so the clip plays without a view.
     */
    private volatile AbsoluteLayout.LayoutParams layoutParams;
    /**
     * Starts as EXIT, so init must move it to CLOSED before open is accepted.
     */
    private int state;

    /**
     * Offset from the last show call, added to setWindow's x and y.
     */
    private int absoluteX;
    private int absoluteY;

    public uie_Media(Object uieplayerImplementationDetails) {
        super(uieplayerImplementationDetails);
        this.state = UIE_MEDIA_STATE_EXIT;
        this.absoluteX = 0;
        this.absoluteY = 0;
        this.activity = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
    }

    @Override
    public int getInterfaceId(String ifxName) {
        return INTERFACE_NAME.equals(ifxName) ? INTERFACE_ID : -1;
    }

    @Override
    public void call(int interfaceId, int functionIndex, CallContext cc) {
        // A wrong interface id or an unknown function signals an exception to the script instead
        // of setting a return code.
        if (interfaceId != INTERFACE_ID) {
            cc.signalUJMLException();
            return;
        }
        // Functions without arguments get null and skip parameter reading; when reading fails, the
        // call ends without a return value.
        final Object[] params = createParameters(functionIndex);
        if (params != null && !cc.getParameters(params)) {
            return;
        }
        switch (functionIndex) {
        case FUNCTION_INIT:
            log("init()");
            // From EXIT the move to CLOSED runs closePlayer, which drops any clip, worker or view
            // left over.
            changeState(UIE_MEDIA_STATE_CLOSED);
            cc.setReturnValue(UIE_MEDIA_OK);
            break;
        case FUNCTION_OPEN:
            {
                // Relative references are resolved against the caller's location before the scheme
                // is checked.
                final String url = cc.urlFromRelativeReference((String) params[0]);
                log("open(" + url + ")");
                // open is accepted only from CLOSED, so init must have run and any earlier clip
                // been closed.
                if (state != UIE_MEDIA_STATE_CLOSED) {
                    cc.setReturnValue(UIE_MEDIA_ERROR_INVALID_STATE);
                    return;
                }
                // playerOpened checks this flag, so a clip that becomes ready after close or exit
                // is closed again instead of opened.
                opening = true;
                // rtsp URLs are handed to MediaPlayer as they are; everything else, http included,
                // is played from a local file.
                final boolean isStreaming = url.startsWith(RTSP);
                if (isStreaming) {
                    runOnUIThread(new Runnable() {
                        public void run() {
                            createPlayer(url);
                        }
                    });
                }
                else {
                    File file = null;
                    // cancel(true) fails once the worker has finished or was cancelled earlier, so
                    // a failed cancel may leave a ready file; getFileFromWorker yields null for a
                    // cancelled worker, and a file from a different URL is deleted.
                    if (mediaWorker != null && !mediaWorker.cancel(true)) {
                        file = getFileFromWorker(mediaWorker);
                        if (file != null && !mediaWorker.getURL().equals(url)) {
                            file.delete();
                            file = null;
                        }
                    }
                    // A reused file skips the download and goes to createPlayer on the UI thread,
                    // as rtsp does.
                    if (file != null) {
                        final File cachedFile = file;
                        runOnUIThread(new Runnable() {
                            public void run() {
                                createPlayer(cachedFile.getAbsolutePath());
                            }
                        });
                    }
                    else {
                        // Any running worker was cancelled above, so the new one simply replaces
                        // it; each writes a file of its own.
                        mediaWorker = new MediaWorker(url);
                        mediaWorker.start();
                    }
                }
                // OK only means the open has started; OPEN comes later as a state-change event
                // once the player is prepared, and failures arrive as an error event.
                cc.setReturnValue(UIE_MEDIA_OK);
            }
            break;
        case FUNCTION_CLOSE:
            log("close()");
            changeState(UIE_MEDIA_STATE_CLOSED);
            cc.setReturnValue(UIE_MEDIA_OK);
            break;
        case FUNCTION_START:
            log("start()");
            // start is allowed from OPEN, PAUSED or STOPPED.
            if (state != UIE_MEDIA_STATE_OPEN
                    && state != UIE_MEDIA_STATE_PAUSED
                    && state != UIE_MEDIA_STATE_STOPPED) {
                cc.setReturnValue(UIE_MEDIA_ERROR_INVALID_STATE);
                return;
            }
            assert(mpc != null);
            // STOPPED comes from stop or from playback completing, so starting again rewinds to 0,
            // whereas PAUSED resumes where it was.
            if (state == UIE_MEDIA_STATE_STOPPED) {
                mpc.seekTo(0);
            }
            mpc.start();
            changeState(UIE_MEDIA_STATE_PLAYING);
            cc.setReturnValue(UIE_MEDIA_OK);
            break;
        case FUNCTION_PAUSE:
            log("pause()");
            if (state != UIE_MEDIA_STATE_PLAYING) {
                cc.setReturnValue(UIE_MEDIA_ERROR_INVALID_STATE);
                return;
            }
            assert(mpc != null);
            mpc.pause();
            changeState(UIE_MEDIA_STATE_PAUSED);
            cc.setReturnValue(UIE_MEDIA_OK);
            break;
        case FUNCTION_STOP:
            log("stop()");
            if (state != UIE_MEDIA_STATE_PLAYING) {
                cc.setReturnValue(UIE_MEDIA_ERROR_INVALID_STATE);
                return;
            }
            assert(mpc != null);
            // stop only pauses the player; the rewind happens on the next start, which sees
            // STOPPED.
            mpc.pause();
            changeState(UIE_MEDIA_STATE_STOPPED);
            cc.setReturnValue(UIE_MEDIA_OK);
            break;
        case FUNCTION_EXIT:
            log("exit()");
            changeState(UIE_MEDIA_STATE_EXIT);
            cc.setReturnValue(UIE_MEDIA_OK);
            break;
        case FUNCTION_GET_STATE:
            cc.setReturnValue(state);
            break;
        case FUNCTION_GET_DURATION:
            // Without a prepared clip, duration and position read as 0 instead of failing.
            cc.setReturnValue(mpc != null ? mpc.getDuration() : 0);
            break;
        case FUNCTION_GET_POSITION:
            cc.setReturnValue(mpc != null ? mpc.getCurrentPosition() : 0);
            break;
        case FUNCTION_SET_POSITION:
            {
                // Milliseconds; with no clip the seek is dropped, but OK is still returned.
                int value = intValue(params[0]);
                log("setPosition(" + value + ")");
                if (mpc != null) {
                    mpc.seekTo(value);
                }
                cc.setReturnValue(UIE_MEDIA_OK);
            }
            break;
        case FUNCTION_GET_RATE:
            {
                log("getRate()");
                // The rate reads as 100 percent, and setRate accepts any value without touching
                // playback.
                int rate = 100;
                cc.setReturnValue(rate);
            }
            break;
        case FUNCTION_SET_RATE:
            {
                int value = intValue(params[0]);
                log("setRate(" + value + ")");
                cc.setReturnValue(UIE_MEDIA_OK);
            }
            break;
        case FUNCTION_SET_WINDOW:
            {
                int x = intValue(params[0]);
                int y = intValue(params[1]);
                int w = intValue(params[2]);
                int h = intValue(params[3]);
                boolean full = booleanValue(params[4]);
                boolean vis = booleanValue(params[5]);
                log("setWindow("+x+","+y+","+w+","+h+","+full+","+vis+")");
                // The params are used when the next clip is created. E.g. show(10,20) followed by
                // setWindow(5,5,100,80,false,true) gives a 100x80 view at 15,25.
                layoutParams = createLayoutParams(absoluteX + x, absoluteY + y, w, h, full, vis);
            }
            break;
        case FUNCTION_CHECK_UNREAD:
            log("checkUnread()");
            cc.setReturnValue(false);
            break;
        case FUNCTION_SET_VOLUME:
            {
                int value = intValue(params[0]);
                log("setVolume(" + value + ")");
                if (mpc != null) {
                    // The percentage is scaled to the music stream's range, so it sets the device
                    // volume for that stream rather than for this clip alone.
                    mpc.setVolume(value);
                }
                cc.setReturnValue(UIE_MEDIA_OK);
            }
            break;
        case FUNCTION_IS_PROTOCOL_SUPPORTED:
            {
                String value = (String) params[0];
                log("isProtocolSupported(" + value + ")");
                // Only the two scheme names are recognised, matched exactly and case-sensitively.
                boolean result = HTTP.equals(value) || RTSP.equals(value);
                cc.setReturnValue(result);
            }
            break;
        case FUNCTION_GET_SUPPORTED_PROTOCOLS:
            {
                String value = (String) params[0];
                log("getSupportedProtocols(" + value + ")");
                boolean result = true;
                // Both protocols are returned for a null or empty content type or one in
                // MIME_TO_EXT_MAP; any other type yields an empty string.
                result = result && (value == null || value.length() == 0 || MIME_TO_EXT_MAP.containsKey(value));
                cc.setReturnValue(result ? HTTP + "," + RTSP : "");
            }
            break;
        case FUNCTION_IS_CONTENT_TYPE_SUPPORTED:
            {
                String value = (String) params[0];
                log("isContentTypeSupported(" + value + ")");
                // A null or unlisted type answers false, since the map holds no null key.
                cc.setReturnValue(MIME_TO_EXT_MAP.containsKey(value));
            }
            break;
        case FUNCTION_GET_SUPPORTED_CONTENT_TYPES:
            {
                String protocol = (String) params[0];
                log("getSupportedContentTypes(" + protocol + ")");
                StringBuffer buffer = new StringBuffer();
                boolean result = true;
                // For a null, empty, http or rtsp protocol, all eight known types are returned
                // comma-separated in HashMap iteration order; any other protocol gets an empty
                // string.
                result = result && (protocol == null || protocol.length() == 0 || HTTP.equals(protocol) || RTSP.equals(protocol));
                if (result) {
                    for (String i : MIME_TO_EXT_MAP.keySet()) {
                        if (buffer.length() != 0) {
                            buffer.append(',');
                        }
                        buffer.append(i);
                    }
                }
                cc.setReturnValue(buffer.toString());
            }
            break;
        default:
            cc.signalUJMLException();
            return;
        }
    }

    /**
     * Builds the type template that cc.getParameters fills, in order, with the argument values; a
     * function missing here reads no arguments and gets null params, so every function that reads
     * params[0] must be listed.
     */
    private static Object[] createParameters(int functionIndex) {
        Object[] result = null;
        switch (functionIndex) {
        case FUNCTION_INIT:
            result = new Object[] {
                TYPE_BOOLEAN,
                TYPE_BOOLEAN,
            };
            break;
        case FUNCTION_OPEN:
            result = new Object[] {
                TYPE_STRING,  // url
            };
            break;
        case FUNCTION_SET_POSITION:
            result = new Object[] {
                TYPE_INTEGER, // millisec
            };
            break;
        case FUNCTION_SET_RATE:
            result = new Object[] {
                TYPE_INTEGER, // percentage
            };
            break;
        case FUNCTION_SET_WINDOW:
            result = new Object[] {
                TYPE_INTEGER, // x
                TYPE_INTEGER, // y
                TYPE_INTEGER, // width
                TYPE_INTEGER, // height
                TYPE_BOOLEAN, // fullscreen
                TYPE_BOOLEAN, // visible
            };
            break;
        case FUNCTION_SET_VOLUME:
            result = new Object[] {
                TYPE_INTEGER, // percentage
            };
            break;
        case FUNCTION_GET_SUPPORTED_CONTENT_TYPES:
            result = new Object[] {
                TYPE_STRING,  // protocol
            };
            break;
        case FUNCTION_GET_SUPPORTED_PROTOCOLS:
            result = new Object[] {
                TYPE_STRING,  // content_type
            };
            break;
        case FUNCTION_IS_CONTENT_TYPE_SUPPORTED:
            result = new Object[] {
                TYPE_STRING,  // content_type
            };
            break;
        case FUNCTION_IS_PROTOCOL_SUPPORTED:
            result = new Object[] {
                TYPE_STRING,  // protocol
            };
            break;
        }
        return result;
    }

    /**
     * Returns null when invisible, which makes createPlayer build a clip with no view, so sound
     * still plays; fullscreen ignores x, y, w and h and fills the frame from 0,0.
     */
    private static AbsoluteLayout.LayoutParams createLayoutParams(int x, int y, int w, int h, boolean fullscreen, boolean visible) {
        AbsoluteLayout.LayoutParams params = null;
        if (visible) {
            if (!fullscreen) {
                params = new AbsoluteLayout.LayoutParams(w, h, x, y);
            }
            else {
                params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT,
                        0,
                        0);
            }
        }
        return params;
    }

    @Override
    public int callback(int callbackCode, Object parameter) {
        // Runs the Runnable posted by runOnServiceThread through getServices().extra; other codes
        // go to the base class.
        switch (callbackCode) {
            case CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD:
                ((Runnable)parameter).run();
                return 0;
            default:
                return super.callback(callbackCode, parameter);
        }
    }

    @Override
    public void release() {
        // Release goes to EXIT, which closes any clip and deletes the download file even when the
        // download has finished.
        changeState(UIE_MEDIA_STATE_EXIT);
    }

    /**
     * Unboxing helpers for values cc.getParameters placed in params; they depend on the types
     * declared in createParameters.
     */
    private static int intValue(Object obj) { return ((Integer)obj).intValue(); }
    private static boolean booleanValue(Object obj) { return ((Boolean)obj).booleanValue(); }

    private void fireEvent(int eventId, Object[] args) {
        getServices().fireEvent(INTERFACE_ID, eventId, args);
    }

    private void fireErrorEvent(int errorCode) {
        Log.i(LOGTAG, "fireErrorEvent(" + errorCode + ")");
        fireEvent(ON_ERROR_EVENT, new Object[] { errorCode });
    }

    private void fireStateChangeEvent(int newState) {
        Log.i(LOGTAG, "fireStateChange(" + newState + ")");
        fireEvent(ON_STATE_CHANGE_EVENT, new Object[] { newState });
    }

    protected void log(String msg) {
        Log.i(LOGTAG, msg);
    }

    protected void runOnServiceThread(Runnable runnable) {
        getServices().extra(CALLBACK_ON_UIEPLAYER_PRIMARY_THREAD, runnable);
    }

    protected void runOnUIThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    protected AbsoluteLayout getFrame() {
        return activity.getFrame();
    }

    protected void createPlayer(String path) {
        Log.i(LOGTAG, "createPlayer(" + path + ")");
        final AbsoluteLayout.LayoutParams params = this.layoutParams;
        // A surface view is made only when a window has been set, and that clip prepares in
        // surfaceChanged once the holder exists; without a view, preparation starts here at once.
        final SurfaceView view = params != null ? new SurfaceView(activity) : null;
        final MediaClip clip = new MediaClip(path, view);
        if (view != null) {
            // The tag is how removeMediaView and updateViewLayout find this component's view
            // later.
            view.setTag(this);
            AbsoluteLayout frame = getFrame();
            frame.addView(view, params);
        }
        else {
            clip.prepare();
        }
    }

    protected void updateViewLayout(AbsoluteLayout.LayoutParams params) {
        assert(params != null);
        AbsoluteLayout frame = getFrame();
        View view = frame.findViewWithTag(this);
        if (view != null) {
            frame.updateViewLayout(view, params);
        }
    }

    /**
     * The download file is deleted and the worker dropped only when the worker was or can now be
     * cancelled, or when exiting; a finished download survives close so that open can reuse it for
     * the same URL. A clip with no view, or no clip, is reset here and the state set at once.
     * Otherwise the view is removed on the UI thread and the state change is posted back to the
     * service thread.
     */
    private void closePlayer(final int nextState) {
        if (mediaWorker != null) {
            // isCancelled is checked first because cancel returns false for a worker that is
            // already cancelled, which would otherwise keep it.
            if (mediaWorker.isCancelled() || mediaWorker.cancel(true) || nextState == UIE_MEDIA_STATE_EXIT) {
                File file = getFileFromWorker(mediaWorker);
                if (file != null) {
                    file.delete();
                }
                mediaWorker = null;
            }
        }
        // When mpc is null, the else branch still runs: it removes any view tagged with this
        // component, once the state is closed.
        if (this.mpc != null && this.mpc.getView() == null) {
            // reset puts the player back to idle; playerClosed then releases it.
            this.mpc.unprepare();
            playerClosed(nextState);
        }
        else {
            if (this.mpc == null) {
                playerClosed(nextState);
            }
            runOnUIThread(new Runnable() {
                public void run() {
                    removeMediaView();
                    // The closed state is queued back to the service thread, so playerClosed runs
                    // after the view has gone.
                    queuePlayerClosed(nextState);
                }
            });
        }
    }

    protected int removeMediaView() {
        ViewGroup frame = getFrame();
        int count = 0;
        // Loops until no tagged view remains, clearing each tag before removal so findViewWithTag
        // cannot return the same view twice; the count is how many views were removed.
        for (;;) {
            View view = frame.findViewWithTag(this);
            if (view == null) {
                break;
            }
            ++count;
            view.setTag(null);
            frame.removeView(view);
        }
        return count;
    }

    protected void queuePlayerOpened(final MediaClip mpc) {
        runOnServiceThread(new Runnable() {
            public void run() {
                playerOpened(mpc);
            }
        });
    }

    protected void playerOpened(final MediaClip mpc) {
        // mpc is set even when the open was given up, so closePlayer below can release this clip.
        this.mpc = mpc;
        // a clip that close or exit gave up while it was prepared is closed again
        if (!opening) {
            // E.g. open and then close before onPrepared leaves state CLOSED and opening false;
            // the late clip is reset or its view removed, then released, and no event fires since
            // the state does not change.
            closePlayer(this.state);
            return;
        }
        // changeState turns OPEN into STOPPED when playback had already begun.
        changeState(UIE_MEDIA_STATE_OPEN);
    }

    protected void queuePlayerClosed(final int newState) {
        runOnServiceThread(new Runnable() {
            public void run() {
                playerClosed(newState);
            }
        });
    }

    protected void playerClosed(int newState) {
        assert(isClosed(newState));
        // the clip is done with, so its player is released
        if (this.mpc != null) {
            // Release frees the player for good; the clip is not used after this.
            this.mpc.mediaPlayer.release();
        }
        this.mpc = null;
        // An event fires only on a real change, so a second playerClosed for the same state stays
        // silent.
        if (this.state != newState) {
            this.state = newState;
            fireStateChangeEvent(newState);
        }
    }

    protected void queueStateChange(final int newState) {
        runOnServiceThread(new Runnable() {
            public void run() {
                changeState(newState);
            }
        });
    }

    /**
     * Closed targets clear opening and leave setting the state to closePlayer; closing to the
     * state already held only clears opening.
     */
    protected void changeState(int newState) {
        if (isClosed(newState)) {
            opening = false;
            if (newState != this.state) {
                closePlayer(newState);
            }
        }
        else {
            // a clip that has already been started reports stopped rather than open
            if (newState == UIE_MEDIA_STATE_OPEN) {
                if (this.state == UIE_MEDIA_STATE_PAUSED
                        || this.state == UIE_MEDIA_STATE_PLAYING
                        || this.state == UIE_MEDIA_STATE_STOPPED) {
                    // E.g. an OPEN arriving while PLAYING is stored and reported as STOPPED.
                    newState = UIE_MEDIA_STATE_STOPPED;
                }
            }
            if (this.state != newState) {
                this.state = newState;
                fireStateChangeEvent(newState);
            }
        }
    }

    protected void mediaError(final int errorCode) {
        // The error event fires at once on whatever thread reported it, while the close or stop is
        // queued to the service thread.
        fireErrorEvent(errorCode);
        runOnServiceThread(new Runnable() {
            public void run() {
                closeOrStopPlayer();
            }
        });
    }

    /**
     * A failure while closed is met by closing again in the same state; otherwise playback is
     * marked STOPPED and the clip stays in mpc.
     */
    protected void closeOrStopPlayer() {
        if (isClosed(this.state)) {
            closePlayer(this.state);
        }
        else {
            changeState(UIE_MEDIA_STATE_STOPPED);
        }
    }

    private static boolean isClosed(int value) {
        return value == UIE_MEDIA_STATE_CLOSED || value == UIE_MEDIA_STATE_EXIT;
    }

    private static File getFileFromWorker(MediaWorker worker) {
        File file = null;
        // Only a finished worker is read, so get does not wait; a cancelled or failed worker
        // yields null.
        if (worker != null && worker.isDone()) {
            try {
                file = worker.get();
            }
            catch (Exception ex) {
                // ignore
            }
        }
        return file;
    }

    @SuppressLint("WorldReadableFiles") @SuppressWarnings("deprecation")
    private int copyAsset(String url, File file) throws IOException {
        int result = 0;
        // Copies in 1 KB chunks and returns the byte count, closing both streams even on failure;
        // openFileOutput takes only the file name, so the file must lie in the app's files
        // directory, where createTempFile puts it.
        InputStream in = activity.getAssets().open(url);
        try {
            Log.i(LOGTAG, "copyAsset " + url + " to " + file.getAbsolutePath());
            FileOutputStream out = activity.openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
            try {
                byte buf[] = new byte[1024];
                for (;;) {
                    int nread = in.read(buf);
                    if (nread == -1) {
                        break;
                    }
                    result += nread;
                    out.write(buf, 0, nread);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        return result;
    }

    /**
     * Every download gets a file of its own, named by its extension, so a cancelled download that
     * still ends never touches the file of the one that replaced it. Unknown types use "tmp".
     */
    private File createTempFile(String type) throws IOException {
        String ext = MIME_TO_EXT_MAP.get(type);
        if (ext == null) ext = "tmp";
        // The name gets a random middle part, e.g. uie_media plus digits plus .mp3 for audio/mpeg;
        // the file is also registered for deletion when the VM exits.
        File result = File.createTempFile("uie_media", "." + ext, activity.getFilesDir());
        result.deleteOnExit();
        return result;
    }

    private static String getExtension(String url) {
        int p = url.lastIndexOf('?');
        if (p == -1) {
            p = url.length();
        }
        int k0 = url.lastIndexOf('/', p - 1) + 1;
        int k1 = url.lastIndexOf('.', p - 1) + 1;
        String extension = k1 > k0 ? url.substring(k1, p) : null;
        return extension;
    }

    private class MediaWorker extends AbstractWorker<File> {
        private final String url;

        public MediaWorker(String url) {
            this.url = url;
        }

        public String getURL() {
            return url;
        }

        protected File construct() throws Exception {
            Log.i(LOGTAG, "MediaWorker(" + this.url + ")");
            File file = null;
            try {
                // The first guess comes from the URL's extension; an unknown one gives null, which
                // names the file .tmp.
                String contentType = EXT_TO_MIME_MAP.get(getExtension(url));
                // E.g. /media/a.mp3 is read from the asset media/a.mp3.
                if (this.url.startsWith(LOCAL_PREFIX)) {
                    file = createTempFile(contentType);
                    String url = this.url.substring(LOCAL_PREFIX.length());
                    copyAsset(url, file);
                }
                else {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpUriRequest httpget = new HttpGet(this.url);
                    HttpResponse response = httpclient.execute(httpget);
                    StatusLine status = response.getStatusLine();
                    // Any status other than 200 becomes an IOException, which finished receives as
                    // an ExecutionException and reports as an IO error.
                    if (status.getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity body = response.getEntity();
                        String contentTypeHeader = body.getContentType() != null ?
                                body.getContentType().getValue() : null;
                        // A specific Content-Type header overrides the guess; an empty or
                        // application/octet-stream header keeps the extension-based type.
                        if (contentTypeHeader != null
                                && contentTypeHeader.length() > 0
                                && !"application/octet-stream".equals(contentTypeHeader)) {
                            contentType = contentTypeHeader;
                        }
                        file = createTempFile(contentType);
                        Log.i(LOGTAG, "writeTo " + file + " type=" + contentType + " len=" + body.getContentLength());
                        @SuppressWarnings("deprecation")
                        FileOutputStream out = activity.openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
                        try {
                            body.writeTo(out);
                        }
                        finally {
                            out.close();
                            // consumeContent finishes reading the entity, which frees the
                            // connection once the body is written.
                            body.consumeContent();
                        }
                    }
                    else {
                        throw new IOException(status.toString());
                    }
                }
            }
            finally {
                // On cancellation the finally deletes a partial file even while an exception is in
                // flight; the check after it also clears the reference, so null is returned.
                if (isCancelled() && file != null) {
                    file.delete();
                }
            }
            if (isCancelled() && file != null) {
                file.delete();
                file = null;
            }
            return file;
        }

        @Override
        protected void finished() {
            try {
                File file = get();
                // A cancelled worker raises CancellationException here and is ignored, since open
                // or closePlayer has already replaced or dropped it.
                createPlayer(file.getAbsolutePath());
            }
            catch (CancellationException ex) {
                // ignore
            }
            catch (ExecutionException ex) {
                Log.e(LOGTAG, "MediaWorker", ex.getCause());
                mediaError(UIE_MEDIA_ERROR_IO_ERROR);
            }
            catch (InterruptedException ex) {
                throw new AssertionError();
            }
        }

        protected final void invokeLater(Runnable runnable) {
            runOnUIThread(runnable);
        }
    }

    /**
     * Wraps one MediaPlayer and an optional surface; it registers itself as the player's listener
     * and the surface's callback, and turns their events into queued state changes or errors on
     * the component.
     */
    protected class MediaClip
            implements
                SurfaceHolder.Callback,
                MediaPlayer.OnBufferingUpdateListener,
                MediaPlayer.OnCompletionListener,
                MediaPlayer.OnErrorListener,
                MediaPlayer.OnPreparedListener {
        private final MediaPlayer mediaPlayer;
        private final String path;
        private final SurfaceView view;

        /**
         * prepared stops a second setDataSource and prepareAsync while the player is set up, and
         * unprepare clears it after reset; percent holds the last buffering report.
         */
        private volatile boolean prepared;
        private volatile int percent;

        public MediaClip(String path, SurfaceView view) {
            this.path = path;
            this.view = view;

            if (view != null) {
                SurfaceHolder holder = view.getHolder();
                holder.addCallback(this);
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnBufferingUpdateListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnPreparedListener(this);
        }

        public String getPath() {
            return this.path;
        }

        public SurfaceView getView() {
            return this.view;
        }

        public void prepare() {
            try {
                // surfaceChanged can fire more than once, but only the first call after a reset
                // starts preparation.
                if (!prepared) {
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    if (view != null) {
                        mediaPlayer.setDisplay(view.getHolder());
                        mediaPlayer.setScreenOnWhilePlaying(true);
                    }
                    // prepareAsync returns at once; onPrepared later queues playerOpened, and only
                    // then does the clip become mpc and OPEN get reported.
                    mediaPlayer.prepareAsync();
                    prepared = true;
                }
            }
            catch (Exception ex) {
                onException(ex);
            }
        }

        public void unprepare() {
            // reset returns the player to idle so prepare can set a data source again; the player
            // itself is released only in playerClosed.
            this.mediaPlayer.reset();
            this.prepared = false;
        }

        protected void onException(Exception ex) {
            Log.e(LOGTAG, "onException", ex);
            unprepare();
            mediaError(UIE_MEDIA_ERROR_IO_ERROR);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(LOGTAG, "surfaceCreated");
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(LOGTAG, "surfaceChanged"
                    + " format=" + format
                    + " width=" + width
                    + " height=" + height);
            // Preparation waits for this callback because setDisplay needs the surface's holder.
            prepare();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(LOGTAG, "surfaceDestroyed");
            // Losing the surface resets the player; if the surface comes back, surfaceChanged
            // prepares it again.
            unprepare();
        }

        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Log.i(LOGTAG, "onBufferingUpdate percent=" + percent);
            this.percent = percent;
        }

        public void onCompletion(MediaPlayer mp) {
            Log.i(LOGTAG, "onCompletion");
            // Completion is reported as STOPPED on the service thread, so the next start rewinds.
            queueStateChange(UIE_MEDIA_STATE_STOPPED);
        }

        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.i(LOGTAG, "onError what=" + what + " extra=" + extra);
            mediaError(UIE_MEDIA_ERROR_IO_ERROR);
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        public void onPrepared(MediaPlayer mp) {
            Log.i(LOGTAG, "onPrepared");
            queuePlayerOpened(this);
        }

        public void start() {
            this.mediaPlayer.start();
        }

        public void pause() {
            this.mediaPlayer.pause();
        }

        public int getDuration() {
            return this.mediaPlayer.getDuration();
        }

        public int getCurrentPosition() {
            return this.mediaPlayer.getCurrentPosition();
        }

        public void seekTo(int msec) {
            this.mediaPlayer.seekTo(msec);
        }

        public boolean isPlaying() {
            return this.mediaPlayer.isPlaying();
        }

        public int getBufferPercentage() {
            return this.percent;
        }

        public void setVolume(int value) {
            AudioManager me = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            final int maxVolume = me.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Integer scaling truncates: with a maximum of 15, 50 percent gives 15*50/100 = 7.
            int mulvalue = maxVolume * value / 100;
            me.setStreamVolume(AudioManager.STREAM_MUSIC, mulvalue, 0);
        }
    }

    @Override
    public void show(int absoluteX, int absoluteY) {
        Log.i(LOGTAG, "uie_Media.show x=" + absoluteX + " y=" + absoluteY);
        this.absoluteX = absoluteX;
        this.absoluteY = absoluteY;
    }
}
