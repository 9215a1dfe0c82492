/*
 * Drives the player through whole applications built in memory with Uie and served by Host over
 * local HTTP, then checks what the player view draws after key presses. Each test opens its Host
 * in try-with-resources, so the server on port 8080 stops before the next test binds that port
 * again. host.start serves the home application as /index.uie, and any other file must be in
 * host.files before the player asks for it. Checks wait through Host.shows, which idles the main
 * looper until the recorded drawing has the text or ten seconds pass, so loads that end on server
 * threads can still appear.
 */
package dalvavan.player.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Loading applications, resources and storage, through applications in PlayerApp. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

    /** An application that shows text and runs the code of keys[i][1] on accelerator keys[i][0]. */
    static byte[] app(String text, Object[]... keys) {
        Uie a = new Uie();
        // main stores 1 into screen, and state(screen, 1) below then shows the elements.
        int screen = a.stateVar(Uie.INT);
        a.main(a.code().i(1).store(screen, Uie.INT).done());
        // Element 0 is the label, and each key pair adds one box at index i + 1, so two pairs give
        // three elements.
        Uie.El[] els = new Uie.El[keys.length + 1];
        els[0] = a.el(Uie.LABEL, 0x01, a.code().s(text).done());
        for (int i = 0; i < keys.length; i++) {
            els[i + 1] = a.el(Uie.BOX, 0x0F, a.code().i(0).i(100).i(5).i(5).done())
                    .onKey(a, (String) keys[i][0], ((Script) keys[i][1]).code(a));
        }
        a.state(screen, 1).show(els).end();
        return a.build();
    }

    /**
     * Builds handler code inside the given application and returns the value that onKey takes as
     * that handler.
     */
    interface Script {
        int code(Uie a);
    }

    /** Code that calls a library function with string arguments (first one pushed last). */
    static Script sys(int id, String... args) {
        return a -> {
            Uie.Code c = a.code();
            // The loop runs from last to first, so for sys(9, "p1", "part.uie") the strings are
            // pushed as part.uie and then p1.
            for (int i = args.length; --i >= 0; ) {
                c.s(args[i]);
            }
            // The argument count tells the call how many of the pushed strings it takes.
            return c.sys(id, args.length, 7).ret();
        };
    }

    static boolean shows(Host host, String text) {
        // The closing quote is part of the match, so "home" does not match a longer label that
        // starts with it.
        return host.shows("text \"" + text + "\"");
    }

    @Test
    public void loadsAppsOverHttpAndFromAssetsAndGoesBack() throws Exception {
        try (Host host = new Host()) {
            host.files.put("/second.uie", app("second", new Object[] {"FIRE", sys(7)}));
            host.start(app("home", new Object[] {"FIRE", sys(6, "second.uie")},
                    new Object[] {"a", sys(8, "bundled.uie")}));
            assertTrue(host.screen(), shows(host, "home"));
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);                       // loadApp
            assertTrue(host.screen(), shows(host, "second"));
            // The loaded application takes the place of home on screen, unlike the partition in
            // the next test.
            assertFalse(host.screen().contains("home"));
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);                       // unloadApp: back
            assertTrue(host.screen(), shows(host, "home"));
            host.key(KeyEvent.KEYCODE_A);                                 // replaceApp, an asset
            assertTrue(host.screen(), shows(host, "bundled"));
        }
    }

    @Test
    public void partitionsLoadBesideTheAppAndUnload() throws Exception {
        try (Host host = new Host()) {
            host.files.put("/part.uie", app("part", new Object[] {"a", sys(11)}));
            host.start(app("home", new Object[] {"FIRE", sys(9, "p1", "part.uie")},
                    new Object[] {"LEFT", sys(10, "p1")}));
            assertTrue(host.screen(), shows(host, "home"));
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);                       // loadPart
            assertTrue(host.screen(), shows(host, "part"));
            // A partition draws beside its parent, so both labels are recorded at once.
            assertTrue(host.screen().contains("text \"home\""));
            host.key(KeyEvent.KEYCODE_DPAD_LEFT);                         // unloadPart
            // await polls here instead of checking once, because the unload may only take effect
            // on a later looper pass.
            assertTrue(Host.await(() -> !host.screen().contains("part")));
            // After unloadPart the same partition can be loaded again under the same name.
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.screen(), shows(host, "part"));
            host.key(KeyEvent.KEYCODE_A);                                 // unloadSelf
            assertTrue(Host.await(() -> !host.screen().contains("part")));
            assertTrue(host.screen().contains("text \"home\""));
        }
    }

    @Test
    public void aPartitionImportsAStateVariableAndAPlainOneOfItsParent() throws Exception {
        Uie p = new Uie();
        // The parent marks s with 0x10 and the child declares both names with 0x20; seeing "child
        // two" shows that the child's own v went through its main and state.
        int s = p.stateVar(Uie.INT, 0x10, "s");
        p.var(Uie.INT, "v");
        p.main(p.code().i(1).store(s, Uie.INT).done());
        p.state(s, 1).show(p.el(Uie.LABEL, 0x01, p.code().s("home").done()),
                p.el(Uie.BOX, 0x0F, p.code().i(0).i(100).i(5).i(5).done())
                        .onKey(p, "FIRE", sys(9, "p1", "part.uie").code(p))).end();
        // the partition's view state of the imported plain variable is its own
        Uie c = new Uie();
        c.stateVar(Uie.INT, 0x20, "s");
        int v = c.stateVar(Uie.INT, 0x20, "v");
        c.main(c.code().i(2).store(v, Uie.INT).done());
        c.state(v, 2).show(c.el(Uie.LABEL, 0x03, c.code().s("child two").i(50).done())).end();
        try (Host host = new Host()) {
            host.files.put("/part.uie", c.build());
            host.start(p.build());
            assertTrue(host.screen(), shows(host, "home"));
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // The child label appears only if the child's main stored 2 into v and its state for v
            // equal to 2 was entered.
            assertTrue(host.screen(), shows(host, "child two"));
            assertTrue(host.screen(), host.screen().contains("text \"home\""));
        }
    }

    /** Appends " " + name + ":" + strEventData(0) to out and shows it again. */
    static int log(Uie a, int out, int screen, String name) {
        // Used as an event handler, where each firing adds one more entry to out, so the checks
        // below can find each entry in any order.
        return a.code().i(0).sys(74, 1, Uie.STR).s(name + ":").cat(2).add(out, Uie.STR)
                .redraw(screen).ret();
    }

    @Test
    public void requestAndResourceEventsReportLoadsAndFailures() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int res = a.stateVar(Uie.INT);
        int gone = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        // the state of a component resource is left before its fetch ends
        a.main(a.code().s("").store(out, Uie.STR).i(1).store(screen, Uie.INT)
                .i(1).store(res, Uie.INT).i(1).store(gone, Uie.INT).clear(gone).done());
        a.state(screen, 1).show(a.output(out))
                .end();
        // Two resources are fetched together: one is served and one is not, so each pair of
        // handlers covers a success and a failure path.
        a.state(res, 1).show(
                a.el(Uie.RESOURCE, 0x03, a.code().s("ok.png").s("r1").done())
                        .on(Uie.RESOURCE_OK, 0, 0, log(a, out, screen, "rok"))
                        .on(Uie.REQUEST_OK, 0, 0, log(a, out, screen, "ok")),
                a.el(Uie.RESOURCE, 0x03, a.code().s("nothing.txt").s("r2").done())
                        .on(Uie.RESOURCE_FAIL, 0, 0, log(a, out, screen, "rfail"))
                        .on(Uie.REQUEST_FAIL, 0, 0, log(a, out, screen, "fail")))
                .end();
        // late.uie is not on the server, and main clears gone right after setting it; the test
        // expects no RESOURCE_FAIL handler to log for it.
        a.state(gone, 1).show(a.el(Uie.RESOURCE_COMPONENT, 0x03, a.code().s("late.uie").s("Late").done())
                .on(Uie.RESOURCE_FAIL, 0, 0, log(a, out, screen, "late"))).end();
        try (Host host = new Host()) {
            // nothing.txt is never put into files, so the server answers it with 404.
            host.files.put("/ok.png", Files.readAllBytes(Paths.get("src/main/res/drawable/icon1.png")));
            host.start(a.build());
            // Request events are expected to log the full URL after the name, while resource
            // events are checked by name only.
            for (String e : new String[] {"rok:", "ok:http://localhost:8080/ok.png", "rfail:",
                    "fail:http://localhost:8080/nothing.txt"}) {
                assertTrue(e + " in " + host.screen(), host.shows(e));
            }
            // Gives the fetch of late.uie time to fail before the check that its handler never
            // logged.
            Thread.sleep(500);
            assertFalse(host.screen(), host.screen().contains("late:"));
        }
    }

    @Test
    public void componentClassesLoadByUrlAndTheirInstancesAnswerAndFire() throws Exception {
        Uie c = new Uie(true);
        // x is the slot of the function's single INT argument.
        int x = c.nextSlot();
        // function 0 of interface IComp: fires event 0 with x, returns x + 1
        c.func(null, new int[] {Uie.INT}, c.code().load(x, Uie.INT).fire(0, 1, 0)
                .i(1).load(x, Uie.INT).op(0x10).done());
        c.iface("IComp", 1, 0);

        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int ready = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int h = a.var(Uie.HANDLE);
        a.main(a.code().s("").store(out, Uie.STR).i(1).store(screen, Uie.INT).done());
        // When comp.uie loads, the handler creates an instance, sets ready and calls function 0
        // with 41; the returned 42 is added to out, and the event fired with 41 reaches the
        // onComponent handler as "ev41", giving "out= 42 ev41".
        a.state(screen, 1).show(
                a.output(out),
                a.el(Uie.RESOURCE_COMPONENT, 0x03, a.code().s("comp.uie").s("Comp").done())
                        .on(Uie.RESOURCE_OK, 0, 0, a.code().create("Comp", "IComp").store(h, Uie.HANDLE)
                                .i(1).store(ready, Uie.INT)
                                .i(41).load(h, Uie.HANDLE).callc(0, 1, Uie.INT).add(out, Uie.INT).ret()))
                .end();
        // arg is the slot where the component event handler reads the event's INT argument.
        int arg = a.nextSlot();
        a.state(ready, 1).show(a.el(Uie.INSTANCE, 0x01, a.code().load(h, Uie.HANDLE).done()))
                .onComponent(0, a.code().load(h, Uie.HANDLE).done(), new int[] {Uie.INT},
                a.code().load(arg, Uie.INT).str(Uie.INT).s("ev").cat(2).add(out, Uie.STR)
                        .redraw(screen).done()).end();
        try (Host host = new Host()) {
            host.files.put("/comp.uie", c.build());
            host.start(a.build());
            assertTrue(host.screen(), host.shows("out= 42 ev41\""));
        }
    }

    /** A package whose default item is the application and whose other item is an image. */
    static byte[] pack(byte[] app, byte[] image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream does not buffer, so the bytes that Uie.uvar writes straight into bytes
        // stay in order with the writes made through d.
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(0x82FA59B3);
        d.write(new byte[] {0, (byte) 0x84, (byte) 0x80, 0, 0, 0});   // -, version 0x10000, -, default 0
        // writeUTF puts a two-byte length before the name.
        d.writeUTF("pkg");
        d.write(new byte[] {0, 2});                                    // -, two items
        String[] names = {"main.uie", "img/pic.png"};
        int[] lengths = {app.length, image.length};
        // pos is each item's offset from the start of the item data, so main.uie sits at 0 and
        // img/pic.png at app.length.
        for (int i = 0, pos = 0; i < 2; pos += lengths[i++]) {
            d.write(0);
            d.writeUTF(names[i]);
            Uie.uvar(bytes, pos);
            Uie.uvar(bytes, lengths[i]);
            d.write(0);
        }
        // The item data follows the table in the same order as names, which keeps the offsets
        // above correct.
        d.write(app);
        d.write(image);
        return bytes.toByteArray();
    }

    @Test
    public void packagesBringTheAppAndItsItems() throws Exception {
        Uie p = new Uie();
        int screen = p.stateVar(Uie.INT);
        p.main(p.code().i(1).store(screen, Uie.INT).done());
        // The image is named by its path inside the package and drawn at 10,50.
        p.state(screen, 1).show(p.el(Uie.LABEL, 0x01, p.code().s("packaged").done()),
                p.el(Uie.IMAGE, 0x79, p.code().s("img/pic.png").i(10).i(50).i(32).i(32).done())).end();
        try (Host host = new Host()) {
            host.files.put("/pkg.uie", pack(p.build(),
                    Files.readAllBytes(Paths.get("src/main/res/drawable/icon2.png"))));
            // Code 6 loads pkg.uie in place of home, as loadApp did in the first test.
            host.start(app("home", new Object[] {"FIRE", sys(6, "pkg.uie")}));
            assertTrue(host.screen(), shows(host, "home"));
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(host.screen(), shows(host, "packaged"));
            // the image is not on the server: it came with the package
            assertTrue(host.screen(), host.shows("Bitmap for 161 bytes at (10,50)"));
        }
    }
}
