package dalvavan.player.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data components, each created by name and called by an application in PlayerApp. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /** Runs main, then shows "out=" + out; returns what the screen shows once it has text. */
    static String run(Uie a, int screen, int out, Uie.Code main, Host host) {
        a.main(main.i(1).store(screen, Uie.INT).done());
        a.state(screen, 1).show(a.el(Uie.LABEL, 0x01, a.code().load(out, Uie.STR).s("out=").cat(2).done())).end();
        host.start(a.build());
        assertTrue(host.screen(), host.shows("text \"out="));
        return host.screen();
    }

    static void assertOut(String screen, String out) {
        assertTrue(screen, screen.contains("text \"out=" + out + "\""));
    }

    @Test
    public void hashPutsGetsCountsRemovesAndWritesTextThatParsesBack() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int h = a.var(Uie.HANDLE);
        int t = a.var(Uie.HANDLE);
        Uie.Code m = a.code().s("").store(out, Uie.STR)
                .create("Hash", "StringHash").store(h, Uie.HANDLE)
                .s("Ann").s("name").load(h, Uie.HANDLE).callc(7, 2, Uie.STR)          // put
                .i(30).s("age").cast(h, "IntegerHash").callc(7, 2, Uie.INT)
                .bool(true).s("ok").cast(h, "BooleanHash").callc(7, 2, Uie.BOOL)
                .cast(h, "Hash").store(h, Uie.HANDLE)
                .load(h, Uie.HANDLE).callc(1, 0, Uie.INT).add(out, Uie.INT)            // size
                .s("age").load(h, Uie.HANDLE).callc(2, 1, Uie.BOOL).add(out, Uie.BOOL) // has
                .s("age").load(h, Uie.HANDLE).callc(4, 1, Uie.INT).add(out, Uie.INT)   // typeOf
                .s("age").load(h, Uie.HANDLE).callc(7, 1, Uie.INT).add(out, Uie.INT)   // getInt
                .s("ok").load(h, Uie.HANDLE).callc(8, 1, Uie.BOOL).add(out, Uie.BOOL)  // getBool
                .s("name").load(h, Uie.HANDLE).callc(5, 1, Uie.STR).add(out, Uie.STR)  // get
                .s("none").load(h, Uie.HANDLE).callc(7, 1, Uie.INT).add(out, Uie.INT)  // missing
                // the text form parses back into an equal hash
                .cast(h, "Data").callc(1, 0, Uie.STR).create("DataParser", "DataParser")
                .callc(0, 1, Uie.HANDLE).store(t, Uie.HANDLE)
                .s("Hash").load(t, Uie.HANDLE).sys(88, 2, Uie.HANDLE).store(t, Uie.HANDLE)
                .s("name").load(t, Uie.HANDLE).callc(5, 1, Uie.STR).add(out, Uie.STR)
                .s("ok").load(t, Uie.HANDLE).callc(8, 1, Uie.BOOL).add(out, Uie.BOOL)
                // remove, then clear
                .s("ok").load(h, Uie.HANDLE).callc(3, 1, Uie.BOOL).add(out, Uie.BOOL)
                .s("ok").load(h, Uie.HANDLE).callc(3, 1, Uie.BOOL).add(out, Uie.BOOL)
                .load(h, Uie.HANDLE).callc(1, 0, Uie.INT).add(out, Uie.INT)
                .load(h, Uie.HANDLE).callc(6, 0, 7)
                .load(h, Uie.HANDLE).callc(1, 0, Uie.INT).add(out, Uie.INT);
        try (Host host = new Host()) {
            assertOut(run(a, screen, out, m, host), " 3 true 1 30 true Ann 0 Ann true true false 2 0");
        }
    }

    @Test
    public void nestedTextResolvesByPathQueryAndClone() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int d = a.var(Uie.HANDLE);
        int l = a.var(Uie.HANDLE);
        Uie.Code m = a.code().s("").store(out, Uie.STR)
                .s("{\"a\":{\"b\":[1,2,{\"c\":\"x\"}]},\"s\":\"q\\\"uote\\u0041\"}")
                .create("DataParser", "DataParser").callc(0, 1, Uie.HANDLE).store(d, Uie.HANDLE)
                .s("a/b/2/c").load(d, Uie.HANDLE).callc(3, 1, Uie.STR).add(out, Uie.STR)   // get
                .s("a/b/1").load(d, Uie.HANDLE).callc(4, 1, Uie.INT).add(out, Uie.INT)     // getInt
                .s("a/b").load(d, Uie.HANDLE).callc(7, 1, Uie.INT).add(out, Uie.INT)       // typeOf
                .s("a/x/y").load(d, Uie.HANDLE).callc(7, 1, Uie.INT).add(out, Uie.INT)     // none
                .s("s").load(d, Uie.HANDLE).callc(3, 1, Uie.STR).add(out, Uie.STR)         // escapes
                // query: every "c", then every item of a/b
                .s("//c").cast(d, "Hash").callc(10, 1, Uie.HANDLE).store(l, Uie.HANDLE)
                .cast(l, "List").store(l, Uie.HANDLE)
                .load(l, Uie.HANDLE).callc(0, 0, Uie.INT).add(out, Uie.INT)
                .i(0).load(l, Uie.HANDLE).callc(3, 1, Uie.STR).add(out, Uie.STR)
                .s("/a/b/*").cast(d, "Hash").callc(10, 1, Uie.HANDLE).store(l, Uie.HANDLE)
                .cast(l, "List").callc(0, 0, Uie.INT).add(out, Uie.INT)
                // a nested hash read as a component
                .s("a").cast(d, "ComponentHash").callc(5, 1, Uie.HANDLE).store(l, Uie.HANDLE)
                .cast(l, "Hash").callc(1, 0, Uie.INT).add(out, Uie.INT)
                // a clone is separate from its original
                .cast(d, "Hash").callc(11, 0, Uie.HANDLE).store(l, Uie.HANDLE)
                .s("new").s("s").cast(l, "StringHash").callc(7, 2, 7)
                .s("s").cast(l, "Hash").callc(5, 1, Uie.STR).add(out, Uie.STR)
                .s("s").cast(d, "Hash").callc(5, 1, Uie.STR).add(out, Uie.STR);
        try (Host host = new Host()) {
            assertOut(run(a, screen, out, m, host), " x 2 5 -1 q\"uoteA 1 x 3 1 new q\"uoteA");
        }
    }

    @Test
    public void listAddsInsertsReplacesRemovesAndClones() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int l = a.var(Uie.HANDLE);
        int c = a.var(Uie.HANDLE);
        Uie.Code m = a.code().s("").store(out, Uie.STR)
                .create("List", "StringList").store(l, Uie.HANDLE)
                .s("a").load(l, Uie.HANDLE).callc(5, 1, 7)                    // add
                .s("z").i(0).load(l, Uie.HANDLE).callc(6, 2, 7)               // insert(0, z)
                .s("b").i(1).load(l, Uie.HANDLE).callc(7, 2, 7)               // replace(1, b)
                .i(5).cast(l, "IntegerList").callc(5, 1, 7)
                .bool(true).cast(l, "BooleanList").callc(5, 1, 7)
                .cast(l, "List").store(l, Uie.HANDLE)
                .load(l, Uie.HANDLE).callc(0, 0, Uie.INT).add(out, Uie.INT)            // size
                .i(0).load(l, Uie.HANDLE).callc(3, 1, Uie.STR).add(out, Uie.STR)       // get
                .i(1).load(l, Uie.HANDLE).callc(3, 1, Uie.STR).add(out, Uie.STR)
                .i(2).load(l, Uie.HANDLE).callc(1, 1, Uie.INT).add(out, Uie.INT)       // typeOf
                .i(2).load(l, Uie.HANDLE).callc(5, 1, Uie.INT).add(out, Uie.INT)       // getInt
                .i(3).load(l, Uie.HANDLE).callc(6, 1, Uie.BOOL).add(out, Uie.BOOL)     // getBool
                .i(9).load(l, Uie.HANDLE).callc(1, 1, Uie.INT).add(out, Uie.INT)       // past the end
                .i(0).load(l, Uie.HANDLE).callc(2, 1, 7)                               // remove(0)
                .cast(l, "Data").callc(1, 0, Uie.STR).add(out, Uie.STR)                // toString
                .load(l, Uie.HANDLE).callc(9, 0, Uie.HANDLE).store(c, Uie.HANDLE)      // clone
                .load(l, Uie.HANDLE).callc(4, 0, 7)                                    // clear
                .load(l, Uie.HANDLE).callc(0, 0, Uie.INT).add(out, Uie.INT)
                .cast(c, "List").callc(0, 0, Uie.INT).add(out, Uie.INT);
        try (Host host = new Host()) {
            assertOut(run(a, screen, out, m, host), " 4 z b 1 5 true -1 [\"b\",5,true] 0 3");
        }
    }
}
