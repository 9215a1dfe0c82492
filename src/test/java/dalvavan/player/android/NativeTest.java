/*
 * Drives the player's native components from small applications built with Uie and run in a Host
 * under Robolectric, then checks both the Android side and the application's output. Each test
 * builds main code that clears out, creates a component, stores its handle and calls its methods.
 * It also builds a state on screen that shows out, and usually a state on hold whose component
 * handler appends the event's result and redraws screen. The tests then act through Robolectric
 * shadows or keys and compare the text that host.expect sees. Pictures is the content provider
 * that answers the media and telephony lookups.
 */
package dalvavan.player.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.dalvavan.player.android.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;

/** The components that show on the screen or use the device: menu, image, picture, system. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    /**
     * The expected first output lists, in call order, every result that is not popped: the two
     * addMenuItem calls give 0 and 1, getString gives "o", getInteger gives -1 and
     * enableOptionsMenu gives 0, hence "out= 0 1 o -1 0".
     */
    @Test
    public void nativeMenuItemsBecomeTheOptionsMenuAndSelectingOneFiresItsEvent() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        // Main sets this to 1, so the state registered for hold==1, which carries the menu's event
        // handler, applies.
        int hold = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int m = a.var(Uie.HANDLE);
        // Out starts as the empty string, so the values appended later give exactly the text
        // compared in host.expect.
        Uie.Code main = a.code().s("").store(out, Uie.STR).create("uie_NativeMenu", "uie_INativeMenu")
                .store(m, Uie.HANDLE).i(1).store(hold, Uie.INT);
        TextTest.call(main, m, 5, 7, out, 0, "Open").pop(Uie.INT);          // label
        TextTest.call(main, m, 5, 7, out, 1, "o").pop(Uie.INT);             // shortcut
        // The same resource id is checked again on the menu item's icon once the options menu is
        // built.
        TextTest.call(main, m, 3, 7, out, 0, R.drawable.icon3).pop(Uie.INT); // icon
        TextTest.call(main, m, 0, Uie.INT, out);                           // addMenuItem
        TextTest.call(main, m, 5, 7, out, 0, "Close").pop(Uie.INT);
        TextTest.call(main, m, 0, Uie.INT, out);
        TextTest.call(main, m, 4, Uie.STR, out, 0, 1);                     // getString(0, shortcut)
        // Gives -1 because only the first item, "Open", was given an icon.
        TextTest.call(main, m, 2, Uie.INT, out, 1, 0);                     // getInteger(1, icon): none
        TextTest.call(main, m, 7, Uie.INT, out, true);                     // enableOptionsMenu
        // Screen becomes 1 only after every call above has run, so the shown output already holds
        // all their results.
        a.main(main.i(1).store(screen, Uie.INT).done());
        a.state(screen, 1).show(a.output(out))
                .end();
        // The handler's int argument is read from the next free slot. Selecting the second item
        // delivers 1, which the handler turns into "menu1" and appends to out.
        int index = a.nextSlot();
        a.state(hold, 1).onComponent(0, a.code().load(m, Uie.HANDLE).done(), new int[] {Uie.INT},
                a.code().load(index, Uie.INT).str(Uie.INT).s("menu").cat(2).add(out, Uie.STR)
                        .redraw(screen).done()).end();
        try (Host host = new Host()) {
            PlayerApp app = host.start(a.build());
            host.expect("out= 0 1 o -1 0\"");
            RoboMenu menu = new RoboMenu(app);
            // The player fills the menu from the items main added: two items, the first with its
            // title, shortcut and icon.
            app.onPrepareOptionsMenu(menu);
            assertEquals(2, menu.size());
            MenuItem open = menu.getItem(0);
            assertEquals("Open", open.getTitle());
            assertEquals('o', open.getAlphabeticShortcut());
            assertEquals(R.drawable.icon3, shadowOf(open.getIcon()).getCreatedFromResId());
            assertEquals("Close", menu.getItem(1).getTitle());
            // Selecting index 1 fires the handler registered on hold, which appends "menu1" and
            // redraws screen.
            app.onOptionsItemSelected(menu.getItem(1));
            host.expect("out= 0 1 o -1 0 menu1\"");
        }
    }

    /**
     * With the CDMA phone type the expected text keeps only the first word of the SIM operator
     * name. Switching to GSM makes the same application report "Unknown".
     */
    @Test
    public void systemNamesTheCarrierFromTheTelephonyManager() throws Exception {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimOperatorName("Verizon Wireless");
        // Under the telephony authority the Pictures query throws SecurityException, so any read
        // of the carrier table fails, while the expected name still comes from the shadow
        // TelephonyManager.
        ShadowContentResolver.registerProviderInternal("telephony", Robolectric.setupContentProvider(Pictures.class));
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int s = a.var(Uie.HANDLE);
        Uie.Code m = a.code().s("").store(out, Uie.STR).create("uie_System", "uie_ISystem").store(s, Uie.HANDLE);
        // The string result is appended to out and becomes the text after "out=" below.
        TextTest.call(m, s, 7, Uie.STR, out);
        try (Host host = new Host()) {
            DataTest.run(a, screen, out, m, host);
            host.expect("out= Verizon\"");
        }
        // The shadow keeps this setting for the next Host, which starts the same built bytes
        // again.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        try (Host host = new Host()) {
            host.start(a.build());
            host.expect("out= Unknown\"");
        }
    }

    /**
     * Answers MediaStore queries with the path of one picture, scans a file into picture 8 and
     * refuses the carrier table.
     */
    public static final class Pictures extends ContentProvider {
        /**
         * Returning true reports a successful start, so Robolectric can hand the provider to the
         * resolver.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if ("telephony".equals(uri.getAuthority())) {
                throw new SecurityException("no access to the carriers");
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return scanned;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The output starts with "true" for the camera check. It then gains "error1" for the cancelled
     * capture, the picked picture's path, and finally the file under the public Pictures directory
     * for the capture that returned no data.
     */
    @Test
    public void pictureTakesAndPicksThroughActivityResults() throws Exception {
        // Makes the camera-available call report true, the first value in the output.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Media lookups reach Pictures, whose query turns picture 7 into a file path and whose
        // call supplies picture 8.
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(Pictures.class, "media"));
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int p = a.var(Uie.HANDLE);
        Uie.Code main = a.code().s("").store(out, Uie.STR).create("uie_Picture", "uie_Picture")
                .store(p, Uie.HANDLE).i(1).store(hold, Uie.INT);
        TextTest.call(main, p, 0, Uie.BOOL, out);                          // camera available
        // Main starts the camera itself, so the test answers that request first, before any key is
        // pressed.
        TextTest.call(main, p, 1, 7, out);                                 // take a picture
        a.main(main.i(1).store(screen, Uie.INT).done());
        // The first box answers FIRE, which the centre pad below triggers, and leads to a pick
        // intent. The second box answers "a" and leads to a new capture.
        a.state(screen, 1).show(a.output(out),
                a.el(Uie.BOX, 0x0F, a.code().i(0).i(100).i(5).i(5).done())
                        .onKey(a, "FIRE", a.code().load(p, Uie.HANDLE).callc(2, 0, 7).ret()),
                a.el(Uie.BOX, 0x0F, a.code().i(10).i(100).i(5).i(5).done())
                        .onKey(a, "a", a.code().load(p, Uie.HANDLE).callc(1, 0, 7).ret())).end();
        // Handler 0 reads its string path from this slot, and handler 1 reads its int from the
        // slot after it, path + 1.
        int path = a.nextSlot();
        a.state(hold, 1)
                .onComponent(0, a.code().load(p, Uie.HANDLE).done(), new int[] {Uie.STR},
                        a.code().load(path, Uie.STR).add(out, Uie.STR).redraw(screen).done())
                .onComponent(1, a.code().load(p, Uie.HANDLE).done(), new int[] {Uie.INT},
                        a.code().load(path + 1, Uie.INT).str(Uie.INT).s("error").cat(2).add(out, Uie.STR)
                                .redraw(screen).done()).end();
        try (Host host = new Host()) {
            PlayerApp app = host.start(a.build());
            host.expect("out= true\"");
            // the camera is left without a picture
            assertTrue(Host.await(() -> shadowOf(app).peekNextStartedActivityForResult() != null));
            Intent camera = shadowOf(app).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // Cancelling with no data reaches the error handler rather than the path handler.
            shadowOf(app).receiveResult(camera, Activity.RESULT_CANCELED, null);
            host.expect("out= true error1\"");
            // a picture picked from the gallery
            host.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(Host.await(() -> shadowOf(app).peekNextStartedActivityForResult() != null));
            Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // The returned URI is looked up through Pictures, so the path handler receives
            // /sdcard/DCIM/7.jpg.
            shadowOf(app).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            host.expect("out= true error1 /sdcard/DCIM/7.jpg\"");
            // a photo taken: the camera writes it to the file it was given and returns no data
            host.key(android.view.KeyEvent.KEYCODE_A);
            assertTrue(Host.await(() -> shadowOf(app).peekNextStartedActivityForResult() != null));
            camera = shadowOf(app).getNextStartedActivityForResult().intent;
            // The capture intent carries the URI that Pictures.call returned, as the place to
            // write the photo.
            assertEquals("content://media/external/images/media/8",
                    camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
            // With RESULT_OK and no data, the reported path is the uie_picture.jpg file in the
            // public Pictures directory, not the content URI.
            shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
            host.expect("out= true error1 /sdcard/DCIM/7.jpg " + new java.io.File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "uie_picture.jpg") + "\"");
        }
    }

    /**
     * A second image that is never loaded draws nothing and does not stop the output after it from
     * drawing. The loaded image is decoded to fit its 24 by 12 box.
     */
    @Test
    public void imageDecodesBytesIntoItsDisplayBoxAndPaints() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int shown = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int h = a.var(Uie.HANDLE);
        int img = a.var(Uie.HANDLE);
        int bytes = a.var(Uie.HANDLE);
        int none = a.var(Uie.HANDLE);
        // Creates one request and two images: only img receives bytes, while none stays empty.
        Uie.Code main = a.code().s("").store(out, Uie.STR).create("uie_HttpRequest", "uie_IHttpRequest")
                .store(h, Uie.HANDLE).create("uie_Image", "uie_IImage").store(img, Uie.HANDLE)
                .create("uie_Image", "uie_IImage").store(none, Uie.HANDLE).i(1).store(hold, Uie.INT);
        // The request for pic.png is served from host.files under /pic.png.
        TextTest.call(main, h, 3, 7, out, "pic.png").pop(Uie.INT);
        a.main(main.i(1).store(screen, Uie.INT).done());
        // an image with nothing loaded paints nothing, and what follows it paints
        a.state(screen, 1).show(a.el(Uie.INSTANCE, 0x01, a.code().load(none, Uie.HANDLE).done()),
                a.output(out)).end();
        // Runs when the request reports event 1: the fetched content's handle is kept in bytes
        // before the image methods below use it.
        Uie.Code ok = a.code().load(h, Uie.HANDLE).callc(9, 0, Uie.HANDLE).store(bytes, Uie.HANDLE);
        TextTest.call(ok, img, 5, 7, out, 24);                             // setDisplayWidth
        TextTest.call(ok, img, 4, 7, out, 12);                             // setDisplayHeight
        // Decoding into img gives true, the first value after "out=" in the expected text.
        ok.load(bytes, Uie.HANDLE).load(img, Uie.HANDLE).callc(0, 1, Uie.BOOL).add(out, Uie.BOOL);
        TextTest.call(ok, img, 2, Uie.INT, out);                           // width
        TextTest.call(ok, img, 1, Uie.INT, out);                           // height
        // Width and height read 16 and 16, while the display width reads the 24 set above, giving
        // "true 16 16 24".
        TextTest.call(ok, img, 7, Uie.INT, out);                           // display width
        // Setting shown to 1 brings in the state that draws img inside the box at (40,150), as the
        // drawing expectation below reports.
        ok.i(1).store(shown, Uie.INT).redraw(screen).done();
        a.state(hold, 1).onComponent(1, a.code().load(h, Uie.HANDLE).done(), new int[0], ok).end();
        a.state(shown, 1).show(a.el(Uie.BOX, 0x23, a.code().i(40).i(150).i(0).done(),
                a.el(Uie.INSTANCE, 0x01, a.code().load(img, Uie.HANDLE).done()))).end();
        try (Host host = new Host()) {
            // A real drawable's bytes are served, so the decoder has a genuine PNG to read.
            host.files.put("/pic.png", Files.readAllBytes(Paths.get("src/main/res/drawable/icon4.png")));
            host.start(a.build());
            // decoded at half size to fit the 24x12 box, then drawn into it
            host.expect("out= true 16 16 24\"");
            host.expect("inSampleSize=2 at (40,150) with height=12 and width=24 taken from Rect(0, 0 - 16, 16)");
        }
    }

    /**
     * Settings made before the editor is shown are read back at once, and the ones made in the
     * FIRE code apply to the shown editor. The back key then dismisses the editor and reports its
     * edited text.
     */
    @Test
    public void textBoxKeepsItsSettingsShowsOverThePlayerAndDismissesOnBack() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int shown = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int t = a.var(Uie.HANDLE);
        Uie.Code main = a.code().s("").store(out, Uie.STR).create("uie_TextBox", "uie_TextBox")
                .store(t, Uie.HANDLE).i(1).store(hold, Uie.INT);
        // With a maximum of 5, the contents "hello world" read back as "hello", the first value in
        // the expected output.
        TextTest.call(main, t, 8, 7, out, 5);                              // setMaximumSize
        TextTest.call(main, t, 1, 7, out, "hello world");                  // setContents
        TextTest.call(main, t, 2, Uie.STR, out);                           // cut to the maximum
        TextTest.call(main, t, 3, 7, out, 2);                              // numeric
        TextTest.call(main, t, 4, Uie.INT, out);
        TextTest.call(main, t, 5, 7, out, 1, true);                        // password
        TextTest.call(main, t, 6, Uie.BOOL, out, 1);
        // Reads back 5, the maximum size set above, which is the last value of the first output.
        TextTest.call(main, t, 9, Uie.INT, out);
        // The width of 200 reaches the editor's layout parameters.
        TextTest.call(main, t, 12, 7, out, 200, 40);                       // setBounds
        a.main(main.i(1).store(screen, Uie.INT).done());
        Uie.Code fire = a.code();                                          // the editor exists now
        // The URL setting replaces the numeric one: the shown editor's input type has the URI
        // variation and no number class.
        TextTest.call(fire, t, 3, 7, out, 4);                              // url
        TextTest.call(fire, t, 4, Uie.INT, out);
        TextTest.call(fire, t, 5, 7, out, 5, true);                        // caps words
        TextTest.call(fire, t, 6, Uie.BOOL, out, 5);
        // The last call places the editor at (10,20), and the resulting code becomes the FIRE
        // handler of the first box.
        int show = TextTest.call(fire, t, 13, 7, out, 10, 20).ret();
        a.state(screen, 1).show(a.output(out),
                a.el(Uie.BOX, 0x0F, a.code().i(0).i(100).i(5).i(5).done()).onKey(a, "FIRE", show),
                a.el(Uie.BOX, 0x0F, a.code().i(10).i(100).i(5).i(5).done())
                        .onKey(a, "a", a.code().i(1).store(shown, Uie.INT).ret()))
                .end();
        // an element shows the editor that is already on the screen at its own place
        a.state(shown, 1).show(a.el(Uie.BOX, 0x03, a.code().i(30).i(60).done(),
                a.el(Uie.INSTANCE, 0x01, a.code().load(t, Uie.HANDLE).done()))).end();
        // Runs on the text box's event 1, which the back key raises. It appends "dismissed" and
        // the current contents, hides the editor and redraws.
        Uie.Code dismissed = a.code().s("dismissed").add(out, Uie.STR);
        TextTest.call(dismissed, t, 2, Uie.STR, out);
        TextTest.call(dismissed, t, 14, 7, out).redraw(screen).done(); // hide
        a.state(hold, 1).onComponent(1, a.code().load(t, Uie.HANDLE).done(), new int[0], dismissed).end();
        try (Host host = new Host()) {
            PlayerApp app = host.start(a.build());
            host.expect("out= hello 2 true 5\"");
            host.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);   // show
            // The editor is added to the frame over the player, so the frame gains a child after
            // the key.
            assertTrue(Host.await(() -> app.getFrame().getChildCount() > 1));
            EditText box = (EditText) app.getFrame().getChildAt(app.getFrame().getChildCount() - 1);
            assertEquals("hello", box.getText().toString());
            assertTrue(box.getTextSize() > 0);
            AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) box.getLayoutParams();
            assertEquals(10, at.x);
            assertEquals(20, at.y);
            assertEquals(200, at.width);
            // Text class with the URI variation and word capitals from the FIRE code; the earlier
            // numeric setting no longer applies.
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS, box.getInputType());
            // a tap on the player, beside the editor, selects the element that shows it again
            int[] xy = new int[2];
            // The tap is given in screen coordinates, so the view's on-screen position is added to
            // the point (12,102).
            host.view().getLocationOnScreen(xy);
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                app.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 12 + xy[0], 102 + xy[1], 0));
            }
            // The editor moves to x 30, the place of the element in the shown state.
            assertTrue(Host.await(() -> ((AbsoluteLayout.LayoutParams) box.getLayoutParams()).x == 30));
            Host.idle();
            assertEquals(android.view.View.VISIBLE, box.getVisibility());
            // The typed "123" is the text the dismiss handler reads back.
            box.setText("123");
            box.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                    android.view.KeyEvent.KEYCODE_BACK));
            host.expect("out= hello 2 true 5 4 true dismissed 123\"");
            // Hiding removes the editor from the frame.
            assertTrue(Host.await(() -> box.getParent() == null));
        }
    }
}
