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
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.dalvavan.player.android.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;

/** The components that show on the screen or use the device: menu, image, picture, system. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    @Test
    public void nativeMenuItemsBecomeTheOptionsMenuAndSelectingOneFiresItsEvent() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int m = a.var(Uie.HANDLE);
        Uie.Code main = a.code().s("").store(out, Uie.STR).create("uie_NativeMenu", "uie_INativeMenu")
                .store(m, Uie.HANDLE).i(1).store(hold, Uie.INT);
        TextTest.call(main, m, 5, 7, out, 0, "Open").pop(Uie.INT);          // label
        TextTest.call(main, m, 5, 7, out, 1, "o").pop(Uie.INT);             // shortcut
        TextTest.call(main, m, 3, 7, out, 0, R.drawable.icon3).pop(Uie.INT); // icon
        TextTest.call(main, m, 0, Uie.INT, out);                           // addMenuItem
        TextTest.call(main, m, 5, 7, out, 0, "Close").pop(Uie.INT);
        TextTest.call(main, m, 0, Uie.INT, out);
        TextTest.call(main, m, 4, Uie.STR, out, 0, 1);                     // getString(0, shortcut)
        TextTest.call(main, m, 2, Uie.INT, out, 1, 0);                     // getInteger(1, icon): none
        TextTest.call(main, m, 7, Uie.INT, out, true);                     // enableOptionsMenu
        a.main(main.i(1).store(screen, Uie.INT).done());
        a.state(screen, 1).show(a.el(Uie.LABEL, 0x01, a.code().load(out, Uie.STR).s("out=").cat(2).done()))
                .end();
        int index = a.nextSlot();
        a.state(hold, 1).onComponent(0, a.code().load(m, Uie.HANDLE).done(), new int[] {Uie.INT},
                a.code().load(index, Uie.INT).str(Uie.INT).s("menu").cat(2).add(out, Uie.STR)
                        .clear(screen).i(1).store(screen, Uie.INT).done()).end();
        try (Host host = new Host()) {
            PlayerApp app = host.start(a.build());
            host.expect("out= 0 1 o -1 0\"");
            RoboMenu menu = new RoboMenu(app);
            app.onPrepareOptionsMenu(menu);
            assertEquals(2, menu.size());
            MenuItem open = menu.getItem(0);
            assertEquals("Open", open.getTitle());
            assertEquals('o', open.getAlphabeticShortcut());
            assertEquals(R.drawable.icon3, shadowOf(open.getIcon()).getCreatedFromResId());
            assertEquals("Close", menu.getItem(1).getTitle());
            app.onOptionsItemSelected(menu.getItem(1));
            host.expect("out= 0 1 o -1 0 menu1\"");
        }
    }
}
