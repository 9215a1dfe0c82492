package dalvavan.player.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher (mvn -q -Pstart test): starts the real PlayerApp under Robolectric, which loads the
 * home application named in assets/uieplayer.properties, and prints what its view draws once the
 * drawing has settled.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        PlayerApp app = Robolectric.buildActivity(PlayerApp.class).setup().get();
        String[] shown = {""};
        // The loop ends after start.seconds (15 by default) at the latest. It ends sooner once
        // something is shown and has stayed unchanged for 2000 ms.
        long settled = System.currentTimeMillis();
        long end = settled + Long.getLong("start.seconds", 15) * 1000;
        while (System.currentTimeMillis() < end
                && (shown[0].isEmpty() || System.currentTimeMillis() - settled < 2000)) {
            Thread.sleep(100);
            Host.idle();
            String now = Host.describe(Host.playerView(app));
            // Any change in the drawing restarts the 2000 ms wait.
            if (!now.equals(shown[0])) {
                shown[0] = now;
                settled = System.currentTimeMillis();
            }
        }
        System.out.println("PlayerApp shows:");
        System.out.println(shown[0]);
    }
}
