package dalvavan.player.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The scratch pad, property bags, hand-offs and quitting. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /** An application whose entry code is main and that shows "out=" + out. */
    static byte[] app(java.util.function.BiFunction<Uie, Integer, Uie.Code> main) {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        a.main(main.apply(a, out).i(1).store(screen, Uie.INT).done());
        a.state(screen, 1).show(a.el(Uie.LABEL, 0x01, a.code().load(out, Uie.STR).s("out=").cat(2).done())).end();
        return a.build();
    }

    @Test
    public void fetchedAppsAreKeptInTheScratchPadAcrossARestart() throws Exception {
        try (Host host = new Host()) {
            byte[] index = app((a, out) -> a.code().s("cached").store(out, Uie.STR));
            host.start(index);
            assertTrue(host.screen(), host.shows("out=cached"));
            host.controller.pause();                    // persists the scratch pad
            host.files.clear();
            host.app = Robolectric.buildActivity(PlayerApp.class).setup().get();
            assertTrue(host.screen(), host.shows("out=cached"));
            assertEquals(1, (int) host.requests.get("/index.uie"));
        }
    }

    @Test
    public void bagsAreStoredReadBackAndRemoved() throws Exception {
        try (Host host = new Host()) {
            host.start(app((a, out) -> a.code()
                    .s("b").sys(25, 1, Uie.BOOL).add(out, Uie.BOOL)                   // bagLoad
                    .s("v").i(1).s("b").sys(26, 3, Uie.BOOL).pop(Uie.BOOL)            // bagSetString
                    .i(7).i(2).s("b").sys(27, 3, Uie.BOOL).pop(Uie.BOOL)              // bagSetInt
                    .bool(true).i(3).s("b").sys(28, 3, Uie.BOOL).pop(Uie.BOOL)        // bagSetBool
                    .s("b").sys(32, 1, Uie.BOOL).add(out, Uie.BOOL)                   // bagStore
                    .s("b").sys(35, 1, Uie.BOOL).pop(Uie.BOOL)));                     // bagClose
            // a bag that was never stored loads empty
            assertTrue(host.screen(), host.shows("out= true true\""));
            host.files.put("/index.uie", app((a, out) -> a.code()
                    .s("b").sys(25, 1, Uie.BOOL).add(out, Uie.BOOL)
                    .s("def").i(1).s("b").sys(29, 3, Uie.STR).add(out, Uie.STR)      // bagGetString
                    .i(0).i(2).s("b").sys(30, 3, Uie.INT).add(out, Uie.INT)          // bagGetInt
                    .bool(false).i(3).s("b").sys(31, 3, Uie.BOOL).add(out, Uie.BOOL) // bagGetBool
                    .i(1).s("b").sys(33, 2, Uie.BOOL).pop(Uie.BOOL)                  // bagRemoveKey
                    .s("def").i(1).s("b").sys(29, 3, Uie.STR).add(out, Uie.STR)
                    .s("b").sys(34, 1, Uie.BOOL).pop(Uie.BOOL)                       // bagRemove
                    .s("b").sys(25, 1, Uie.BOOL).pop(Uie.BOOL)
                    .i(-1).i(2).s("b").sys(30, 3, Uie.INT).add(out, Uie.INT)));
            host.requests.clear();
            host.app = Robolectric.buildActivity(PlayerApp.class).setup().get();
            assertTrue(host.screen(), host.shows("out= true v 7 true def -1\""));
        }
    }

    @Test
    public void browseToAndPhoneToStartTheirIntents() throws Exception {
        try (Host host = new Host()) {
            PlayerApp app = host.start(app((a, out) -> a.code()
                    .s("http://localhost:8080/page").sys(21, 1, 7).s("12345").sys(22, 1, 7)
                    .s("done").store(out, Uie.STR)));
            assertTrue(host.screen(), host.shows("out=done"));
            Intent dial = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:12345", dial.getDataString());
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://localhost:8080/page", view.getDataString());
        }
    }
}
