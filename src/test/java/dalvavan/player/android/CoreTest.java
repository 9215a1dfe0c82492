/*
 * Runs small applications, assembled with Uie and started by Host, in the real PlayerApp under
 * Robolectric, and checks the text description of what the player drew. Each test writes a main
 * routine that stores a value in a state variable, declares what each state shows and which
 * handlers append letters to an output string, then asserts on the screen text. Most handlers end
 * with redraw(screen), so the label that withOutput adds shows the updated output. Tests that need
 * files, such as pic.png, put them into host.files before host.start.
 */
package dalvavan.player.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The core player jobs, each through an application in the real PlayerApp. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Checks each line separately and puts the whole screen in the failure message, so a mismatch
     * shows everything the player drew.
     */
    private static void assertShows(String screen, String... lines) {
        for (String line : lines) {
            assertTrue(line + " in\n" + screen, screen.contains(line));
        }
    }

    @Test
    public void drawsShapesTextAndImages() throws Exception {
        // The expected strings follow from the element coordinates: the 100x50 box at (5,5) fills
        // 5,5,105,55 but strokes one pixel in, to 104,54, and its oval child at (10,10) is offset
        // by the box origin to (15,15).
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
                a.el(Uie.IMAGE, 0x79, a.code().s("pic.png").i(200).i(200).i(32).i(32).done()),
                // alpha and a source size: the top 16x8 of the image
                a.el(Uie.IMAGE, 0x3F9, a.code().s("pic.png").i(250).i(200).i(16).i(8).i(128)
                        .i(16).i(8).done()))
                .end();
        // try-with-resources closes the Host even when an assertion fails, so one test's player
        // does not carry into the next.
        try (Host host = new Host()) {
            host.files.put("/pic.png", Files.readAllBytes(Paths.get("src/main/res/drawable/icon0.png")));
            host.start(a.build());
            // Waits for the first bitmap line before taking one screen snapshot, so every later
            // check reads the same frame.
            assertTrue(host.screen(), host.shows("Bitmap for"));
            String shown = host.screen();
            assertShows(shown, "rect 5,5,105,55 FILL ff00ff00", "rect 5,5,104,54 STROKE ff0000ff",
                    "oval [15.0,15.0][45.0,35.0] FILL ff222222",
                    "oval [15.0,15.0][45.0,35.0] STROKE ff111111", "path 3 points ff333333",
                    "path 3 points ff555555", "path 3 points ff444444", "text \"bold text\" at 10,",
                    "text \"one two\"", "text \"three\"",
                    "Bitmap for 160 bytes at (200,200) with height=32 and width=32",
                    "at (250,200) with height=8 and width=16 taken from Rect(0, 0 - 16, 8)");
        }
    }

    @Test
    public void runsProgramLogicStatesTemplatesAndDelayedActions() throws Exception {
        // The expected "r=42 world 5" traces as follows: arr[1] holds 21, twice doubles it to 42,
        // substring of "hello world" from 6 to 11 is "world", and strlen of "world" is 5.
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int arr = a.array(Uie.INT, 3);
        int x = a.nextSlot();
        // function twice(x) = x * 2
        int twice = a.func(null, new int[] {Uie.INT}, a.code().i(2).load(x, Uie.INT).op(0x12).done());
        a.template("T", a.el(Uie.LABEL, 0x07, a.code().s("tpl").i(0).i(40).done()));
        // out = "r=" + twice(arr[1]) + " " + substring("hello world", 6, 11) + " " + strlen
        Uie.Code m = a.code()
                .i(21).i(1).i(1).store(arr, Uie.INT)
                .i(11).i(6).s("hello world").sys(13, 3, Uie.STR).store(out, Uie.STR)
                .load(out, Uie.STR).sys(2, 1, Uie.INT).str(Uie.INT)       // strlen(out)
                .s(" ").load(out, Uie.STR).s(" ")
                .i(1).i(1).load(arr, Uie.INT).call(twice, 1, Uie.INT).str(Uie.INT)
                .s("r=").cat(6).store(out, Uie.STR)
                .i(1).store(screen, Uie.INT).done();
        a.main(m);
        // The onEnter action stores 2 in the state variable, so after state 1 has been shown the
        // player moves on to state 2 and its "switched" label.
        a.state(screen, 1).show(a.el(Uie.LABEL, 0x01, a.code().load(out, Uie.STR).done()),
                a.el(Uie.EXPAND, 0x01, a.code().s("T").done()))
                .onEnter(300, a.code().i(2).store(screen, Uie.INT).done()).end();
        a.state(screen, 2).show(a.el(Uie.LABEL, 0x01, a.code().s("switched").done())).end();
        try (Host host = new Host()) {
            host.start(a.build());
            // The three waits run in order: program logic and the template label come from state
            // 1, and only then is the switch to state 2 checked.
            assertTrue(host.screen(), host.shows("text \"r=42 world 5\""));
            assertShows(host.screen(), "text \"tpl\" at 0,72");
            assertTrue(host.screen(), host.shows("text \"switched\""));
        }
    }

    /** out = out + s, then the view state is prepared again so its label shows the new text. */
    private static int append(Uie a, int out, int screen, String s) {
        // The string is pushed before out, and cat puts the top first, so the result is out
        // followed by s.
        return a.code().s(s).load(out, Uie.STR).cat(2).store(out, Uie.STR)
                .redraw(screen).ret();
    }

    /** An app whose state 1 shows "out=" + out above the given elements. */
    private static Uie.El[] withOutput(Uie a, int out, Uie.El... elements) {
        // The output label goes first in the array, ahead of the caller's elements.
        Uie.El[] all = new Uie.El[elements.length + 1];
        // "out=" is pushed last, so cat(2) puts it before the current output.
        all[0] = a.el(Uie.LABEL, 0x07, a.code().load(out, Uie.STR).s("out=").cat(2).i(0).i(300).done());
        System.arraycopy(elements, 0, all, 1, elements.length);
        return all;
    }

    @Test
    public void keysReachSelectAndKeyUpHandlers() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        a.main(a.code().s("").store(out, Uie.STR).i(1).store(screen, Uie.INT).done());
        // an element has one select handler, with its accelerators
        Uie.El[] keys = new Uie.El[5];
        // Each row pairs an accelerator name with the letter its select handler appends; box i
        // sits at x = i * 10 so the four boxes do not overlap.
        String[][] accels = {{"FIRE", "F"}, {"a", "a"}, {"5", "5"}, {"LEFT", "L"}};
        for (int i = 0; i < 4; i++) {
            keys[i] = a.el(Uie.BOX, 0x0F, a.code().i(i * 10).i(0).i(5).i(5).done())
                    .onKey(a, accels[i][0], append(a, out, screen, accels[i][1]));
        }
        // This fifth box has a key-up handler instead, which fires after every key press,
        // whichever box took the select.
        keys[4] = a.el(Uie.BOX, 0x0F, a.code().i(0).i(10).i(5).i(5).done())
                .on(Uie.KEY_UP, 0, 0, append(a, out, screen, "u"));
        a.state(screen, 1).show(withOutput(a, out, keys)).end();
        try (Host host = new Host()) {
            host.start(a.build());
            assertTrue(host.screen(), host.shows("\"out=\""));
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            host.key(KeyEvent.KEYCODE_A);
            host.key(KeyEvent.KEYCODE_5);
            host.key(KeyEvent.KEYCODE_DPAD_LEFT);
            // Each key press appends its select letter and then "u" from the key-up handler: FIRE
            // gives "Fu", A "au", 5 "5u" and LEFT "Lu".
            assertTrue(host.screen(), host.shows("\"out=Fuau5uLu\""));
        }
    }

    @Test
    public void functionKeyLabelsBecomeMenuItemsAndUnhandledF1Quits() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        a.main(a.code().s("").store(out, Uie.STR).i(1).store(screen, Uie.INT).done());
        a.state(screen, 1).show(withOutput(a, out,
                a.el(Uie.FN, 0x01, a.code().s("Go").done())
                        .onKey(a, "F1", a.code().s("m").store(out, Uie.STR).i(2).store(screen, Uie.INT).ret())))
                .end();
        a.state(screen, 2).show(withOutput(a, out)).end();
        // ExitTrap records the player's exit so the quit can be observed; the Host and the trap
        // are both closed when the block ends.
        try (Host host = new Host(); Host.ExitTrap exit = new Host.ExitTrap()) {
            PlayerApp app = host.start(a.build());
            RoboMenu menu = new RoboMenu(app);
            // The menu is rebuilt until item 1 appears, since the FN label reaches the menu only
            // once state 1 has been shown.
            assertTrue(Host.await(() -> {
                menu.clear();
                app.onPrepareOptionsMenu(menu);
                return menu.findItem(1) != null;
            }));
            assertEquals("Go", menu.findItem(1).getTitle());
            // Selecting the menu item acts as F1, whose handler sets out to "m" and switches to
            // state 2.
            app.onOptionsItemSelected(menu.findItem(1));
            assertTrue(host.screen(), host.shows("\"out=m\""));
            // state 2 has no F1 handler: F1 unloads the only application, and the player quits
            app.onOptionsItemSelected(menu.findItem(1));
            assertTrue(Host.await(() -> exit.exited));
            assertTrue(app.isFinishing());
        }
    }

    /**
     * Adds the view's on-screen position so callers give coordinates relative to the player view,
     * as the elements use them.
     */
    private static void touch(Host host, int action, int x, int y) {
        int[] xy = new int[2];
        host.view().getLocationOnScreen(xy);
        // The event goes through the activity's dispatchTouchEvent, so it takes the same route as
        // a real touch.
        host.app.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + xy[0], y + xy[1], 0));
    }

    @Test
    public void touchesReachPointerHandlersAndTapsSelect() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        a.main(a.code().s("").store(out, Uie.STR).i(1).store(screen, Uie.INT).done());
        // The pointer box covers 0..50 on both axes and the select box 100..150 by 0..50, so the
        // presses at (10,10) and (120,10) each land in one box.
        a.state(screen, 1).show(withOutput(a, out,
                a.el(Uie.BOX, 0x0F, a.code().i(0).i(0).i(50).i(50).done())
                        .on(Uie.POINTER, 0, 0, append(a, out, screen, "p")),
                a.el(Uie.BOX, 0x0F, a.code().i(100).i(0).i(50).i(50).done())
                        .on(Uie.SELECT, 0, 0, append(a, out, screen, "s")))).end();
        try (Host host = new Host()) {
            host.start(a.build());
            assertTrue(host.screen(), host.shows("\"out=\""));
            touch(host, MotionEvent.ACTION_DOWN, 10, 10);
            touch(host, MotionEvent.ACTION_MOVE, 12, 12);
            touch(host, MotionEvent.ACTION_UP, 12, 12);
            // the handler prepares the state again, so the move leaves the old element and enters
            // the new one
            assertTrue(host.screen(), host.shows("\"out=pppp\""));
            // A press and release inside the select box count as a tap and add one "s".
            touch(host, MotionEvent.ACTION_DOWN, 120, 10);
            touch(host, MotionEvent.ACTION_UP, 120, 10);
            assertTrue(host.screen(), host.shows("\"out=pppps\""));
        }
    }

    @Test
    public void editorTextReachesTheBoundVariableOnCommit() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        a.main(a.code().s("old").store(out, Uie.STR).i(1).store(screen, Uie.INT).done());
        // i(out) passes the variable's slot number, binding the editor to out, which is why it
        // opens holding "old".
        a.state(screen, 1).show(withOutput(a, out,
                a.el(Uie.EDIT, 0x1F, a.code().i(out).i(10).i(20).i(200).s("Name").done())
                        .onKey(a, "F2", a.code().redraw(screen).ret()),
                a.el(Uie.BOX, 0x0F, a.code().i(100).i(100).i(50).i(50).done())
                        .on(Uie.SELECT, 0, 0, a.code().i(2).store(screen, Uie.INT).ret()))).end();
        a.state(screen, 2).show(withOutput(a, out)).end();
        try (Host host = new Host()) {
            PlayerApp app = host.start(a.build());
            assertTrue(Host.await(() -> app.editor != null));
            EditText editor = app.editor;
            assertEquals("old", editor.getText().toString());
            assertTrue(editor.getTextSize() > 0);
            editor.setText("typed");
            // ENTER in a single-line CustomEditText goes to PlayerApp.handleEditKeyPress, which
            // stores the text in out and then runs the F2 handler, whose redraw shows "out=typed".
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertTrue(host.screen(), host.shows("\"out=typed\""));
            // The committed editor is removed from the view tree before the state is prepared
            // again.
            assertTrue(Host.await(() -> editor.getParent() == null));
            // the state is prepared again and opens a new editor; leaving the state clears the
            // edit, which keeps the text
            assertTrue(Host.await(() -> app.editor != null && app.editor != editor));
            app.editor.setText("kept");
            // The tap on the box at 100..150 switches to state 2 without ENTER, yet "kept" still
            // reaches out.
            touch(host, MotionEvent.ACTION_DOWN, 120, 120);
            touch(host, MotionEvent.ACTION_UP, 120, 120);
            assertTrue(host.screen(), host.shows("\"out=kept\""));
        }
    }

    @Test
    public void resizeAndResumeReachPlayerEventsListeners() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int events = a.var(Uie.HANDLE);
        // The uie_PlayerEvents component is kept in a handle variable, and state 1 listens to it
        // through onComponent.
        a.main(a.code().s("").store(out, Uie.STR).create("uie_PlayerEvents", "uie_PlayerEvents")
                .store(events, Uie.HANDLE).i(1).store(screen, Uie.INT).done());
        a.state(screen, 1).show(withOutput(a, out))
                .onComponent(0, a.code().load(events, Uie.HANDLE).done(), new int[0],
                        a.code().s("r").load(out, Uie.STR).cat(2).store(out, Uie.STR)
                                .redraw(screen).done()).end();
        try (Host host = new Host()) {
            host.start(a.build());
            assertTrue(host.screen(), host.shows("\"out=\""));
            // A pause followed by a resume fires the listener once, appending "r".
            host.controller.pause().resume();
            assertTrue(host.screen(), host.shows("\"out=r\""));
            // Laying the view out at a new size fires it again, giving "rr".
            host.view().layout(0, 0, 200, 300);
            assertTrue(host.screen(), host.shows("\"out=rr\""));
        }
    }

    @Test
    public void answersPropertiesAndTextMetrics() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        // The thirteen values are pushed in the order of their comments with commas between them;
        // since strcat puts the top first, they come out in reverse order.
        a.main(a.code()
                .i(0).sys(15, 1, Uie.INT).str(Uie.INT).s(",")            // view width
                .i(1).sys(16, 1, Uie.STR).s(",")                         // image type
                .i(1).sys(20, 1, Uie.BOOL).str(Uie.BOOL).s(",")          // getBoolProp(1)
                .i(99).sys(36, 1, Uie.BOOL).str(Uie.BOOL).s(",")         // isSupported(99)
                .i(0).i(0).i(0).s("abcd").sys(17, 4, Uie.INT).str(Uie.INT).s(",")
                .i(0).i(0).i(0).sys(18, 3, Uie.INT).str(Uie.INT).s(",")
                .i(0).i(0).i(0).i(100).s("a\nb").sys(76, 5, Uie.INT).str(Uie.INT)
                .cat(13).store(out, Uie.STR).i(1).store(screen, Uie.INT).done());
        a.state(screen, 1).show(withOutput(a, out)).end();
        try (Host host = new Host()) {
            host.start(a.build());
            // strcat puts the top of the stack first; text is measured one pixel a character on
            // this host, and a line is 41 pixels high
            assertTrue(host.screen(), host.shows("\"out=82,41,4,false,true,png,320\""));
        }
    }

    @Test
    public void scrollBoxBecomesAViewWhoseContentPaintsThroughItsSurface() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        a.main(a.code().i(1).store(screen, Uie.INT).done());
        // The second box gives the same view id with flag 0x10 added, so it extends the first
        // box's content instead of making a second view.
        a.state(screen, 1).show(
                a.el(Uie.BOX, 0x3F, a.code().i(10).i(20).i(200).i(100).i(7).i(0x00FA0000).done(),
                        a.el(Uie.LABEL, 0x07, a.code().s("inside").i(5).i(5).done())),
                a.el(Uie.BOX, 0x3F, a.code().i(10).i(20).i(300).i(400).i(7).i(0x00FA0010).done()))
                .end();
        try (Host host = new Host()) {
            PlayerApp app = host.start(a.build());
            // the view is added when the player paints
            assertTrue(Host.await(() -> host.screen() != null
                    && app.getFrame().getChildAt(0) instanceof ViewDelegate));
            ViewDelegate scroll = (ViewDelegate) app.getFrame().getChildAt(0);
            // the content goes to the surface view, not to the player's canvas
            assertFalse(host.screen().contains("inside"));
            // the continuing box (flag 0x10, same view id) grew the content
            assertEquals(300, scroll.getHorizontalContentSize());
            assertEquals(400, scroll.getVerticalContentSize());
            assertTrue(scroll.getSurfaceView().isViewReady());
            int x = scroll.getHorizontalScrollPosition();
            int y = scroll.getVerticalScrollPosition();
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0));
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
            // dragging 20 left and 10 up scrolls the content by as much
            assertEquals(x + 20, scroll.getHorizontalScrollPosition());
            assertEquals(y + 10, scroll.getVerticalScrollPosition());
        }
    }

    /** The scroll view once the player has painted it and it is laid out. */
    private static ViewDelegate laidOutScrollView(Host host) {
        // Each poll asks for a screen and idles the main looper for 100 ms, so layout posted by
        // the painting runs before the width is checked.
        assertTrue(Host.await(() -> {
            host.screen();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return host.app.getFrame().getChildAt(0) instanceof ViewDelegate
                    && host.app.getFrame().getChildAt(0).getWidth() > 0;
        }));
        return (ViewDelegate) host.app.getFrame().getChildAt(0);
    }

    @Test
    public void scrollViewSitsAtItsBoxShowsBothBoxesAndATapSelectsOnceScrolledOrNot() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        a.main(a.code().s("").store(out, Uie.STR).i(1).store(screen, Uie.INT).done());
        // Both handler code blocks are built before the state, so the inside and outside boxes can
        // refer to them.
        int inside = append(a, out, screen, "T");
        int outside = append(a, out, screen, "G");
        a.state(screen, 1).show(withOutput(a, out,
                a.el(Uie.BOX, 0x3F, a.code().i(10).i(30).i(200).i(100).i(5).i(0x00FA0000).done(),
                        a.el(Uie.IMAGE, 0x79, a.code().s("pic.png").i(5).i(5).i(32).i(32).done()),
                        a.el(Uie.BOX, 0x0F, a.code().i(150).i(120).i(40).i(30).done())
                                .on(Uie.SELECT, 0, 0, inside)),
                a.el(Uie.BOX, 0x3F, a.code().i(10).i(30).i(400).i(300).i(5).i(0x00FA0010).done(),
                        a.el(Uie.IMAGE, 0x79, a.code().s("pic.png").i(50).i(50).i(16).i(16).done())),
                a.el(Uie.BOX, 0x0F, a.code().i(250).i(50).i(40).i(40).done())
                        .on(Uie.SELECT, 0, 0, outside))).end();
        try (Host host = new Host()) {
            host.files.put("/pic.png", Files.readAllBytes(Paths.get("src/main/res/drawable/icon0.png")));
            host.start(a.build());
            ViewDelegate view = laidOutScrollView(host);
            // The view takes the first box's place and size, 10,30 and 200x100.
            assertEquals("10,30 200x100", view.getLeft() + "," + view.getTop() + " " + view.getWidth()
                    + "x" + view.getHeight());
            // the player paints both boxes' images on the view's surface
            assertTrue(Host.await(() -> host.screen() != null
                    && Host.describe(view.getSurfaceView()).contains("at (60,80)")));
            // Images are offset by the box origin: (5,5) becomes (15,35) and the second box's
            // (50,50) becomes (60,80).
            assertShows(Host.describe(view.getSurfaceView()), "at (15,35) with height=32");
            // the frame's software layer draws each child on a canvas moved to the child's place;
            // legacy graphics keeps no matrix, so this canvas adds up its moves itself
            Matrix moved = new Matrix();
            host.app.getFrame().draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
                @Override
                public void translate(float dx, float dy) {
                    moved.preTranslate(dx, dy);
                }

                @Override
                public void getMatrix(Matrix ctm) {
                    ctm.set(moved);
                }
            });
            // Content of 400x300 in a 200x100 view, centred, starts scrolled by (400-200)/2 = 100
            // and (300-100)/2 = 100.
            assertEquals("100,100", view.getHorizontalScrollPosition() + "," + view.getVerticalScrollPosition());
            // the 400x300 content starts centred, so the box's (150,120) shows at (60,50)
            touch(host, MotionEvent.ACTION_DOWN, 70, 60);
            touch(host, MotionEvent.ACTION_UP, 70, 60);
            host.expect("\"out=T\"");
            laidOutScrollView(host);
            // dragged 20 to the left, it shows at (40,50)
            touch(host, MotionEvent.ACTION_DOWN, 150, 120);
            touch(host, MotionEvent.ACTION_MOVE, 130, 120);
            touch(host, MotionEvent.ACTION_UP, 130, 120);
            // After the drag the horizontal scroll is 120, so the box shows at 150-120+10 = 40,
            // and (45,60) hits it.
            touch(host, MotionEvent.ACTION_DOWN, 45, 60);
            touch(host, MotionEvent.ACTION_UP, 45, 60);
            host.expect("\"out=TT\"");
            laidOutScrollView(host);
            // (260,60) lies right of the view, which ends at x 210, so the tap reaches the outside
            // box at 250..290 and appends "G".
            touch(host, MotionEvent.ACTION_DOWN, 260, 60);
            touch(host, MotionEvent.ACTION_UP, 260, 60);
            host.expect("\"out=TTG\"");
        }
    }
}
