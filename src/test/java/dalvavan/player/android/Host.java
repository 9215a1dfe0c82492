package dalvavan.player.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: serves files on localhost:8080 (where uieplayer.properties points), starts the real
 * PlayerApp and shows what its view draws.
 */
final class Host implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    ActivityController<PlayerApp> controller;
    PlayerApp app;

    Host() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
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
        files.put("/index.uie", index);
        controller = Robolectric.buildActivity(PlayerApp.class).setup();
        app = controller.get();
        return app;
    }

    View view() {
        return app.getFrame().getChildAt(0);
    }

    /** What the player view draws now, as the canvas recorded it. */
    String screen() {
        idle();
        View v = view();
        Canvas canvas = new Canvas(Bitmap.createBitmap(
                Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 seconds. */
    static boolean await(BooleanSupplier condition) {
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

    @Override
    public void close() {
        server.stop(0);
    }
}
