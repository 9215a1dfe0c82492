/*
 * Drives the device components through small Uie applications run in a Robolectric Host. Each test
 * checks what the component reports on screen and, where there is one, the state of the Android
 * service shadow it used. Asynchronous results reach handlers bound with onComponent in a state
 * held by the variable hold; they append to out and redraw the screen, and host.expect waits for
 * the full line. In the HTTP test, steps chains one request after another through the state
 * variable step, and the handlers call next so that each answer starts the following request.
 * media builds a reusable player application whose FIRE key calls a chosen method, for the tests
 * on closing or replacing a clip mid-load.
 */
package dalvavan.player.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** The device components: HTTP requests, media, location, alerts, vibration, persistent cache. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /** Runs step i's finished code when state variable step becomes i + 1. */
    static void steps(Uie a, int step, Uie.Code... codes) {
        // State i + 1 runs codes[i] on entry, so setting step to 1 starts the first code and each
        // increment starts the next one. Once step passes the last index, it is left in a value
        // with no state.
        for (int i = 0; i < codes.length; i++) {
            a.state(step, i + 1).onEnter(0, codes[i]).end();
        }
    }

    /** Code that adds one to the state variable step. */
    static Uie.Code next(Uie.Code c, int step) {
        // The sum is stored back into step, which leaves the current step's state and enters the
        // next one.
        return c.i(1).load(step, Uie.INT).op(0x10).store(step, Uie.INT);
    }

    @Test
    public void httpRequestsPostGetSendPartsAndReportFailures() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int step = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int h = a.var(Uie.HANDLE);
        int w = a.var(Uie.HANDLE);
        // main sets hold before step, so the handlers are bound by the time the first request
        // runs.
        a.main(a.code().s("").store(out, Uie.STR).create("uie_HttpRequest", "uie_IHttpRequest")
                .store(h, Uie.HANDLE).create("uie_BytesWriter", "uie_IBytesWriter").store(w, Uie.HANDLE)
                .i(1).store(screen, Uie.INT).i(1).store(hold, Uie.INT).i(1).store(step, Uie.INT).done());
        Uie.Code ok = a.code();
        // ok appends the response code, then the body read as text (method 9, then 0), then the
        // header check. It then advances step and redraws.
        TextTest.call(ok, h, 5, Uie.INT, out);                              // response code
        ok.load(h, Uie.HANDLE).callc(9, 0, Uie.HANDLE).callc(0, 0, Uie.STR).add(out, Uie.STR);
        ok.i(0).i(0).load(h, Uie.HANDLE).callc(6, 0, Uie.INT).op(0x22).add(out, Uie.BOOL); // headers
        next(ok, step).redraw(screen).done();
        // A failure appends fail and still advances, so the sequence goes on past requests that
        // fail.
        Uie.Code fail = a.code().s("fail").add(out, Uie.STR);
        next(fail, step).redraw(screen).done();
        a.state(screen, 1).show(a.output(out))
                .end();
        a.state(hold, 1).onComponent(1, a.code().load(h, Uie.HANDLE).done(), new int[0], ok)
                .onComponent(0, a.code().load(h, Uie.HANDLE).done(), new int[0], fail).end();
        Uie.Code post = a.code();
        // post sets X-Test to hello, chooses POST with argument 0, writes payload into w, and
        // sends w's bytes as the body to echo. The expected POST:hello:null:payload carries the
        // method, the X-Test value and the body.
        TextTest.call(post, h, 0, 7, out, "X-Test", "hello").pop(Uie.INT);
        TextTest.call(post, h, 2, 7, out, 0).pop(Uie.INT);            // POST
        TextTest.call(post, w, 0, 7, out, "payload");
        post.load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).load(h, Uie.HANDLE).callc(1, 1, Uie.INT).pop(Uie.INT);
        TextTest.call(post, h, 3, 7, out, "echo").pop(Uie.INT).done();
        // Each later step first calls method 13 with true on the same request object before
        // reusing it.
        Uie.Code missing = a.code().bool(true).load(h, Uie.HANDLE).callc(13, 1, Uie.INT).pop(Uie.INT);
        // missing.txt answers 404 with an empty body, which appends an empty string; that is where
        // the two spaces in "404  true" come from.
        TextTest.call(missing, h, 3, 7, out, "missing.txt").pop(Uie.INT).done();
        Uie.Code refused = a.code().bool(true).load(h, Uie.HANDLE).callc(13, 1, Uie.INT).pop(Uie.INT);
        TextTest.call(refused, h, 3, 7, out, "http://localhost:1/").pop(Uie.INT);
        // The error code is read right after the request starts, before any answer, and gives -1;
        // the refused connection then reaches fail.
        TextTest.call(refused, h, 10, Uie.INT, out).done();                 // error: not done yet
        Uie.Code multi = a.code().bool(true).load(h, Uie.HANDLE).callc(13, 1, Uie.INT).pop(Uie.INT);
        TextTest.call(multi, h, 2, 7, out, 2).pop(Uie.INT);           // multipart POST
        TextTest.call(multi, w, 0, 7, out, "part-data");
        // The part is added with its bytes, an empty string, type text/plain and the name fé. The
        // echo shows that name in the Content-Disposition line and Content-Length 9, the byte
        // count of part-data. Its X-Test slot reads null, where post had hello.
        multi.load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).s("").s("text/plain").s("f\u00e9")
                .load(h, Uie.HANDLE).callc(12, 4, Uie.INT).pop(Uie.INT);
        TextTest.call(multi, h, 3, 7, out, "echo").pop(Uie.INT).done();
        Uie.Code empty = a.code().bool(true).load(h, Uie.HANDLE).callc(13, 1, Uie.INT).pop(Uie.INT);
        // A multipart POST with no part is expected to end in fail, and so are the drop and cancel
        // steps that follow.
        TextTest.call(empty, h, 2, 7, out, 2).pop(Uie.INT);           // multipart POST of no part
        TextTest.call(empty, h, 3, 7, out, "echo").pop(Uie.INT).done();
        Uie.Code drop = a.code().bool(true).load(h, Uie.HANDLE).callc(13, 1, Uie.INT).pop(Uie.INT);
        TextTest.call(drop, h, 3, 7, out, "drop").pop(Uie.INT).done();
        Uie.Code cancel = a.code().bool(true).load(h, Uie.HANDLE).callc(13, 1, Uie.INT).pop(Uie.INT);
        // cancel is called as soon as the request to slow has started, and the request then
        // reports fail.
        TextTest.call(cancel, h, 3, 7, out, "slow").pop(Uie.INT);
        TextTest.call(cancel, h, 4, 7, out).pop(Uie.INT).done();
        // Seven codes, entered in this order as step runs from 1 to 7.
        steps(a, step, post, missing, refused, multi, empty, drop, cancel);
        try (Host host = new Host()) {
            host.start(a.build());
            host.expect("out= 200 POST:hello:null:payload true 404  true -1 fail 200 POST:null:"
                    + "multipart/form-data;boundary=***Multi-part_boundary***:"
                    + "|--***Multi-part_boundary***|Content-Disposition: form-data;name=\"f\u00e9\""
                    + "|Content-Type: text/plain|Content-Length: 9||part-data"
                    + "|--***Multi-part_boundary***-- true fail fail fail\"");
        }
    }

    @Test
    public void vibrateStartsForTheGivenTimeAndStops() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int v = a.var(Uie.HANDLE);
        // Vibrates for 250 ms; this first run only checks that the shadow vibrator is on and
        // records 250 ms.
        Uie.Code m = a.code().s("").store(out, Uie.STR).create("uie_Vibrate", "uie_Vibrate")
                .store(v, Uie.HANDLE).i(250).load(v, Uie.HANDLE).callc(0, 1, 7);
        try (Host host = new Host()) {
            DataTest.run(a, screen, out, m, host);
            Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
            assertTrue(Host.await(() -> shadowOf(vibrator).isVibrating()));
            assertEquals(250, shadowOf(vibrator).getMilliseconds());
        }
        // A second application, in a new Host, calls stop right after vibrate.
        Uie b = new Uie();
        screen = b.stateVar(Uie.INT);
        out = b.var(Uie.STR);
        v = b.var(Uie.HANDLE);
        m = b.code().s("").store(out, Uie.STR).create("uie_Vibrate", "uie_Vibrate")
                .store(v, Uie.HANDLE).i(250).load(v, Uie.HANDLE).callc(0, 1, 7)
                .load(v, Uie.HANDLE).callc(1, 0, 7);
        try (Host host = new Host()) {
            DataTest.run(b, screen, out, m, host);
            Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
            // Waiting for the recorded 250 ms first makes sure vibrate has run before isVibrating
            // is checked, so false means stop took effect.
            assertTrue(Host.await(() -> shadowOf(vibrator).getMilliseconds() == 250));
            assertFalse(shadowOf(vibrator).isVibrating());
        }
    }

    @Test
    public void persistentCacheGrabsLocksUnlocksAndReportsEachFetch() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int c = a.var(Uie.HANDLE);
        // main grabs p.png at once. The grab returns a fetch id, 100 here, which is appended as
        // grab100 because cat(2) puts "grab" before the number.
        a.main(a.code().s("").store(out, Uie.STR).create("uie_PCache", "uie_IPCache").store(c, Uie.HANDLE)
                .i(1).store(screen, Uie.INT).i(1).store(hold, Uie.INT)
                .s("p.png").load(c, Uie.HANDLE).callc(0, 1, Uie.INT).str(Uie.INT).s("grab").cat(2)
                .add(out, Uie.STR).done());
        a.state(screen, 1).show(a.output(out))
                .end();
        // the handlers stay bound in their own state while the label is shown again
        int id = a.nextSlot();
        Uie.Code ok = a.code().load(id, Uie.INT).str(Uie.INT).s("ok").cat(2).add(out, Uie.STR);
        TextTest.call(ok, c, 2, Uie.BOOL, out, "p.png");                    // lock
        TextTest.call(ok, c, 3, Uie.BOOL, out, "p.png");                    // unlock
        // After lock and unlock answer true, the constant 1024 * 1000 - 10 = 1023990 is compared
        // with the space left (method 4), giving true. That is 10 bytes, the size of p.png, under
        // 1024 * 1000. ok then grabs missing.png with 3600, and that fetch gets id 101.
        ok.i(1024 * 1000 - 10).load(c, Uie.HANDLE).callc(4, 0, Uie.INT).op(0x21).add(out, Uie.BOOL)
                .i(3600).s("missing.png").load(c, Uie.HANDLE).callc(1, 2, Uie.INT).str(Uie.INT).s("grab").cat(2)
                .add(out, Uie.STR).redraw(screen).done();
        Uie.Code started = a.code().load(id + 1, Uie.INT).str(Uie.INT).s("started").cat(2)
                .add(out, Uie.STR).redraw(screen).done();
        Uie.Code failed = a.code().load(id + 2, Uie.INT).str(Uie.INT).s("failed").cat(2)
                .add(out, Uie.STR).redraw(screen).done();
        // Event 1 is a finished fetch, event 0 a started one and event 2 a failed one, as the
        // appended words show; each receives the fetch id.
        a.state(hold, 1)
                .onComponent(1, a.code().load(c, Uie.HANDLE).done(), new int[] {Uie.INT}, ok)
                .onComponent(0, a.code().load(c, Uie.HANDLE).done(), new int[] {Uie.INT}, started)
                .onComponent(2, a.code().load(c, Uie.HANDLE).done(), new int[] {Uie.INT}, failed).end();
        try (Host host = new Host()) {
            // p.png is 10 zero bytes, and missing.png has no entry, so the second fetch ends in
            // failed101.
            host.files.put("/p.png", new byte[10]);
            host.start(a.build());
            // the space left is below the whole pad: the grabbed content is in it
            host.expect("out= grab100 started100 ok100 true true true grab101 started101 failed101\"");
        }
    }

    @Test
    public void mediaOpensOverHttpPlaysPausesStopsSeeksAndReportsErrors() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int media = a.stateVar(Uie.INT);
        int opens = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int m = a.var(Uie.HANDLE);
        // The init with two false flags and the open of clip.wav each append their result, 0 and
        // 0, before any state change arrives.
        a.main(a.code().s("").store(out, Uie.STR).create("uie_Media", "uie_IMedia").store(m, Uie.HANDLE)
                .i(1).store(screen, Uie.INT).i(1).store(hold, Uie.INT)
                .bool(false).bool(false).load(m, Uie.HANDLE).callc(0, 2, Uie.INT).add(out, Uie.INT)
                .s("clip.wav").load(m, Uie.HANDLE).callc(1, 1, Uie.INT).add(out, Uie.INT).done()); // open at once
        a.state(screen, 1).show(a.output(out))
                .end();
        // each state change shows "s" + state and enters view state media = 10 + state
        int arg = a.nextSlot();
        // Player state s leads to view state media = 10 + s, so state 0 enters 10 and state 1
        // enters 11.
        Uie.Code changed = a.code().load(arg, Uie.INT).str(Uie.INT).s("s").cat(2).add(out, Uie.STR)
                .clear(media).i(10).load(arg, Uie.INT).op(0x10).store(media, Uie.INT)
                .redraw(screen).done();
        // error appends its code after e, which gives e-3 for the missing file.
        Uie.Code error = a.code().load(arg + 1, Uie.INT).str(Uie.INT).s("e").cat(2).add(out, Uie.STR)
                .redraw(screen).done();
        a.state(hold, 1).onComponent(1, a.code().load(m, Uie.HANDLE).done(), new int[] {Uie.INT}, changed)
                .onComponent(0, a.code().load(m, Uie.HANDLE).done(), new int[] {Uie.INT}, error).end();
        // closed: the second time, open a file that is not there
        a.state(media, 10).onEnter(0, a.code().i(1).load(opens, Uie.INT).op(0x10).store(opens, Uie.INT)
                .done()).end();
        Uie.Code second = a.code();
        a.state(opens, 2).onEnter(0, TextTest.call(second, m, 1, Uie.INT, out, "missing.wav").done()).end();
        // open: play, pause, seek, play, stop, then close
        Uie.Code opened = a.code();
        TextTest.call(opened, m, 8, Uie.INT, out);                         // duration
        TextTest.call(opened, m, 4, Uie.INT, out);                         // start
        TextTest.call(opened, m, 5, Uie.INT, out);                         // pause
        TextTest.call(opened, m, 10, Uie.INT, out, 40);                    // setPosition
        TextTest.call(opened, m, 15, Uie.INT, out, 50);                    // setVolume
        TextTest.call(opened, m, 6, Uie.INT, out);                         // stop: not playing
        TextTest.call(opened, m, 4, Uie.INT, out);
        TextTest.call(opened, m, 6, Uie.INT, out);                         // stop
        TextTest.call(opened, m, 7, Uie.INT, out);                         // state
        TextTest.call(opened, m, 2, Uie.INT, out).done();                  // close
        a.state(media, 11).onEnter(0, opened).end();
        try (Host host = new Host()) {
            host.files.put("/clip.wav", StorageTest.wav());
            // MediaInfo(100, 0) gives every source a duration of 100 and no preparation delay, so
            // the clip is prepared at once.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
            host.start(a.build());
            host.expect("out= 0 0 s0 s1 100 0 0 0 0 -1 0 0 5 0 s3 s2 s3 s5 s0 0 e-3\"");
        }
    }

    /**
     * An application that inits uie_Media, opens url and shows its state changes; FIRE calls
     * function fire, with the argument given if any, and shows its result and "fire".
     */
    static byte[] media(String url, int fire, String... given) {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int m = a.var(Uie.HANDLE);
        a.main(a.code().s("").store(out, Uie.STR).create("uie_Media", "uie_IMedia").store(m, Uie.HANDLE)
                .i(1).store(screen, Uie.INT).i(1).store(hold, Uie.INT)
                .bool(false).bool(false).load(m, Uie.HANDLE).callc(0, 2, Uie.INT).pop(Uie.INT)
                .s(url).load(m, Uie.HANDLE).callc(1, 1, Uie.INT).pop(Uie.INT).done());
        // The FIRE code calls method fire with the given arguments, appends its result and then
        // the word fire, and redraws; ret yields the int that onKey binds to the key.
        int call = TextTest.call(a.code(), m, fire, Uie.INT, out, (Object[]) given).s("fire").add(out, Uie.STR)
                .redraw(screen).ret();
        // The box is the element that carries the FIRE binding, next to the output label.
        a.state(screen, 1).show(a.output(out), a.el(Uie.BOX, 0x0F, a.code().i(0).i(100).i(5).i(5).done())
                .onKey(a, "FIRE", call)).end();
        int arg = a.nextSlot();
        a.state(hold, 1).onComponent(1, a.code().load(m, Uie.HANDLE).done(), new int[] {Uie.INT},
                a.code().load(arg, Uie.INT).str(Uie.INT).s("s").cat(2).add(out, Uie.STR).redraw(screen).done())
                .end();
        return a.build();
    }

    @Test
    public void mediaClosedWhileItPreparesStaysClosedAndReleasesItsPlayer() throws Exception {
        // Collects the shadow of every MediaPlayer created, so the test can watch the player's
        // state.
        java.util.List<ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A preparation delay of 1000 keeps the player in PREPARING until the main looper is idled
        // past it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 1000));
        try (Host host = new Host()) {
            host.files.put("/clip.wav", StorageTest.wav());
            host.start(media("clip.wav", 2));                             // FIRE closes
            assertTrue(Host.await(() -> players.size() == 1
                    && players.get(0).getState() == ShadowMediaPlayer.State.PREPARING));
            // FIRE calls method 2 while the player is still preparing. Its 0 and the word fire
            // follow the initial s0.
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            host.expect("out= s0 0 fire\"");
            // Idling 2 s passes the preparation delay, yet the player must end in END and no s1
            // may be appended, so the close holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));     // prepared now
            assertTrue(Host.await(() -> players.get(0).getState() == ShadowMediaPlayer.State.END));
            host.expect("out= s0 0 fire\"");
        }
    }

    @Test
    public void mediaReplacedWhileItDownloadsLeavesTheNewClipsFile() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        try (Host host = new Host()) {
            // /slow holds 20 bytes and /clip a valid wav. The test waits until the host has seen
            // the slow request before pressing FIRE.
            host.files.put("/slow", new byte[20]);
            host.files.put("/clip", StorageTest.wav());
            PlayerApp app = host.start(media("slow", 1, "clip"));        // FIRE opens another clip
            assertTrue(Host.await(() -> host.requests.containsKey("/slow")));
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // FIRE opens clip, whose state 1 arrives while slow is still loading.
            host.expect("out= s0 0 fire s1\"");
            Thread.sleep(3500);                                            // the first download ends
            // Only one file starting with uie_media may remain, and it must hold the wav bytes, so
            // the late end of the slow download neither adds a file nor overwrites the clip's.
            java.io.File[] files = app.getFilesDir().listFiles((dir, name) -> name.startsWith("uie_media"));
            assertEquals(1, files.length);
            assertTrue(java.util.Arrays.equals(StorageTest.wav(), java.nio.file.Files.readAllBytes(files[0].toPath())));
        }
    }

    @Test
    public void locationReportsFixesFromTheLocationManagerAndErrors() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int l = a.var(Uie.HANDLE);
        // started before init: an error; then init and start
        a.main(a.code().s("").store(out, Uie.STR).create("uie_Location", "uie_ILocation")
                .store(l, Uie.HANDLE).i(1).store(screen, Uie.INT).i(1).store(hold, Uie.INT)
                .load(l, Uie.HANDLE).callc(1, 0, Uie.INT).add(out, Uie.INT).done());
        a.state(screen, 1).show(a.output(out))
                .end();
        // update receives six ints starting at slot fix and appends them in order, then the
        // latitude through getInfo(0).
        int fix = a.nextSlot();
        Uie.Code update = a.code();
        for (int i = 0; i < 6; i++) {
            update.load(fix + i, Uie.INT).add(out, Uie.INT);
        }
        TextTest.call(update, l, 7, Uie.INT, out, 0);                      // getInfo(latitude)
        update.redraw(screen).done();
        int error = a.nextSlot() + 6;
        Uie.Code failed = a.code().load(error, Uie.INT).str(Uie.INT).s("e").cat(2).add(out, Uie.STR);
        // On the error, failed appends e and the code, then inits, sets two options and starts,
        // each appending 0.
        TextTest.call(failed, l, 0, Uie.INT, out);                         // init
        TextTest.call(failed, l, 4, Uie.INT, out, 4, 100);                 // fixes 100 ms apart
        TextTest.call(failed, l, 4, Uie.INT, out, 6, 1500);                // time out after 1.5 s
        TextTest.call(failed, l, 1, Uie.INT, out);                         // start
        failed.redraw(screen).done();
        a.state(hold, 1)
                .onComponent(0, a.code().load(l, Uie.HANDLE).done(),
                        new int[] {Uie.INT, Uie.INT, Uie.INT, Uie.INT, Uie.INT, Uie.INT}, update)
                .onComponent(1, a.code().load(l, Uie.HANDLE).done(), new int[] {Uie.INT, Uie.STR}, failed)
                .end();
        try (Host host = new Host()) {
            host.start(a.build());
            host.expect("out= 0 e3 0 0 0 0\"");
            Host.idle();                                                   // start, posted before the redraw, runs
            // The location arrives as integers: 35.5 and 139.25 degrees times 1000000 give
            // 35500000 and 139250000. Altitude 40, bearing 90 and speed 3 are kept as they are,
            // and the time of 1700000000000 ms becomes 1700000000 s.
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(35.5);
            location.setLongitude(139.25);
            location.setAltitude(40);
            location.setBearing(90);
            location.setSpeed(3);
            location.setTime(1700000000000L);
            LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).simulateLocation(location);
            host.expect("out= 0 e3 0 0 0 0 35500000 139250000 40 90 3 1700000000 35500000\"");
            // 2.5 s is past the 1.5 s time out, and nothing more may be appended.
            Thread.sleep(2500);                                            // the one shot is over
            host.expect("out= 0 e3 0 0 0 0 35500000 139250000 40 90 3 1700000000 35500000\"");
        }
    }

    @Test
    public void alertsFireInTheAppTheirReceiverBringsItBackAndStopCancels() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int t = a.var(Uie.HANDLE);
        int al = a.var(Uie.HANDLE);
        // start(now + 2 s), where now comes from uie_DateTime2; FIRE starts again and stops
        Uie.Code start = a.code().i(2).create("uie_DateTime2", "uie_IDateTime2").callc(2, 0, Uie.INT)
                .op(0x10).load(al, Uie.HANDLE).callc(2, 1, 7).s("set").add(out, Uie.STR)
                .redraw(screen).done();
        a.main(a.code().s("").store(out, Uie.STR).create("uie_Alert", "uie_Alert").store(al, Uie.HANDLE)
                .i(1).store(screen, Uie.INT).i(1).store(hold, Uie.INT).done());
        a.state(screen, 1).show(a.output(out),
                a.el(Uie.BOX, 0x0F, a.code().i(0).i(100).i(5).i(5).done()).onKey(a, "FIRE",
                        a.code().i(2).create("uie_DateTime2", "uie_IDateTime2").callc(2, 0, Uie.INT)
                                .op(0x10).load(al, Uie.HANDLE).callc(2, 1, 7)
                                .load(al, Uie.HANDLE).callc(3, 0, 7).s("stopped").add(out, Uie.STR)
                                .redraw(screen).ret()),
                a.el(Uie.BOX, 0x0F, a.code().i(10).i(100).i(5).i(5).done()).onKey(a, "a",   // in 10 minutes
                        a.code().i(600).create("uie_DateTime2", "uie_IDateTime2").callc(2, 0, Uie.INT)
                                .op(0x10).load(al, Uie.HANDLE).callc(2, 1, 7).s("far").add(out, Uie.STR)
                                .redraw(screen).ret()))
                .end();
        // start runs on entering hold, right after main sets it, so set is the first result.
        a.state(hold, 1).onEnter(0, start)
                .onComponent(1, a.code().load(al, Uie.HANDLE).done(), new int[0],
                        a.code().s("alarm").add(out, Uie.STR).redraw(screen).done())
                .end();
        try (Host host = new Host()) {
            host.start(a.build());
            host.expect("out= set\"");
            AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            // The trigger must lie within 1500 ms of now plus 2000 ms, which leaves room for the
            // time between scheduling and this check.
            assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 2000) < 1500);
            // the alarm's broadcast reaches the receiver, which brings PlayerApp back
            alarm.operation.send();
            Host.idle();
            Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(PlayerApp.class.getName(), back.getComponent().getClassName());
            // Idling 3 s lets the alarm event reach the handler, which appends alarm.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            host.expect("out= set alarm\"");
            // after a boot the receiver sets the alarm again at the time asked
            host.key(KeyEvent.KEYCODE_A);
            host.expect("out= set alarm far\"");
            // The far alarm's trigger time is kept, to compare after the boot broadcast.
            long asked = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
            new components.uie_Alert.UieAlertAlarmReceiver().onReceive(host.app,
                    new Intent("android.intent.action.BOOT_COMPLETED"));
            assertEquals(asked, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
            host.key(KeyEvent.KEYCODE_DPAD_CENTER);
            host.expect("out= set alarm far stopped\"");
            // FIRE sets a new 2 s alarm and then stops it, so no alarm may be left scheduled.
            assertNull(shadowOf(alarms).peekNextScheduledAlarm());
            // a stopped alarm that still goes off wakes nothing
            ShadowPowerManager.clearWakeLocks();
            alarm.operation.send();
            Host.idle();
            assertNull(ShadowPowerManager.getLatestWakeLock());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The extra wait gives a late handler time to append before the final check.
            Thread.sleep(500);
            host.expect("out= set alarm far stopped\"");
        }
    }
}
