/*
 * Robolectric tests that build a small script with the Uie builder, run it in a Host and check the
 * WebView the player adds to its frame. Each test fills a Hash with settings, creates uie_WebView,
 * calls init and update through IComponent, and shows it while the shown state is 1. Key bindings
 * and component events append text to the string out, which Host.expect checks against the screen.
 * The three tests cover page loading and navigation, YouTube links without the YouTube app, and
 * YouTube links with it.
 */
package dalvavan.player.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** uie_WebView: set up from Hash data, loads, navigates, runs JavaScript and reports pages. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @Test
    public void webViewLoadsNavigatesRunsScriptsAndReportsPagesAndMessages() throws Exception {
        Uie a = new Uie();
        // The state variables gate the state blocks below: shown shows the view, screen shows the
        // output and key boxes, and hold enables the event handlers.
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int shown = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int w = a.var(Uie.HANDLE);
        int data = a.var(Uie.HANDLE);
        // Settings go into data under keys such as webview.url and sys.width. After update, the
        // value read back for webview.url is appended to out, and the first expect shows it is the
        // loaded URL.
        Uie.Code main = a.code().s("").store(out, Uie.STR)
                .create("Hash", "StringHash").store(data, Uie.HANDLE)
                .s("http://localhost:8080/page.html").s("webview.url").load(data, Uie.HANDLE).callc(7, 2, 7)
                .i(1).s("webview.mode").cast(data, "IntegerHash").callc(7, 2, 7)
                .i(200).s("sys.width").cast(data, "IntegerHash").callc(7, 2, 7)
                .s("#FF00FF00").s("sys.style.background.color").load(data, Uie.HANDLE).callc(7, 2, 7)
                .create("uie_WebView", "uie_IWebView").store(w, Uie.HANDLE).i(1).store(hold, Uie.INT)
                // init(data, style, context) and update() on the IComponent interface
                .op(0x05).create("Hash", "Hash").load(data, Uie.HANDLE).cast(w, "IComponent").callc(0, 3, 7)
                .cast(w, "IComponent").callc(9, 0, 7)
                .s("-").s("webview.url").cast(w, "IComponent").callc(5, 2, Uie.STR).add(out, Uie.STR);
        // screen and shown are set only after init and update have run, so the view and key boxes
        // appear only once the component is set up.
        a.main(main.i(1).store(screen, Uie.INT).i(1).store(shown, Uie.INT).done());
        // The INSTANCE element loads the handle w, placing the web view inside the box; its 200
        // matches the sys.width setting.
        a.state(shown, 1).show(a.el(Uie.BOX, 0x0F, a.code().i(0).i(120).i(200).i(100).done(),
                a.el(Uie.INSTANCE, 0x01, a.code().load(w, Uie.HANDLE).done()))).end();
        Uie.Code keys = a.code();
        // The six calls run in this order on one key press. Because callJavascript runs last, the
        // last loaded URL becomes javascript:f('x'), and the one reload call gives a reload count
        // of 1.
        TextTest.call(keys, w, 4, 7, out, "go()");                          // runJavascript
        TextTest.call(keys, w, 0, 7, out);                                  // back
        TextTest.call(keys, w, 2, 7, out);                                  // reload
        TextTest.call(keys, w, 3, 7, out);                                  // stop
        TextTest.call(keys, w, 1, 7, out);                                  // forward
        TextTest.call(keys, w, 5, 7, out, "f", "x").done();                 // callJavascript
        // 'a' shows HTML text, LEFT an asset page
        Uie.Code html = a.code().i(2).s("webview.mode").cast(w, "IComponent").callc(2, 2, 7);
        TextTest.call(html, w, 6, 7, out, "<p>hi</p>").done();
        Uie.Code asset = a.code().i(3).s("webview.mode").cast(w, "IComponent").callc(2, 2, 7);
        TextTest.call(asset, w, 6, 7, out, "help.html").done();
        // The test presses DPAD_CENTER, A and DPAD_LEFT to run these three bindings.
        a.state(screen, 1).show(a.output(out),
                a.el(Uie.BOX, 0x0F, a.code().i(0).i(100).i(5).i(5).done()).onKey(a, "FIRE", keys.start),
                a.el(Uie.BOX, 0x0F, a.code().i(10).i(100).i(5).i(5).done()).onKey(a, "a", html.start),
                a.el(Uie.BOX, 0x0F, a.code().i(20).i(100).i(5).i(5).done()).onKey(a, "LEFT", asset.start))
                .end();
        // Handler parameters take consecutive slots from arg, in the order the onComponent calls
        // appear. message's STR is at arg, change's INT and STR are at arg+1 and arg+2, and init's
        // INT is at arg+3.
        int arg = a.nextSlot();
        // cat puts the last pushed string first, so "hello app" becomes "js:hello app".
        Uie.Code message = a.code().load(arg, Uie.STR).s("js:").cat(2).add(out, Uie.STR)
                .redraw(screen).done();
        Uie.Code change = a.code().load(arg + 2, Uie.STR).load(arg + 1, Uie.INT).str(Uie.INT).s("page")
                .cat(3).add(out, Uie.STR).redraw(screen).done();
        Uie.Code init = a.code().load(arg + 3, Uie.INT).str(Uie.INT).s("init").cat(2).add(out, Uie.STR)
                .redraw(screen).done();
        // Event 0 of uie_IWebView is a JavaScript message, event 1 a page change, and event 0 of
        // IComponent is init; all take effect once hold is 1.
        a.state(hold, 1).onComponent(0, a.code().cast(w, "uie_IWebView").done(), new int[] {Uie.STR}, message)
                .onComponent(1, a.code().cast(w, "uie_IWebView").done(), new int[] {Uie.INT, Uie.STR}, change)
                .onComponent(0, a.code().cast(w, "IComponent").done(), new int[] {Uie.INT, Uie.STR}, init)
                .end();
        try (Host host = new Host()) {
            PlayerApp app = host.start(a.build());
            host.expect("out= http://localhost:8080/page.html\"");
            // Host.await polls until the view is in the frame and has loaded the URL from the
            // settings.
            assertTrue(Host.await(() -> web(app) != null
                    && "http://localhost:8080/page.html".equals(shadowOf(web(app)).getLastLoadedUrl())));
            WebView view = web(app);
            // The ARGB string #FF00FF00 is applied as the view's background colour.
            assertEquals(0xFF00FF00, shadowOf(view).getBackgroundColor());
            WebViewClient client = shadowOf(view).getWebViewClient();
            // The test fires the page callbacks itself: started reports page state 1, and finished
            // reports 0 and then init 1.
            client.onPageStarted(view, "http://localhost:8080/page.html", null);
            client.onPageFinished(view, "http://localhost:8080/page.html");
            // a UJMLAPP: link is a message to the application
            assertTrue(client.shouldOverrideUrlLoading(view, "UJMLAPP:hello%20app"));
            // The expected order is page start, page finish, init and then the message, each
            // appended to out.
            host.expect("out= http://localhost:8080/page.html page1http://localhost:8080/page.html"
                    + " page0http://localhost:8080/page.html init1 js:hello app\"");
            host.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(Host.await(() -> "javascript:f('x')".equals(shadowOf(view).getLastLoadedUrl())));
            assertEquals(1, shadowOf(view).getReloadInvocations());
            host.key(android.view.KeyEvent.KEYCODE_A);
            assertTrue(Host.await(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null));
            assertEquals("<p>hi</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
            host.key(android.view.KeyEvent.KEYCODE_DPAD_LEFT);
            assertTrue(Host.await(() -> "file:///android_asset/help.html".equals(shadowOf(view).getLastLoadedUrl())));
            // a YouTube link opens the YouTube player with the video's id
            assertTrue(client.shouldOverrideUrlLoading(view, "https://youtu.be/abc123"));
            Intent youtube = shadowOf(app).getNextStartedActivity();
            assertEquals("vnd.youtube:abc123", youtube.getDataString());
        }
    }

    /**
     * No package named com.google.android.youtube is installed here, so the YouTube URL in mode 0
     * makes init report -1000.
     */
    @Test
    public void youTubeWithoutItsAppFailsInitAndTheViewLeavesAndComesBackWithItsState() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int shown = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int w = a.var(Uie.HANDLE);
        int data = a.var(Uie.HANDLE);
        a.main(a.code().s("").store(out, Uie.STR)
                .create("Hash", "StringHash").store(data, Uie.HANDLE)
                .s("https://youtu.be/abc123").s("webview.youtube.url").load(data, Uie.HANDLE).callc(7, 2, 7)
                .i(0).s("webview.mode").cast(data, "IntegerHash").callc(7, 2, 7)
                .create("uie_WebView", "uie_IWebView").store(w, Uie.HANDLE).i(1).store(hold, Uie.INT)
                .op(0x05).create("Hash", "Hash").load(data, Uie.HANDLE).cast(w, "IComponent").callc(0, 3, 7)
                .cast(w, "IComponent").callc(9, 0, 7)
                .i(1).store(screen, Uie.INT).i(1).store(shown, Uie.INT).done());
        a.state(shown, 1).show(a.el(Uie.INSTANCE, 0x01, a.code().load(w, Uie.HANDLE).done())).end();
        // FIRE clears shown, which removes the view from the frame; a sets shown again and the
        // view returns.
        int leave = a.code().clear(shown).ret();
        int back = a.code().i(1).store(shown, Uie.INT).ret();
        a.state(screen, 1).show(a.output(out),
                a.el(Uie.BOX, 0x0F, a.code().i(0).i(100).i(5).i(5).done()).onKey(a, "FIRE", leave),
                a.el(Uie.BOX, 0x0F, a.code().i(10).i(100).i(5).i(5).done()).onKey(a, "a", back))
                .end();
        // arg is the INT slot of the init handler, which is added to out as it is.
        int arg = a.nextSlot();
        a.state(hold, 1).onComponent(0, a.code().cast(w, "IComponent").done(), new int[] {Uie.INT, Uie.STR},
                a.code().load(arg, Uie.INT).add(out, Uie.INT).redraw(screen).done()).end();
        try (Host host = new Host()) {
            PlayerApp app = host.start(a.build());
            host.expect("out= -1000\"");
            assertTrue(Host.await(() -> web(app) != null));
            host.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(Host.await(() -> web(app) == null));
            host.key(android.view.KeyEvent.KEYCODE_A);
            assertTrue(Host.await(() -> web(app) != null));
        }
    }

    @Test
    public void youTubeWithItsAppShowsAThumbnailAndReportsInitOnceItLoads() throws Exception {
        // Installing a package with the YouTube name lets the view find the YouTube app on the
        // device.
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        youtube.applicationInfo = new ApplicationInfo();
        youtube.applicationInfo.packageName = youtube.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int shown = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int w = a.var(Uie.HANDLE);
        int data = a.var(Uie.HANDLE);
        // a web page mode with no URL yet, on an opaque green given as #RRGGBB
        a.main(a.code().s("").store(out, Uie.STR)
                .create("Hash", "StringHash").store(data, Uie.HANDLE)
                .s("#00FF00").s("sys.style.background.color").load(data, Uie.HANDLE).callc(7, 2, 7)
                .create("uie_WebView", "uie_IWebView").store(w, Uie.HANDLE).i(1).store(hold, Uie.INT)
                .op(0x05).create("Hash", "Hash").load(data, Uie.HANDLE).cast(w, "IComponent").callc(0, 3, 7)
                .cast(w, "IComponent").callc(9, 0, 7)
                .i(1).store(screen, Uie.INT).i(1).store(shown, Uie.INT).done());
        a.state(shown, 1).show(a.el(Uie.INSTANCE, 0x01, a.code().load(w, Uie.HANDLE).done())).end();
        // Mode 0 with a watch URL loads HTML with the video's thumbnail instead of loading the
        // page.
        Uie.Code play = a.code().i(0).s("webview.mode").cast(w, "IComponent").callc(2, 2, 7);
        TextTest.call(play, w, 6, 7, out, "https://www.youtube.com/watch?v=abc123").done();
        a.state(screen, 1).show(a.output(out),
                a.el(Uie.BOX, 0x0F, a.code().i(0).i(100).i(5).i(5).done()).onKey(a, "FIRE", play.start))
                .end();
        int arg = a.nextSlot();
        a.state(hold, 1).onComponent(0, a.code().cast(w, "IComponent").done(), new int[] {Uie.INT, Uie.STR},
                a.code().load(arg, Uie.INT).str(Uie.INT).s("init").cat(2).add(out, Uie.STR)
                        .redraw(screen).done()).end();
        try (Host host = new Host()) {
            PlayerApp app = host.start(a.build());
            assertTrue(Host.await(() -> web(app) != null));
            WebView view = web(app);
            // The colour #00FF00 has no alpha part, yet it comes out opaque as 0xFF00FF00.
            assertEquals(0xFF00FF00, shadowOf(view).getBackgroundColor());
            WebViewClient client = shadowOf(view).getWebViewClient();
            // A finish for another URL reports nothing; only the finish for the asset base URL,
            // which the thumbnail page uses, reports init, so out holds init1 alone.
            client.onPageFinished(view, "http://localhost:8080/other.html");
            host.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(Host.await(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null));
            assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("img.youtube.com/vi/abc123/"));
            client.onPageFinished(view, "file:///android_asset/");
            host.expect("out= init1\"");
        }
    }

    /**
     * Returns the first WebView among the frame's children, or null when none is there; the tests
     * use null to see the view removed.
     */
    static WebView web(PlayerApp app) {
        for (int i = 0; i < app.getFrame().getChildCount(); i++) {
            if (app.getFrame().getChildAt(i) instanceof WebView) {
                return (WebView) app.getFrame().getChildAt(i);
            }
        }
        return null;
    }
}
