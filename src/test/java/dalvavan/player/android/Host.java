package dalvavan.player.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Test helper: serves files on localhost:8080 (where uieplayer.properties points), starts the real
 * PlayerApp and shows what its view draws.
 */
final class Host implements AutoCloseable {
    /**
     * Request path to response body; a path with no entry answers 404. A concurrent map is needed
     * because server threads read it while the test thread writes it.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** How often each path was asked for. */
    final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final HttpServer server;
    ActivityController<PlayerApp> controller;
    PlayerApp app;

    Host() throws IOException {
        // The port is fixed, so only one Host can be open at a time. Each test has to close it to
        // free the port for the next one.
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        // A cached pool gives each request its own thread, so a sleeping /slow request does not
        // hold up the others.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            byte[] body = files.get(path);
            // /echo ignores any body stored under that path and answers with the request it
            // received.
            if (path.equals("/echo")) {
                // the method, the X-Test and Content-Type headers and the body, line ends shown as '|'
                exchange.getResponseHeaders().add("X-Reply", "yes");
                body = (exchange.getRequestMethod() + ":" + exchange.getRequestHeaders().getFirst("X-Test")
                        + ":" + exchange.getRequestHeaders().getFirst("Content-Type")
                        + ":" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")
                        .replace("\r\n", "|")).getBytes("UTF-8");
            } else if (path.equals("/drop")) {
                // the connection drops after 10 of the 100 bytes announced
                exchange.sendResponseHeaders(200, 100);
                // Ten bytes are written and the exchange is closed with 90 announced bytes still
                // unsent, so the client sees a truncated body. The return skips the shared reply
                // below, which would otherwise send headers a second time.
                exchange.getResponseBody().write(new byte[10]);
                exchange.close();
                return;
            } else if (path.equals("/slow")) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    // answer now
                }
            }
            // To HttpExchange, -1 means no body, and 0 means a chunked body. So a stored empty
            // file goes out chunked, and an unknown path answers 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Starts PlayerApp with index.uie as its home application. */
    PlayerApp start(byte[] index) {
        // The file has to be in place before setup, which creates, starts and resumes the
        // activity.
        files.put("/index.uie", index);
        controller = Robolectric.buildActivity(PlayerApp.class).setup();
        app = controller.get();
        return app;
    }

    /** Presses and releases the key, once the views that components posted are built. */
    void key(int code) {
        // Idling first runs the posts that build component views, so the key reaches them.
        idle();
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    View view() {
        return playerView(app);
    }

    static View playerView(PlayerApp app) {
        // Returns the first child of the frame that is a PlayerView.
        for (int i = 0; ; i++) {
            if (app.getFrame().getChildAt(i) instanceof PlayerView) {
                return app.getFrame().getChildAt(i);
            }
        }
    }

    /** What the player view draws now, as the canvas recorded it. */
    String screen() {
        idle();
        return describe(view());
    }

    /** What the view draws, as a canvas records it. */
    static String describe(View v) {
        // Bitmap.createBitmap throws on a zero width or height, and a view that is not laid out
        // yet measures 0 by 0. So each side is at least 1.
        Canvas canvas = new Canvas(Bitmap.createBitmap(
                Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return describe(canvas);
    }

    /** One line for each shape and text that the canvas recorded, then its bitmap draws. */
    static String describe(Canvas canvas) {
        ShadowCanvas c = shadowOf(canvas);
        StringBuilder out = new StringBuilder();
        // Events are grouped by kind: all rects, then round rects, ovals, lines, paths and texts.
        // Order across kinds is not draw order. Coordinates are rounded to whole numbers, and
        // colours are shown as eight hex digits.
        for (int i = 0; i < c.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent r = c.getDrawnRect(i);
            out.append(String.format("rect %.0f,%.0f,%.0f,%.0f %s %08x%n", r.left, r.top, r.right,
                    r.bottom, r.paint.getStyle(), r.paint.getColor()));
        }
        for (int i = 0; i < c.getRoundRectPaintHistoryCount(); i++) {
            ShadowCanvas.RoundRectPaintHistoryEvent r = c.getDrawnRoundRect(i);
            out.append(String.format("roundrect %.0f,%.0f,%.0f,%.0f %s %08x%n", r.left, r.top,
                    r.right, r.bottom, r.paint.getStyle(), r.paint.getColor()));
        }
        for (int i = 0; i < c.getOvalPaintHistoryCount(); i++) {
            ShadowCanvas.OvalPaintHistoryEvent o = c.getDrawnOval(i);
            out.append(String.format("oval %s %s %08x%n", o.oval.toShortString(),
                    o.paint.getStyle(), o.paint.getColor()));
        }
        for (int i = 0; i < c.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent l = c.getDrawnLine(i);
            out.append(String.format("line %.0f,%.0f,%.0f,%.0f %08x%n", l.startX, l.startY,
                    l.stopX, l.stopY, l.paint.getColor()));
        }
        for (int i = 0; i < c.getPathPaintHistoryCount(); i++) {
            out.append(String.format("path %s %08x%n",
                    shadowOf(c.getDrawnPath(i)).getPoints().size() + " points",
                    c.getDrawnPathPaint(i).getColor()));
        }
        for (int i = 0; i < c.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent t = c.getDrawnTextEvent(i);
            out.append(String.format("text \"%s\" at %.0f,%.0f %08x%n", t.text, t.x, t.y,
                    t.paint.getColor()));
        }
        return out.append(c.getDescription()).toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 seconds. */
    static boolean await(BooleanSupplier condition) {
        // This is a wall-clock deadline because the server answers on real threads. The 20 ms
        // sleep gives them time between polls, and the condition is checked after every idle.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        return false;
    }

    /** Waits until the screen shows the text. */
    boolean shows(String text) {
        return await(() -> screen().contains(text));
    }

    /** Waits until the screen shows the text, else fails with what it shows. */
    void expect(String text) {
        if (!shows(text)) {
            throw new AssertionError("expected " + text + " on\n" + screen());
        }
    }

    /** Refuses System.exit while open and records that it was called. */
    static final class ExitTrap extends SecurityManager implements AutoCloseable {
        volatile boolean exited;

        @SuppressWarnings("removal")
        ExitTrap() {
            System.setSecurityManager(this);
        }

        /**
         * Every other permission is allowed, so only exiting is refused.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The flag is set before the throw, so it records the call even though System.exit
            // then ends in a SecurityException.
            exited = true;
            throw new SecurityException("exit trapped");
        }

        @SuppressWarnings("removal")
        @Override
        public void close() {
            System.setSecurityManager(null);
        }
    }

    @Override
    public void close() {
        // Stop waits for no exchange to finish; it frees the port.
        server.stop(0);
    }
}
