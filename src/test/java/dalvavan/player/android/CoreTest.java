package dalvavan.player.android;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The core player jobs, each through an application in the real PlayerApp. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private static void assertShows(String screen, String... lines) {
        for (String line : lines) {
            assertTrue(line + " in\n" + screen, screen.contains(line));
        }
    }

    @Test
    public void drawsShapesTextAndImages() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        a.main(a.code().i(1).store(screen, Uie.INT).done());
        a.state(screen, 1).show(
                // clipped box: its child oval is cut to the box
                a.el(Uie.BOX, 0x7F, a.code().i(5).i(5).i(100).i(50).i(0xFF0000FF).i(0xFF00FF00)
                        .bool(true).done(),
                        a.el(Uie.OVAL, 0x3F, a.code().i(10).i(10).i(30).i(20).i(0xFF111111)
                                .i(0xFF222222).done())),
                a.el(Uie.POLYLINE, 0x03, a.code().i(0).i(100).i(50).i(150).i(90).i(100).i(3)
                        .i(0xFF333333).done()),
                a.el(Uie.POLYGON, 0x07, a.code().i(200).i(10).i(250).i(60).i(150).i(60).i(3)
                        .i(0xFF444444).i(0xFF555555).done()),
                // rich-text label: tags are stripped
                a.el(Uie.LABEL, 0x47, a.code().s("<b>bold</b> text").i(10).i(200).i(0x10).done()),
                a.el(Uie.MULTI_LABEL, 0x1F, a.code().s("one two\nthree")
                        .i(10).i(250).i(10).i(200).done()),
                a.el(Uie.IMAGE, 0x79, a.code().s("pic.png").i(200).i(200).i(32).i(32).done()))
                .end();
        try (Host host = new Host()) {
            host.files.put("/pic.png", Files.readAllBytes(Paths.get("src/main/res/drawable/icon0.png")));
            host.start(a.build());
            assertTrue(host.screen(), host.shows("Bitmap for"));
            String shown = host.screen();
            assertShows(shown, "rect 5,5,105,55 FILL ff00ff00", "rect 5,5,104,54 STROKE ff0000ff",
                    "oval [15.0,15.0][45.0,35.0] FILL ff222222",
                    "oval [15.0,15.0][45.0,35.0] STROKE ff111111", "path 3 points ff333333",
                    "path 3 points ff555555", "path 3 points ff444444", "text \"bold text\" at 10,",
                    "text \"one two\"", "text \"three\"",
                    "Bitmap for 160 bytes at (200,200) with height=32 and width=32");
        }
    }
}
