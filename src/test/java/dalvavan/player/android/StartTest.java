/*
 * Starts a home application built with Uie whose main builds the text "n=" plus a number, and
 * whose first state draws a filled, outlined box holding a label. The test then reads the host's
 * description of the screen.
 */
package dalvavan.player.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The home application is fetched, its entry code runs and its first view state is drawn. */
    @Test
    public void startsHomeApplicationAndDrawsItsFirstState() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int msg = a.var(Uie.STR);
        a.main(a.code().i(7).i(6).op(0x12).str(Uie.INT).s("n=").cat(2).store(msg, Uie.STR)
                .i(1).store(screen, Uie.INT).done());
        a.state(screen, 1).show(
                a.el(Uie.BOX, 0x3F, a.code().i(10).i(10).i(200).i(40).i(0xFF000000).i(0xFFFFFF00).done(),
                        a.el(Uie.LABEL, 0x07, a.code().load(msg, Uie.STR).i(4).i(4).done()))).end();
        try (Host host = new Host()) {
            host.start(a.build());
            assertTrue(host.screen(), host.shows("n=42"));
            String shown = host.screen();
            // The box at (10,10) with size 200 by 40 fills to 210,50, and its outline is drawn one
            // pixel inside, to 209,49.
            assertTrue(shown, shown.contains("rect 10,10,210,50 FILL ffffff00"));
            assertTrue(shown, shown.contains("rect 10,10,209,49 STROKE ff000000"));
        }
    }
}
