/*
 * Robolectric tests that build small applications with Uie, each creating a library component by
 * name and calling its functions by number, then run them on a Host and compare the output label
 * with an expected string. The call helper pushes arguments, calls a handle function and appends
 * the result to the string variable out, so each expected string lists results in call order, each
 * led by a space. The recordset and XML tests also bind component event handlers whose argument
 * slots come from nextSlot. recordset, block and writeInt build binary recordset files in memory
 * for the host to serve.
 */
package dalvavan.player.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text, bytes and XML components, created by name and called by an application. */
@RunWith(RobolectricTestRunner.class)
public class TextTest {

    /** Calls function fn of the handle in slot h and adds its result, unless type is 7. */
    static Uie.Code call(Uie.Code c, int h, int fn, int type, int out, Object... args) {
        // Arguments are pushed last first, so args[0] ends up on top, just below the handle loaded
        // next; an argument that is neither a String nor a Boolean must be an Integer or the cast
        // throws ClassCastException.
        for (int i = args.length; --i >= 0; ) {
            if (args[i] instanceof String) {
                c.s((String) args[i]);
            } else if (args[i] instanceof Boolean) {
                c.bool((Boolean) args[i]);
            } else {
                c.i((Integer) args[i]);
            }
        }
        c.load(h, Uie.HANDLE).callc(fn, args.length, type);
        // Type 7 leaves out unchanged and returns the builder as it is; any other type has add
        // append a space and the result, so out grows like " 4", then " 4 4".
        return type == 7 ? c : c.add(out, type);
    }

    @Test
    public void stringsSearchCompareChangeCaseTrimDecodeAndMatch() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int s = a.var(Uie.HANDLE);
        // out starts empty, so the expected string opens with the space that add puts before the
        // first result.
        Uie.Code m = a.code().s("").store(out, Uie.STR)
                .create("uie_Strings", "uie_IStrings").store(s, Uie.HANDLE);
        // Traced through the expected output: 4 for "b" searched from 2, 4 again searching back
        // from 5, and -1 comparing "a" with "b".
        call(m, s, 0, Uie.INT, out, "abcabc", "b", 2);
        call(m, s, 1, Uie.INT, out, "abcabc", "b", 5);
        call(m, s, 2, Uie.INT, out, "a", "b");
        // The three case functions turn "aB" into "AB", "ab" and "Ab".
        call(m, s, 3, Uie.STR, out, "aB");
        call(m, s, 4, Uie.STR, out, "aB");
        call(m, s, 5, Uie.STR, out, "aB");
        // Pushed below the trim result so the brackets in the output show where the spaces were
        // cut.
        m.s("]");
        // Type 7 makes call skip add and leave the result on the stack; cat(3) then joins "[", the
        // result and the "]" from above, top first, and adds "[t]" as one value.
        call(m, s, 6, 7, out, "  t  ").s("[").cat(3).add(out, Uie.STR);
        call(m, s, 7, Uie.BOOL, out, "abc", "ab");
        call(m, s, 8, Uie.BOOL, out, "abc", "ac");
        // Percent escapes and the plus sign are both decoded, giving "a/b c".
        call(m, s, 9, Uie.STR, out, "a%2Fb+c");
        call(m, s, 10, Uie.BOOL, out, "abc123", "[a-z]+\\d+");
        // Functions 11 and 12 differ in how many matches they replace: the first only gives
        // "a#b2", all of them give "a#b#".
        call(m, s, 11, Uie.STR, out, "a1b2", "\\d", "#");
        call(m, s, 12, Uie.STR, out, "a1b2", "\\d", "#");
        // For the digits in "xx12yy" searched from 0, function 13 gives 2 and function 14 gives 4;
        // searching again from 4 finds nothing and gives -1.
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
        // Each encoding change returns the previous encoding, so this adds 1.
        call(m, w, 4, Uie.INT, out, 2);                       // ISO-8859-1, was UTF-8 (1)
        call(m, w, 0, 7, out, "\u00e9t\u00e9");               // three bytes in ISO-8859-1
        call(m, w, 1, 7, out, 33);                            // '!'
        // Function 3 returns the bytes written so far as a new handle, which the count and at
        // calls read.
        m.load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).store(b, Uie.HANDLE);
        call(m, b, 2, Uie.INT, out);                          // count
        // The byte comes back unsigned, so 0xE9 shows as 233.
        call(m, b, 1, Uie.INT, out, 0);                       // at(0): 0xE9
        call(m, w, 4, Uie.INT, out, 1);                       // back to UTF-8
        call(m, w, 0, 7, out, "\u00e9");
        // The handle b sits below w as the single argument; the count of 6 that follows is the two
        // UTF-8 bytes of "é" plus these four, so the bytes written before the createBytes call
        // above were not kept.
        m.load(b, Uie.HANDLE).load(w, Uie.HANDLE).callc(2, 1, 7);   // write(bytes): E9 74 E9 21
        m.load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).store(b, Uie.HANDLE);
        call(m, b, 2, Uie.INT, out);
        call(m, w, 4, Uie.INT, out, 9);                       // unknown: 0, unchanged
        m.load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).store(b, Uie.HANDLE);
        call(m, b, 2, Uie.INT, out);                          // createBytes starts anew
        m.load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).store(b, Uie.HANDLE);
        try (Host host = new Host()) {
            // In order: previous encoding 1, count 4, byte 233, previous encoding 2, count 6, 0
            // for the unknown code, count 0.
            DataTest.assertOut(DataTest.run(a, screen, out, m, host), " 1 4 233 2 6 0 0");
        }
    }

    /** A recordset file with the given id and two rows of four columns, in one block or two. */
    static byte[] recordset(String id, String first, boolean twoBlocks) {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] row0 = {5, 4, 7, 8 + (byte) 0, 0, 0, 0, 0};
        java.io.ByteArrayOutputStream r0 = new java.io.ByteArrayOutputStream();
        // row: flags (1-byte count, 1-byte offsets), 4 columns, 5 offsets, then the columns
        r0.write(5);
        r0.write(4);
        // Column offsets count from the row start; the flags, the column count and five one-byte
        // offsets take 7 bytes, so the first column begins at 7.
        int p = 7;
        // The first column is a type byte (0xA0 ORed with the length) plus its characters, the
        // other three one byte each, so for "ab" the offsets are 7, 10, 11, 12 and 13.
        int[] lengths0 = {1 + first.length(), 1, 1, 1};
        for (int len : lengths0) {
            r0.write(p);
            p += len;
        }
        r0.write(p);
        r0.write(0xA0 | first.length());
        // length counts chars, so first must be one byte per character in the platform charset, as
        // "ab" and "cd" are.
        r0.write(first.getBytes(), 0, first.length());
        r0.write(0xC5);                                   // tiny int 5
        r0.write(0x83);                                   // true
        r0.write(0x80);                                   // null
        byte[] row1 = {5, 4, 7, 11, 14, 15, 16, (byte) 0xA3, 'x', 'y', 'z', (byte) 0x8E, 0x01, 0x2C,
                (byte) 0x82, (byte) 0xA0};                // "xyz", 300, false, ""
        // The header is four leading bytes, two ints and the id with its length byte, 13 +
        // id.length bytes, so the first block starts right after it: at 16 for "rs1".
        int block = 12 + 1 + id.length();
        // A one-block header is the next pointer, two flag bytes and three two-byte offsets, 12
        // bytes, so for "rs1" row 0 starts at 28.
        int rows = block + 12;
        b.write(0xA7);
        b.write(0);
        b.write(1);
        b.write(0);
        writeInt(b, 2);
        writeInt(b, block);
        b.write(0xA0 | id.length());
        b.write(id.getBytes(), 0, id.length());
        if (twoBlocks) {                                  // a block of each row, 10 header bytes
            // The second block follows the first block's 10 header bytes and row 0; for id
            // "second" and "cd" it starts at 19 + 10 + 13 = 42.
            int second = block + 10 + r0.size();
            block(b, second, block + 10, r0.toByteArray());
            block(b, 0, second + 10, row1);
            // Returns early so the single-block layout below is not written as well.
            return b.toByteArray();
        }
        writeInt(b, 0);                                   // no next block
        b.write(6);                                       // 1-byte row count, 2-byte offsets
        b.write(2);
        // Absolute offsets of row 0, row 1 and the end; for "rs1" and "ab" they are 28, 41 and 57,
        // as row 0 is 13 bytes and row 1 is 16.
        int[] offsets = {rows, rows + r0.size(), rows + r0.size() + row1.length};
        for (int o : offsets) {
            // ByteArrayOutputStream.write keeps only the low eight bits, so the big-endian halves
            // need no mask.
            b.write(o >> 8);
            b.write(o);
        }
        b.write(r0.toByteArray(), 0, r0.size());
        b.write(row1, 0, row1.length);
        return b.toByteArray();
    }

    /** A block of one row at offset at, followed by the block at next (0: none). */
    static void block(java.io.ByteArrayOutputStream b, int next, int at, byte[] row) {
        // Like the single-block header but with one row, so only two offsets and 10 header bytes.
        writeInt(b, next);
        b.write(6);
        b.write(1);
        for (int o : new int[] {at, at + row.length}) {
            b.write(o >> 8);
            b.write(o);
        }
        b.write(row, 0, row.length);
    }

    /**
     * Writes v big-endian in four bytes, each write keeping the low eight bits of its shifted
     * value.
     */
    static void writeInt(java.io.ByteArrayOutputStream b, int v) {
        b.write(v >>> 24);
        b.write(v >> 16);
        b.write(v >> 8);
        b.write(v);
    }

    @Test
    public void recordsetsAreRetrievedWalkedAndRetrievedAgain() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int step = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int r = a.var(Uie.HANDLE);
        // Setting screen, hold and step to 1 enters their states: the output label, the event
        // handlers and the first retrieve.
        a.main(a.code().s("").store(out, Uie.STR).create("uie_Recordset", "uie_IRecordset")
                .store(r, Uie.HANDLE).i(1).store(screen, Uie.INT).i(1).store(hold, Uie.INT)
                .i(1).store(step, Uie.INT).done());
        Uie.Code ok = a.code();
        // Success handler; for the first file it adds true, rs1, 2 rows, 4 columns, then ab, 5,
        // true, true and the types 2 and 4.
        call(ok, r, 2, Uie.BOOL, out, 0);                 // moveTo(0)
        call(ok, r, 12, Uie.STR, out);                    // getId
        call(ok, r, 0, Uie.INT, out);                     // rowcount
        call(ok, r, 1, Uie.INT, out);                     // colcount
        call(ok, r, 3, Uie.STR, out, 0);                  // getValue
        call(ok, r, 9, Uie.INT, out, 1);                  // getIntegerValue
        call(ok, r, 10, Uie.BOOL, out, 2);                // getBooleanValue
        call(ok, r, 4, Uie.BOOL, out, 3);                 // isNull
        call(ok, r, 11, Uie.INT, out, 0);                 // typeOf
        call(ok, r, 11, Uie.INT, out, 2);
        // After moveNext the current row is 1 and that row reads xyz, 300 and false.
        call(ok, r, 8, Uie.BOOL, out);                    // moveNext
        call(ok, r, 5, Uie.INT, out);                     // getCurrentRow
        call(ok, r, 3, Uie.STR, out, 0);
        call(ok, r, 9, Uie.INT, out, 1);
        call(ok, r, 10, Uie.BOOL, out, 2);
        call(ok, r, 8, Uie.BOOL, out);                    // past the end
        call(ok, r, 2, Uie.BOOL, out, 0);                 // back to the first row
        call(ok, r, 3, Uie.STR, out, 0);
        // Marks the end of one file with "|", moves step on so the next step's state retrieves the
        // next file, and redraws the label.
        ok.s("|").add(out, Uie.STR).i(1).load(step, Uie.INT).op(0x10).store(step, Uie.INT)
                .redraw(screen).done();
        // Taken before the handlers below declare their arguments: event 0's string takes slot
        // url, event 1's string and int take url + 1 and url + 2.
        int url = a.nextSlot();
        a.state(screen, 1).show(a.output(out))
                .end();
        // On failure the handler adds the file name, the int argument and the row count, giving
        // "none.bin 0 0" for the missing file.
        a.state(hold, 1).onComponent(0, a.code().load(r, Uie.HANDLE).done(), new int[] {Uie.STR}, ok)
                .onComponent(1, a.code().load(r, Uie.HANDLE).done(), new int[] {Uie.STR, Uie.INT},
                        call(a.code().load(url + 1, Uie.STR).add(out, Uie.STR).load(url + 2, Uie.INT)
                                .add(out, Uie.INT), r, 0, Uie.INT, out).redraw(screen).done()).end();
        String[] files = {"rs.bin", "rs2.bin", "none.bin"};
        // Step i + 1 retrieves files[i] with function 6 on entry, so the files are read in order
        // as step advances.
        for (int i = 0; i < 3; i++) {
            Uie.Code retrieve = a.code();
            call(retrieve, r, 6, 7, out, files[i]);
            a.state(step, i + 1).onEnter(0, retrieve.done()).end();
        }
        try (Host host = new Host()) {
            host.files.put("/rs.bin", recordset("rs1", "ab", false));
            // The two-block layout gives the same results as the one-block file apart from the id
            // and first value.
            host.files.put("/rs2.bin", recordset("second", "cd", true));
            host.start(a.build());
            host.expect("out= true rs1 2 4 ab 5 true true 2 4 true 1 xyz 300 false false true ab | true"
                    + " second 2 4 cd 5 true true 2 4 true 1 xyz 300 false false true cd | none.bin 0 0\"");
        }
    }

    /** Binds a parser's success handler ok, and a failure handler that adds the url and reason. */
    static void parserEvents(Uie a, int hold, int p, Uie.Code ok, int out, int screen) {
        // Success gets a string and the data handle in args and args + 1, failure a string and an
        // int in args + 2 and args + 3; callers take nextSlot before calling this and declare no
        // slot in between, so their args matches this one.
        int args = a.nextSlot();
        a.state(hold, 1).onComponent(0, a.code().load(p, Uie.HANDLE).done(), new int[] {Uie.STR, Uie.HANDLE}, ok)
                .onComponent(1, a.code().load(p, Uie.HANDLE).done(), new int[] {Uie.STR, Uie.INT},
                        a.code().load(args + 2, Uie.STR).add(out, Uie.STR).load(args + 3, Uie.INT)
                                .add(out, Uie.INT).redraw(screen).done()).end();
    }

    static final String XML = "<?xml version=\"1.0\"?><list n=\"2\"><item id=\"1\">one</item>"
            + "<item id=\"2\">two &amp; more</item><flag>true</flag><p>a <b>b</b> c</p>"
            + "<m><e/><t>x</t>tail</m></list>";

    /**
     * Opens doc.xml with a parser and queries what it read, then opens a missing file; mixed is
     * what getValue gives for the mixed content of p and m.
     */
    static void xmlJob(String parser, String iface, String dataIface, String setIface,
            String url, int failure, String mixed) throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int p = a.var(Uie.HANDLE);
        int d = a.var(Uie.HANDLE);
        int n = a.var(Uie.HANDLE);
        // Function 0 opens the document and returns nothing; the outcome arrives later as event 0
        // or 1 of the parser.
        a.main(a.code().s("").store(out, Uie.STR).create(parser, iface).store(p, Uie.HANDLE)
                .i(1).store(hold, Uie.INT)
                .s(url + "doc.xml").load(p, Uie.HANDLE).callc(0, 1, 7)
                .i(1).store(screen, Uie.INT).done());
        // Equals args in parserEvents because no slot is declared before that call, so args + 1 is
        // the success event's data handle.
        int args = a.nextSlot();
        Uie.Code ok = a.code().cast(args + 1, dataIface).store(d, Uie.HANDLE);
        // Results: "one" for the first item, "two & more" for item[2] with the entity decoded, 2,
        // true, the name flag, and false as list/nothing does not exist.
        call(ok, d, 1, Uie.STR, out, "list/item");                 // getValue
        call(ok, d, 1, Uie.STR, out, "/list/item[2]");
        call(ok, d, 2, Uie.INT, out, "list/@n");                   // getIntValue
        call(ok, d, 3, Uie.BOOL, out, "list/flag");                // getBoolValue
        call(ok, d, 4, Uie.STR, out, "list/flag");                 // getName
        call(ok, d, 5, Uie.BOOL, out, "list/nothing");             // exists
        call(ok, d, 1, Uie.STR, out, "list/p");                    // mixed content
        call(ok, d, 1, Uie.STR, out, "list/m");
        ok.s("list/*").load(d, Uie.HANDLE).callc(6, 1, Uie.HANDLE).store(n, Uie.HANDLE);
        call(ok.cast(n, setIface).store(n, Uie.HANDLE), n, 8, Uie.INT, out);  // elements only
        ok.s("list/item").load(d, Uie.HANDLE).callc(6, 1, Uie.HANDLE).store(n, Uie.HANDLE)
                .cast(n, setIface).store(n, Uie.HANDLE);           // select
        // Two items: next moves to the first, whose @id is 1, then to the second, whose text is
        // "two & more", then gives false past the end; after reset getCurrent gives -1.
        call(ok, n, 8, Uie.INT, out);                              // getCount
        call(ok, n, 6, Uie.BOOL, out);                             // next
        call(ok, n, 0, Uie.STR, out, "@id");                       // getValue of the current node
        call(ok, n, 6, Uie.BOOL, out);
        call(ok, n, 0, Uie.STR, out, ".");
        call(ok, n, 6, Uie.BOOL, out);                             // past the end
        call(ok, n, 7, 7, out);                                    // reset
        call(ok, n, 9, Uie.INT, out);                              // getCurrent
        // Opening the missing file runs the failure handler, which adds url + none.xml and the
        // reason.
        ok.s(url + "none.xml").load(p, Uie.HANDLE).callc(0, 1, 7).redraw(screen)
                .done();
        a.state(screen, 1).show(a.output(out))
                .end();
        parserEvents(a, hold, p, ok, out, screen);
        try (Host host = new Host()) {
            host.files.put("/doc.xml", XML.getBytes("UTF-8"));
            host.start(a.build());
            host.expect("out= one two & more 2 true flag false " + mixed + " 5 2 true 1 true two & more false -1 "
                    + url + "none.xml " + failure + "\"");
        }
    }

    @Test
    public void xmlParserFetchesQueriesAndIteratesNodeSets() throws Exception {
        // XMLParser, given an http URL on localhost, keeps the markup of mixed content.
        xmlJob("XMLParser", "XMLParser", "XMLData", "XMLNodeSet", "http://localhost:8080/", 0,
                "a <b>b</b> c <e/><t>x</t>tail");
    }

    @Test
    public void uieXmlParserFetchesQueriesAndIteratesNodeSets() throws Exception {
        // uie_XmlParser gets a bare file name and gives only the text of mixed content, without
        // markup.
        xmlJob("uie_XmlParser", "uie_IXmlParser", "uie_IXmlData", "uie_IXmlNodeSet", "", 0, "a b c xtail");
    }

    /**
     * The parser opens first; once it has read it, each read {fn, type, args...} of the data adds
     * its result, and the parser opens second.
     */
    static byte[] parseTwo(String parser, String first, String second, Object[]... reads) {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int hold = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int p = a.var(Uie.HANDLE);
        int d = a.var(Uie.HANDLE);
        a.main(a.code().s("").store(out, Uie.STR).create(parser, "uie_IXmlParser")
                .store(p, Uie.HANDLE).i(1).store(hold, Uie.INT).s(first).load(p, Uie.HANDLE).callc(0, 1, 7)
                .i(1).store(screen, Uie.INT).done());
        int args = a.nextSlot();
        Uie.Code ok = a.code().cast(args + 1, "uie_IXmlData").store(d, Uie.HANDLE);
        for (Object[] read : reads) {
            // read[0] is the function number, read[1] the result type, and the rest become the
            // call arguments.
            call(ok, d, (Integer) read[0], (Integer) read[1], out,
                    java.util.Arrays.copyOfRange(read, 2, read.length));
        }
        // second is opened only after the reads, so its failure adds its name and reason last.
        ok.s(second).load(p, Uie.HANDLE).callc(0, 1, 7).redraw(screen).done();
        a.state(screen, 1).show(a.output(out))
                .end();
        parserEvents(a, hold, p, ok, out, screen);
        return a.build();
    }

    @Test
    public void uieXmlParserReadsLatin1AndFailsOnALtThatOpensNothing() throws Exception {
        byte[] app = parseTwo("uie_XmlParser", "latin.xml", "bad.xml", new Object[] {1, Uie.STR, "a"});
        try (Host host = new Host()) {
            // é is the single byte 0xE9 here, not valid UTF-8 on its own, yet getValue gives
            // "café".
            host.files.put("/latin.xml", "<a>caf\u00e9</a>".getBytes("ISO-8859-1"));
            // "<!" followed by one dash opens no comment, and opening fails with reason 1.
            host.files.put("/bad.xml", "<a>x<!-y</a>".getBytes("UTF-8"));
            host.start(app);
            host.expect("out= caf\u00e9 bad.xml 1\"");
        }
    }

    @Test
    public void preparsedXmlIsReadByTheRegisteredParser2() throws Exception {
        // Expected: "doc.bin" from getId, "one" for the first item and 2 for n.
        byte[] app = parseTwo("uie_XmlParser2", "doc.bin", "bad.bin", new Object[] {0, Uie.STR},  // getId
                new Object[] {1, Uie.STR, "list/item"}, new Object[] {2, Uie.INT, "list/@n"});
        // header: signature, 1-byte depths and value lengths, 4 nodes, nodes follow, id, depth 2
        byte[] doc = {(byte) 0xA6, 0, 1, 5, 0, 4, 0, 0, 1, 'x', 2,
            0, 4, 'l', 'i', 's', 't', 0,                           // <list>
            1, 1, 'n', 1, '2',                                     // n="2"
            1, 4, 'i', 't', 'e', 'm', 0,                           // <item>
            2, 0, 3, 'o', 'n', 'e'};                               // one
        try (Host host = new Host()) {
            host.files.put("/doc.bin", doc);
            // Cut short after three bytes, so opening fails with reason 1.
            host.files.put("/bad.bin", new byte[] {(byte) 0xA6, 0, 2});
            host.start(app);
            host.expect("out= doc.bin one 2 bad.bin 1\"");
        }
    }

    @Test
    public void dateTimeSetsReadsFormatsAndCallsItsListenerBack() throws Exception {
        // the listener: a component class whose function 0 fires its event 0
        Uie c = new Uie(true);
        // One function taking a handle, whose body fires event 0; IListener covers that single
        // function, number 0.
        c.func(null, new int[] {Uie.HANDLE}, c.code().fire(0, 0, 0).done());
        c.iface("IListener", 1, 0);

        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int ready = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int t = a.var(Uie.HANDLE);
        int l = a.var(Uie.HANDLE);
        Uie.Code m = a.code().s("").store(out, Uie.STR)
                .create("uie_DateTime2", "uie_IDateTime2").store(t, Uie.HANDLE);
        // Called before setTime so the fields below read in UTC.
        call(m, t, 1, 7, out);                                             // UTC
        call(m, t, 4, 7, out, 2024, 2, 29, 13, 5, 9);                      // setTime
        call(m, t, 5, Uie.INT, out);
        call(m, t, 6, Uie.INT, out);
        call(m, t, 7, Uie.INT, out);
        call(m, t, 11, Uie.INT, out);                                      // Thursday: 4
        // 2024-02-29 13:05:09 UTC: 1704067200 for the start of 2024, plus 59 days of 86400 s and
        // 47109 s, gives 1709211909.
        call(m, t, 2, Uie.INT, out);                                       // seconds since 1970
        call(m, t, 12, Uie.STR, out);
        call(m, t, 13, 7, out, "Asia/Tokyo");
        call(m, t, 8, Uie.INT, out);                                       // 13 UTC is 22 there
        call(m, t, 14, Uie.BOOL, out);
        // hh gives 10 for hour 22, so it is a 12-hour field; the output is "2024/02/29 10:05:09".
        call(m, t, 15, Uie.STR, out, "YYYY/MM/DD hh:mm:ss");
        // Zero seconds moves the date to 1970, which function 5 then gives.
        call(m, t, 3, 7, out, 0);                                          // setTimeInSeconds
        call(m, t, 5, Uie.INT, out);
        a.main(m.i(1).store(screen, Uie.INT).done());
        a.state(screen, 1).show(
                a.output(out),
                a.el(Uie.RESOURCE_COMPONENT, 0x03, a.code().s("listener.uie").s("Listener").done())
                        .on(Uie.RESOURCE_OK, 0, 0, a.code().create("Listener", "IListener")
                                .store(l, Uie.HANDLE).i(1).store(ready, Uie.INT)
                                .bool(false).bool(false).i(50).load(l, Uie.HANDLE)
                                .load(t, Uie.HANDLE).callc(16, 4, 7).ret())).end();
        // Each event 0 fired by the listener adds "tick"; the expected output ends with one.
        a.state(ready, 1).onComponent(0, a.code().load(l, Uie.HANDLE).done(), new int[0],
                a.code().s("tick").add(out, Uie.STR).redraw(screen).done())
                .end();
        try (Host host = new Host()) {
            host.files.put("/listener.uie", c.build());
            host.start(a.build());
            host.expect("out= 2024 2 29 4 1709211909 GMT 22 false 2024/02/29 10:05:09 1970 tick\"");
        }
    }
}
