package dalvavan.player.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text, bytes and XML components, created by name and called by an application. */
@RunWith(RobolectricTestRunner.class)
public class TextTest {

    /** Calls function fn of the handle in slot h with string arguments and adds the result. */
    static Uie.Code call(Uie.Code c, int h, int fn, int type, int out, Object... args) {
        for (int i = args.length; --i >= 0; ) {
            if (args[i] instanceof String) {
                c.s((String) args[i]);
            } else {
                c.i((Integer) args[i]);
            }
        }
        c.load(h, Uie.HANDLE).callc(fn, args.length, type);
        return type == 7 ? c : c.add(out, type);
    }

    @Test
    public void stringsSearchCompareChangeCaseTrimDecodeAndMatch() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int s = a.var(Uie.HANDLE);
        Uie.Code m = a.code().s("").store(out, Uie.STR)
                .create("uie_Strings", "uie_IStrings").store(s, Uie.HANDLE);
        call(m, s, 0, Uie.INT, out, "abcabc", "b", 2);
        call(m, s, 1, Uie.INT, out, "abcabc", "b", 5);
        call(m, s, 2, Uie.INT, out, "a", "b");
        call(m, s, 3, Uie.STR, out, "aB");
        call(m, s, 4, Uie.STR, out, "aB");
        call(m, s, 5, Uie.STR, out, "aB");
        m.s("]");
        call(m, s, 6, 7, out, "  t  ").s("[").cat(3).add(out, Uie.STR);
        call(m, s, 7, Uie.BOOL, out, "abc", "ab");
        call(m, s, 8, Uie.BOOL, out, "abc", "ac");
        call(m, s, 9, Uie.STR, out, "a%2Fb+c");
        call(m, s, 10, Uie.BOOL, out, "abc123", "[a-z]+\\d+");
        call(m, s, 11, Uie.STR, out, "a1b2", "\\d", "#");
        call(m, s, 12, Uie.STR, out, "a1b2", "\\d", "#");
        call(m, s, 13, Uie.INT, out, "xx12yy", "\\d+", 0);
        call(m, s, 14, Uie.INT, out, "xx12yy", "\\d+", 0);
        call(m, s, 13, Uie.INT, out, "xx12yy", "\\d+", 4);
        try (Host host = new Host()) {
            DataTest.assertOut(DataTest.run(a, screen, out, m, host),
                    " 4 4 -1 AB ab Ab [t] true false a/b c true a#b2 a#b# 2 4 -1");
        }
    }

    @Test
    public void bytesAreWrittenInAnEncodingAndReadBack() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int w = a.var(Uie.HANDLE);
        int b = a.var(Uie.HANDLE);
        Uie.Code m = a.code().s("").store(out, Uie.STR)
                .create("uie_BytesWriter", "uie_IBytesWriter").store(w, Uie.HANDLE);
        call(m, w, 4, Uie.INT, out, 2);                       // ISO-8859-1, was UTF-8 (1)
        call(m, w, 0, 7, out, "\u00e9t\u00e9");               // three bytes in ISO-8859-1
        call(m, w, 1, 7, out, 33);                            // '!'
        m.load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).store(b, Uie.HANDLE);
        call(m, b, 2, Uie.INT, out);                          // count
        call(m, b, 1, Uie.INT, out, 0);                       // at(0): 0xE9
        call(m, w, 4, Uie.INT, out, 1);                       // back to UTF-8
        call(m, w, 0, 7, out, "\u00e9");
        m.load(b, Uie.HANDLE).load(w, Uie.HANDLE).callc(2, 1, 7);   // write(bytes): E9 74 E9 21
        m.load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).store(b, Uie.HANDLE);
        call(m, b, 2, Uie.INT, out);
        call(m, w, 4, Uie.INT, out, 9);                       // unknown: 0, unchanged
        m.load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).store(b, Uie.HANDLE);
        call(m, b, 2, Uie.INT, out);                          // createBytes starts anew
        m.load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).store(b, Uie.HANDLE);
        try (Host host = new Host()) {
            DataTest.assertOut(DataTest.run(a, screen, out, m, host), " 1 4 233 2 6 0 0");
        }
    }
}
