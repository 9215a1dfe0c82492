/*
 * Tests the player's persistence and hand-offs: the scratch pad that keeps fetched bytes within a
 * size limit, property bags, browse and dial intents, prefetch discarding, quitting and sounds.
 * Most tests build small applications with app() or LoadingTest.app and run them in a Host. The
 * Host's files map serves the fetched content and its requests map counts the fetches. The scratch
 * pad tests call spPut, spGet, spLock and spRemove directly on a created PlayerApp. They check
 * eviction order and free space against a capacity of 1000 * 1024 bytes.
 */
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
import org.robolectric.shadows.ShadowMediaPlayer;

/** The scratch pad, property bags, hand-offs and quitting. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /** An application whose entry code is main and that shows "out=" + out. */
    static byte[] app(java.util.function.BiFunction<Uie, Integer, Uie.Code> main) {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        // The caller's code runs first and screen becomes 1 after it, so the shown text is the
        // final value of out.
        a.main(main.apply(a, out).i(1).store(screen, Uie.INT).done());
        a.state(screen, 1).show(a.output(out)).end();
        return a.build();
    }

    @Test
    public void fetchedAppsAreKeptInTheScratchPadAcrossARestart() throws Exception {
        try (Host host = new Host()) {
            byte[] index = app((a, out) -> a.code().s("cached").store(out, Uie.STR));
            host.start(index);
            assertTrue(host.screen(), host.shows("out=cached"));
            host.controller.pause();                    // persists the scratch pad
            // Clearing the served files means the restarted activity can only show the application
            // from the persisted scratch pad.
            host.files.clear();
            host.app = Robolectric.buildActivity(PlayerApp.class).setup().get();
            assertTrue(host.screen(), host.shows("out=cached"));
            // One request in total: the restart did not fetch the index again.
            assertEquals(1, (int) host.requests.get("/index.uie"));
        }
    }

    @Test
    public void bagsAreStoredReadBackAndRemoved() throws Exception {
        try (Host host = new Host()) {
            // The first run loads bag b, which has never been stored yet still loads true. It then
            // sets keys 1, 2 and 3 to "v", 7 and true, stores the bag and closes it.
            host.start(app((a, out) -> a.code()
                    .s("b").sys(25, 1, Uie.BOOL).add(out, Uie.BOOL)                   // bagLoad
                    .s("v").i(1).s("b").sys(26, 3, Uie.BOOL).pop(Uie.BOOL)            // bagSetString
                    .i(7).i(2).s("b").sys(27, 3, Uie.BOOL).pop(Uie.BOOL)              // bagSetInt
                    .bool(true).i(3).s("b").sys(28, 3, Uie.BOOL).pop(Uie.BOOL)        // bagSetBool
                    .s("b").sys(32, 1, Uie.BOOL).add(out, Uie.BOOL)                   // bagStore
                    .s("b").sys(35, 1, Uie.BOOL).pop(Uie.BOOL)));                     // bagClose
            // a bag that was never stored loads empty
            assertTrue(host.screen(), host.shows("out= true true\""));
            // The second application, fetched by the restarted activity, reads the keys back.
            // Removing key 1 makes its string fall back to "def", and removing the whole bag makes
            // key 2 fall back to -1, giving "true v 7 true def -1".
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
            // The dial from the second call comes back first, then the view intent from the first
            // call.
            Intent dial = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:12345", dial.getDataString());
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://localhost:8080/page", view.getDataString());
        }
    }

    @Test
    public void prefetchedContentIsServedAgainUntilDiscarded() throws Exception {
        try (Host host = new Host()) {
            host.files.put("/p.png", java.nio.file.Files.readAllBytes(
                    java.nio.file.Paths.get("src/main/res/drawable/icon3.png")));
            // Left prefetches p.png, FIRE discards entries ending in .png and prefetches again,
            // and "a" discards everything and prefetches again.
            host.start(LoadingTest.app("home", new Object[] {"LEFT", LoadingTest.sys(12, "p.png")},
                    new Object[] {"FIRE", (LoadingTest.Script) a -> a.code().s("*.png").sys(23, 1, 7)
                            .s("p.png").sys(12, 1, 7).ret()},
                    new Object[] {"a", (LoadingTest.Script) a -> a.code().s("/*").sys(23, 1, 7)
                            .s("p.png").sys(12, 1, 7).ret()}));
            assertTrue(host.screen(), LoadingTest.shows(host, "home"));
            host.key(KeyEvent.KEYCODE_DPAD_LEFT);
            assertTrue(Host.await(() -> host.requests.containsKey("/p.png")));
            host.key(KeyEvent.KEYCODE_DPAD_LEFT);            // kept: not asked again
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);          // discard *.png
            // Each discard forces a new fetch, so the count goes from 1 to 2 and then to 3.
            assertTrue(Host.await(() -> host.requests.get("/p.png") == 2));
            host.key(KeyEvent.KEYCODE_A);                    // discard everything
            assertTrue(Host.await(() -> host.requests.get("/p.png") == 3));
            // Neither discard makes the running application fetch its index again.
            assertEquals(1, (int) host.requests.get("/index.uie"));
        }
    }

    @Test
    public void quittingRunsTheUnloadHandlerFlushesTheScratchPadAndFinishes() throws Exception {
        // ExitTrap turns System.exit into a SecurityException, which the test swallows;
        // exit.exited records that an exit was asked for.
        try (Host host = new Host(); Host.ExitTrap exit = new Host.ExitTrap()) {
            // The UNLOAD handler loads bag q, sets key 0 to "bye" and stores the bag, which leaves
            // q.bag in the app's files.
            PlayerApp app = host.start(LoadingTest.app("home", new Object[] {"UNLOAD", (LoadingTest.Script) a -> a.code()
                    .s("q").sys(25, 1, 2).pop(2).s("bye").i(0).s("q").sys(26, 3, 2).pop(2)
                    .s("q").sys(32, 1, 2).pop(2).ret()}));
            assertTrue(host.screen(), LoadingTest.shows(host, "home"));
            try {
                host.controller.destroy();
            } catch (SecurityException expected) {
                // System.exit, trapped
            }
            assertTrue(exit.exited);
            assertTrue(app.isFinishing());
            assertTrue(app.getFileStreamPath("q.bag").exists());
            // The scratch pad is written to _scratch.dat on the way out.
            assertTrue(app.getFileStreamPath("_scratch.dat").exists());
        }
    }

    @Test
    public void scratchPadEvictsLeastRecentlyUsedUnlockedEntries() throws Exception {
        // Trace with a 1000 KB pad: a and b take 800 KB, and c needs 400 more, so b, the least
        // recently used, is evicted. With a locked, d evicts c even though c was used more
        // recently than a. e, at 700 KB, is refused while a holds 400, since 400 + 700 > 1000.
        // Once a is unlocked, both a and d go, leaving 300 KB free.
        PlayerApp app = Robolectric.buildActivity(PlayerApp.class).create().get();
        byte[] big = new byte[400 * 1024];
        assertTrue(app.spPut("a", big));
        assertTrue(app.spPut("b", big));
        app.spGet("a");                                  // b is now the least recently used
        assertTrue(app.spPut("c", big));
        assertNull(app.spGet("b"));
        assertArrayEquals(big, app.spGet("a"));
        assertTrue(app.spLock("a"));
        // b was evicted, so locking it fails.
        assertFalse(app.spLock("b"));
        app.spGet("c");
        assertTrue(app.spPut("d", big));                 // a is locked: c goes
        assertNull(app.spGet("c"));
        assertTrue(app.spGet("a") != null && app.spGet("d") != null);
        // what can never fit beside the locked entries is refused
        assertFalse(app.spPut("e", new byte[700 * 1024]));
        app.spUnlock("a");
        assertTrue(app.spPut("e", new byte[700 * 1024]));
        assertNull(app.spGet("a"));
        assertEquals(1000 * 1024 - 700 * 1024, app.spGetAvailableSpace());
    }

    @Test
    public void scratchPadRemovesByPatterns() throws Exception {
        PlayerApp app = Robolectric.buildActivity(PlayerApp.class).create().get();
        for (String k : new String[] {"x.png", "img/y.png", "img/z.gif", "w.gif"}) {
            app.spPut(k, new byte[10]);
        }
        app.spLock("img/y.png");
        app.spRemove("*.png");                           // ends with
        assertNull(app.spGet("x.png"));
        assertNull(app.spGet("img/y.png"));
        app.spRemove("img/*");                           // starts with
        assertNull(app.spGet("img/z.gif"));
        assertTrue(app.spGet("w.gif") != null);
        assertEquals(1000 * 1024 - 10, app.spGetAvailableSpace());
        assertTrue(app.spLock("/*"));
        app.spRemove("/*");                              // everything, locked or not
        assertNull(app.spGet("w.gif"));
        assertEquals(1000 * 1024, app.spGetAvailableSpace());
    }

    @Test
    public void scratchPadFlushedOnPauseStillLocksReplacesAndRemovesAll() throws Exception {
        // Free is measured before a is added, so replacing the 10-byte a with 30 bytes leaves free
        // - 30: the old bytes are released, not added to.
        try (Host host = new Host()) {
            PlayerApp app = host.start(app((a, out) -> a.code().s("up").store(out, Uie.STR)));
            assertTrue(host.screen(), host.shows("out=up"));
            int free = app.spGetAvailableSpace();
            app.spPut("a", new byte[10]);
            host.controller.pause();                     // flushed to the file
            assertTrue(app.spLock("a"));
            app.spPut("a", new byte[30]);                // replaces the locked entry
            assertEquals(free - 30, app.spGetAvailableSpace());
            host.controller.resume().pause();
            // Removing everything after another pause brings the pad back to its full 1000 KB, so
            // whatever the start stored is gone as well.
            app.spRemove("/*");
            assertNull(app.spGet("a"));
            assertEquals(1000 * 1024, app.spGetAvailableSpace());
        }
    }

    /** A WAV file of a few silent samples. */
    static byte[] wav() {
        // 52 bytes in all. A 12-byte RIFF header with size field 44 counting the rest is followed
        // by a 24-byte fmt chunk: PCM (1), one channel, 8000 samples and 8000 bytes a second, and
        // 1-byte blocks of 8 bits. An 8-byte data header and 8 data bytes, left zero by allocate,
        // complete it.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(52).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(44).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8);
        return b.array();
    }

    @Test
    public void soundsAreWrittenToAFileAndPlayedWithPlayAndStopEvents() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int sound = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        // Sound becomes 1 together with screen, bringing in the state that plays s.wav.
        a.main(a.code().s("").store(out, Uie.STR).i(1).store(screen, Uie.INT)
                .i(1).store(sound, Uie.INT).done());
        a.state(screen, 1).show(a.output(out)
                .on(Uie.SOUND_PLAY, 0, 0, a.code().s("play").add(out, Uie.STR).redraw(screen).ret())
                .on(Uie.SOUND_STOP, 0, 0, a.code().s("stop").add(out, Uie.STR).redraw(screen).ret())).end();
        a.state(sound, 1).play(a.code().s("s.wav").done()).end();
        try (Host host = new Host()) {
            host.files.put("/s.wav", wav());
            // Every source reports a 100 ms duration and no preparation delay, so playback
            // completes and the stop event follows play.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
            PlayerApp app = host.start(a.build());
            assertTrue(host.screen(), host.shows("out= play stop\""));
            // The sound bytes reach uieplayer.wav in the app's files unchanged.
            assertArrayEquals(wav(), java.nio.file.Files.readAllBytes(
                    app.getFileStreamPath("uieplayer.wav").toPath()));
        }
    }
}
