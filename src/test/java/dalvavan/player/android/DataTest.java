/*
 * Checks the data components by building small Uie applications whose code calls component methods
 * by index and appends each result to the string variable out. Most tests go through run, which
 * shows the label "out=" plus out once that code has finished and returns the screen text for
 * assertOut to match against the whole expected sequence. The parser test needs answers that
 * arrive later, so it binds handlers in a state held by its own variable, and those handlers
 * append and redraw. Every expected string begins with a space because each append puts a space
 * before its value.
 */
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
        // screen is set to 1 only after the given code has run, so the output state is entered
        // with out already complete.
        a.main(main.i(1).store(screen, Uie.INT).done());
        // The label reads "out=" followed by out. Because out starts as "", the first appended
        // value leaves a space right after the equals sign.
        a.state(screen, 1).show(a.output(out)).end();
        host.start(a.build());
        // The screen text is the failure message, so a mismatch shows exactly what was drawn.
        assertTrue(host.screen(), host.shows("text \"out="));
        return host.screen();
    }

    static void assertOut(String screen, String out) {
        // Including the closing quote makes the match cover the label's whole text, so a result
        // missing at the end, or an extra one, fails.
        assertTrue(screen, screen.contains("text \"out=" + out + "\""));
    }

    @Test
    public void hashPutsGetsCountsRemovesAndWritesTextThatParsesBack() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int h = a.var(Uie.HANDLE);
        int t = a.var(Uie.HANDLE);
        // The typed puts leave name="Ann", age=30 and ok=true. That gives size 3, has(age) true,
        // type 1 and value 30 for age, and 0 for getInt on the absent key "none". The puts go
        // through the IntegerHash and BooleanHash casts, and h is cast back to Hash before the
        // reads, which use the Hash method indexes. The text form is parsed again with the
        // DataParser and sys 88 into a separate hash t, which gives back Ann and true. Removing ok
        // answers true, then false once it is gone, leaving 2 items, and clear leaves 0.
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
            // The expected values appear in the order the calls append them: the reads, then the
            // parsed copy, then remove and clear.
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
        // The clone is written through StringHash: its s becomes "new" while the original's s
        // still reads q"uoteA, so the two values are the last two results.
        try (Host host = new Host()) {
            assertOut(run(a, screen, out, m, host), " x 2 5 -1 q\"uoteA 1 x 3 1 new q\"uoteA");
        }
    }

    @Test
    public void queriesIndexTheRootFindNothingInEmptyDataAndCompareUnquotedValues() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int d = a.var(Uie.HANDLE);
        int l = a.var(Uie.HANDLE);
        // The root list ["a","b"] is queried with .[1] through method 8, where a Hash queries with
        // method 10, and item 0 of the resulting list is "b". //x on a fresh empty Hash and on a
        // fresh empty List both give lists of size 0. The filter [t=y] picks n=1 and not the item
        // whose t is yy, so the value must match in full; [t=yy] then picks n=2.
        Uie.Code m = a.code().s("").store(out, Uie.STR)
                .s("[\"a\",\"b\"]").create("DataParser", "DataParser").callc(0, 1, Uie.HANDLE)
                .store(d, Uie.HANDLE)
                .s(".[1]").cast(d, "List").callc(8, 1, Uie.HANDLE).store(l, Uie.HANDLE)
                .i(0).cast(l, "List").callc(3, 1, Uie.STR).add(out, Uie.STR)
                .s("//x").create("Hash", "Hash").callc(10, 1, Uie.HANDLE).store(l, Uie.HANDLE)
                .cast(l, "List").callc(0, 0, Uie.INT).add(out, Uie.INT)
                .s("//x").create("List", "List").callc(8, 1, Uie.HANDLE).store(l, Uie.HANDLE)
                .cast(l, "List").callc(0, 0, Uie.INT).add(out, Uie.INT)
                .s("{\"l\":[{\"t\":\"y\",\"n\":1},{\"t\":\"yy\",\"n\":2}]}")
                .create("DataParser", "DataParser").callc(0, 1, Uie.HANDLE).store(d, Uie.HANDLE)
                .s("/l/*[t=y]/n").cast(d, "Hash").callc(10, 1, Uie.HANDLE).store(l, Uie.HANDLE)
                .i(0).cast(l, "List").callc(5, 1, Uie.INT).add(out, Uie.INT)
                .s("/l/*[t=yy]/n").cast(d, "Hash").callc(10, 1, Uie.HANDLE).store(l, Uie.HANDLE)
                .i(0).cast(l, "List").callc(5, 1, Uie.INT).add(out, Uie.INT)
                // a '/' in a quoted value, the last of the matched nodes, an index under each match
                .s("{\"l\":[{\"t\":\"a/b\",\"n\":3},{\"t\":\"c\",\"n\":4}],\"m\":[[1,2],[3,4]]}")
                .create("DataParser", "DataParser").callc(0, 1, Uie.HANDLE).store(d, Uie.HANDLE)
                .s("/l/*[t='a/b']/n").cast(d, "Hash").callc(10, 1, Uie.HANDLE).store(l, Uie.HANDLE)
                .i(0).cast(l, "List").callc(5, 1, Uie.INT).add(out, Uie.INT)
                .s("/l/*[1]").cast(d, "Hash").callc(10, 1, Uie.HANDLE).store(l, Uie.HANDLE)
                .cast(l, "List").callc(0, 0, Uie.INT).add(out, Uie.INT)
                .s("/m/*/.[0]").cast(d, "Hash").callc(10, 1, Uie.HANDLE).store(l, Uie.HANDLE)
                .cast(l, "List").callc(0, 0, Uie.INT).add(out, Uie.INT);
        try (Host host = new Host()) {
            assertOut(run(a, screen, out, m, host), " b 0 0 1 2 3 1 2");
        }
    }

    @Test
    public void listAddsInsertsReplacesRemovesAndClones() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int l = a.var(Uie.HANDLE);
        int c = a.var(Uie.HANDLE);
        // Replacing index 0 of an empty StringList adds nothing, so its size stays 0, and a fresh
        // list is then made. That list goes [a] → [z,a] with insert(0) → [z,b] with replace(1) →
        // [z,b,5] → [z,b,5,true]. This gives size 4, type 1 and value 5 at index 2, true at index
        // 3, and type -1 at index 9. After remove(0) the text is ["b",5,true]. The clone taken at
        // that point keeps its 3 items when the list itself is cleared to 0.
        Uie.Code m = a.code().s("").store(out, Uie.STR)
                .create("List", "StringList").store(l, Uie.HANDLE)                // replace on no item
                .s("x").i(0).load(l, Uie.HANDLE).callc(7, 2, 7)
                .cast(l, "List").callc(0, 0, Uie.INT).add(out, Uie.INT)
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
            assertOut(run(a, screen, out, m, host), " 0 4 z b 1 5 true -1 [\"b\",5,true] 0 3");
        }
    }

    @Test
    public void parserReadsBytesAndUrlsAndReportsFailures() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int p = a.var(Uie.HANDLE);
        int w = a.var(Uie.HANDLE);
        int t = a.var(Uie.HANDLE);
        // The bytes written to w are passed to the parser's byte method (1) and give a hash whose
        // k is "from bytes". Passing the parser itself where bytes are expected leads to the true
        // appended next. hold is set to 1 before data.json is requested, so the state holding the
        // handlers is entered first. screen is set last.
        a.main(a.code().s("").store(out, Uie.STR)
                .create("uie_BytesWriter", "uie_IBytesWriter").store(w, Uie.HANDLE)
                .s("{\"k\":\"from bytes\"}").load(w, Uie.HANDLE).callc(0, 1, 7)
                .create("DataParser", "DataParser").store(p, Uie.HANDLE)
                .load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).load(p, Uie.HANDLE).callc(1, 1, Uie.HANDLE)
                .store(t, Uie.HANDLE).s("k").cast(t, "Hash").callc(5, 1, Uie.STR).add(out, Uie.STR)
                // a parser is no bytes
                .load(p, Uie.HANDLE).load(p, Uie.HANDLE).callc(1, 1, Uie.HANDLE).op(0x26).add(out, Uie.BOOL)
                .i(1).store(hold, Uie.INT).s("data.json").load(p, Uie.HANDLE).callc(2, 1, 7)
                .i(1).store(screen, Uie.INT).done());
        // The handler arguments occupy the slots from nextSlot on, in the order of the types given
        // to onComponent. url gets the address that was requested ("data.json"), and ref gets the
        // parsed hash.
        int url = a.nextSlot();
        int ref = url + 1;
        // cat(2) joins the top of the stack before the value under it, so "out=" comes first and
        // out follows.
        a.state(screen, 1).show(a.el(Uie.LABEL, 0x01,
                a.code().load(out, Uie.STR).s("out=").cat(2).done())).end();
        // the handlers stay bound in a state of their own while the label is shown again
        Uie.State state = a.state(hold, 1);
        // Event 0 reports a loaded document. It appends k and the address, then asks for
        // missing.json, whose failure arrives at event 1.
        state.onComponent(0, a.code().load(p, Uie.HANDLE).done(), new int[] {Uie.STR, Uie.HANDLE},
                a.code().s("k").cast(ref, "Hash").callc(5, 1, Uie.STR).add(out, Uie.STR)
                        .load(url, Uie.STR).add(out, Uie.STR)
                        .s("missing.json").load(p, Uie.HANDLE).callc(2, 1, 7)
                        .redraw(screen).done());
        // failUrl is taken after the first handler is bound. Its handler reads the address at
        // failUrl and the result code at failUrl + 1, which is -1 for the missing file.
        int failUrl = a.nextSlot();
        state.onComponent(1, a.code().load(p, Uie.HANDLE).done(), new int[] {Uie.STR, Uie.INT},
                a.code().load(failUrl, Uie.STR).add(out, Uie.STR).load(failUrl + 1, Uie.INT)
                        .add(out, Uie.INT).redraw(screen).done()).end();
        try (Host host = new Host()) {
            // Only /data.json is in files; missing.json has no entry, so its request fails.
            host.files.put("/data.json", "{\"k\":\"from url\"}".getBytes("UTF-8"));
            host.start(a.build());
            // The sequence runs: the value from bytes, true for the parser passed as bytes, the
            // url document's value and address, then the failed address and its code.
            assertTrue(host.screen(),
                    host.shows("out= from bytes true from url data.json missing.json -1\""));
        }
    }

    @Test
    public void hashtableStoresStringsIntsAndReferencesAndIteratesKeys() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int h = a.var(Uie.HANDLE);
        // k holds the key enumeration returned by method 11. Calls 12 and 13 on it give true, then
        // q, then false for a hash holding only q.
        int k = a.var(Uie.INT);
        // putString answers 1 for key s and 0 for the empty key. The string "12" under n reads as
        // int 12, while s, holding v, gives the default -1, and the missing key x gives the
        // default def. After remove, contains(i) is false. n has type 1, and the version check
        // appends true. A reference to h itself is stored under r.
        Uie.Code m = a.code().s("").store(out, Uie.STR)
                .create("uie_Hashtable", "uie_IHashtable").store(h, Uie.HANDLE)
                .s("v").s("s").load(h, Uie.HANDLE).callc(0, 2, Uie.INT).add(out, Uie.INT)   // putString
                .s("v").s("").load(h, Uie.HANDLE).callc(0, 2, Uie.INT).add(out, Uie.INT)    // empty key
                .s("12").s("n").load(h, Uie.HANDLE).callc(0, 2, Uie.INT).pop(Uie.INT)
                .i(7).s("i").load(h, Uie.HANDLE).callc(1, 2, Uie.INT).pop(Uie.INT)          // putInt
                .s("def").s("s").load(h, Uie.HANDLE).callc(3, 2, Uie.STR).add(out, Uie.STR)
                .s("def").s("x").load(h, Uie.HANDLE).callc(3, 2, Uie.STR).add(out, Uie.STR)
                .i(-1).s("n").load(h, Uie.HANDLE).callc(4, 2, Uie.INT).add(out, Uie.INT)    // "12"
                .i(-1).s("s").load(h, Uie.HANDLE).callc(4, 2, Uie.INT).add(out, Uie.INT)    // not a number
                .s("i").load(h, Uie.HANDLE).callc(7, 1, 7)                                 // remove
                .s("i").load(h, Uie.HANDLE).callc(10, 1, Uie.BOOL).add(out, Uie.BOOL)       // contains
                .load(h, Uie.HANDLE).s("r").load(h, Uie.HANDLE).callc(2, 2, Uie.INT).pop(Uie.INT) // putRef
                .s("n").load(h, Uie.HANDLE).callc(9, 1, Uie.INT).add(out, Uie.INT)          // getType
                .i(0).cast(h, "uie_IVersion").callc(0, 0, Uie.STR).sys(2, 1, Uie.INT).op(0x22)
                .add(out, Uie.BOOL)                                                        // has a version
                // a query string, then the keys one by one
                .load(h, Uie.HANDLE).callc(8, 0, 7)                                        // clear
                .s("q=a%26b").load(h, Uie.HANDLE).callc(6, 1, Uie.INT).add(out, Uie.INT)
                .s("").s("q").load(h, Uie.HANDLE).callc(3, 2, Uie.STR).add(out, Uie.STR)
                .load(h, Uie.HANDLE).callc(15, 0, Uie.STR).add(out, Uie.STR)
                .load(h, Uie.HANDLE).callc(11, 0, Uie.INT).store(k, Uie.INT)
                .load(k, Uie.INT).load(h, Uie.HANDLE).callc(12, 1, Uie.BOOL).add(out, Uie.BOOL)
                .load(k, Uie.INT).load(h, Uie.HANDLE).callc(13, 1, Uie.STR).add(out, Uie.STR)
                .load(k, Uie.INT).load(h, Uie.HANDLE).callc(12, 1, Uie.BOOL).add(out, Uie.BOOL)
                // a value with a '%' before a separator reads back from its query string
                .load(h, Uie.HANDLE).callc(8, 0, 7)
                .s("5%&x").s("p").load(h, Uie.HANDLE).callc(0, 2, Uie.INT).pop(Uie.INT)
                .load(h, Uie.HANDLE).callc(15, 0, Uie.STR).load(h, Uie.HANDLE).callc(8, 0, 7)
                .load(h, Uie.HANDLE).callc(6, 1, Uie.INT).add(out, Uie.INT)
                .s("").s("p").load(h, Uie.HANDLE).callc(3, 2, Uie.STR).add(out, Uie.STR);
        // After clear, parsing q=a%26b finds 1 key, q decodes to a&b, and writing the query again
        // gives q=a%26b. For p="5%&x", the query text stays on the stack across clear and becomes
        // the parse argument. The parse again finds 1 key and returns 5%&x unchanged.
        try (Host host = new Host()) {
            assertOut(run(a, screen, out, m, host),
                    " 1 0 v def 12 -1 false 1 true 1 a&b q=a%26b true q false 1 5%&x");
        }
    }

    @Test
    public void propertiesAnswerFromTheSettingsAndTheSystem() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int p = a.var(Uie.HANDLE);
        // Each get pushes a default "-", a name and a scope. uieplayer.home in the app scope gives
        // the home address, file.separator gives / for both system and any, and the unknown name
        // falls back to "-".
        Uie.Code m = a.code().s("").store(out, Uie.STR)
                .create("com_dalvavan_Properties", "com_dalvavan_Properties").store(p, Uie.HANDLE)
                .s("-").s("uieplayer.home").s("app").load(p, Uie.HANDLE).callc(0, 3, Uie.STR).add(out, Uie.STR)
                .s("-").s("file.separator").s("system").load(p, Uie.HANDLE).callc(0, 3, Uie.STR).add(out, Uie.STR)
                .s("-").s("file.separator").s("any").load(p, Uie.HANDLE).callc(0, 3, Uie.STR).add(out, Uie.STR)
                .s("-").s("nothing").s("any").load(p, Uie.HANDLE).callc(0, 3, Uie.STR).add(out, Uie.STR);
        try (Host host = new Host()) {
            assertOut(run(a, screen, out, m, host), " http://localhost:8080/index.uie / / -");
        }
    }
}
