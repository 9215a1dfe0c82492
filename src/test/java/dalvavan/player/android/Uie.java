package dalvavan.player.android;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: assembles a compiled ".uie" application (format in shared/uie-format.md). Slots
 * are numbered in declaration order, so declare state variables, then variables, then functions,
 * then states, as the decoder reads them.
 */
final class Uie {
    /**
     * The type is ORed into the low three bits of opcodes such as 0x68 and 0xE8, so any type,
     * including the 7 the tests pass, must stay within 0..7.
     */
    static final int INT = 0, STR = 1, BOOL = 2, HANDLE = 4;
    // display element type bytes
    static final int LABEL = 0, IMAGE = 1, BOX = 2, OVAL = 3, POLYLINE = 4, FN = 5, POLYGON = 6,
            EXPAND = 7, EDIT = 8, MULTI_LABEL = 9, MULTI_EDIT = 10, RESOURCE = 18, INSTANCE = 20,
            RESOURCE_COMPONENT = 21;
    // event types
    static final int SELECT = 0, REQUEST_FAIL = 1, REQUEST_START = 2, REQUEST_OK = 3,
            SOUND_PLAY = 4, SOUND_STOP = 5, RESOURCE_OK = 10, RESOURCE_FAIL = 11, KEY_DOWN = 12, KEY_UP = 13, POINTER = 14;

    /**
     * Indices are handed out in insertion order and build writes the keys in that order, so a
     * LinkedHashMap keeps each index equal to its position in the file's string table.
     */
    private final Map<String, Integer> strings = new LinkedHashMap<>();
    private final ByteArrayOutputStream code = new ByteArrayOutputStream();
    private final ByteArrayOutputStream stateVars = new ByteArrayOutputStream();
    private final ByteArrayOutputStream vars = new ByteArrayOutputStream();
    private final ByteArrayOutputStream funcs = new ByteArrayOutputStream();
    private final ByteArrayOutputStream ifaces = new ByteArrayOutputStream();
    private final ByteArrayOutputStream states = new ByteArrayOutputStream();
    private final ByteArrayOutputStream templates = new ByteArrayOutputStream();
    private int nStateVars, nVars, nFuncs, nIfaces, nStates, nTemplates;
    private int slots;
    private int entry = -1;
    private final boolean component;

    Uie() {
        this(false);
    }

    /** A UJML component class when component is true. */
    Uie(boolean component) {
        this.component = component;
        // Keeps every real fragment at an offset of at least 1.
        code.write(0); // offset 0 is "no code"
    }

    int str(String s) {
        // The size is read before insertion, so each new string gets the next index and a repeated
        // string reuses its own.
        return strings.computeIfAbsent(s, k -> strings.size());
    }

    int stateVar(int type) {
        nStateVars++;
        stateVars.write(type);
        // One numbering covers state variables, variables, function arguments and handler
        // arguments.
        return slots++;
    }

    /** A state variable exported (access 0x10) or imported (0x20) under the name. */
    int stateVar(int type, int access, String name) {
        nStateVars++;
        stateVars.write(type | access);
        uvar(stateVars, str(name));
        return slots++;
    }

    int var(int type) {
        return var(type, null);
    }

    /** An exported variable when name is given. */
    int var(int type, String name) {
        nVars++;
        vardecl(vars, type, name);
        return slots++;
    }

    /** An int or string array with the given dimensions (0 = resizable). */
    int array(int elementType, int... dims) {
        nVars++;
        vars.write(3);
        vars.write(elementType);
        uvar(vars, dims.length);
        for (int d : dims) {
            uvar(vars, d);
        }
        return slots++;
    }

    /** Declares function number nFuncs; its argument slots are argSlot(first)... */
    int func(String exportName, int[] argTypes, Code body) {
        vardecl(funcs, 0, exportName);
        uvar(funcs, argTypes.length);
        for (int t : argTypes) {
            funcs.write(t);
        }
        slots += argTypes.length;
        uvar(funcs, 0);
        uvar(funcs, body.start);
        return nFuncs++;
    }

    /** The slot that the next declared argument or variable gets. */
    int nextSlot() {
        return slots;
    }

    void reserveSlots(int n) {
        slots += n;
    }

    void iface(String name, int numFun, int firstFunction) {
        nIfaces++;
        uvar(ifaces, str(name));
        uvar(ifaces, numFun);
        uvar(ifaces, firstFunction);
    }

    void template(String name, El... elements) {
        nTemplates++;
        templates.write(0x10);
        uvar(templates, str(name));
        displayList(templates, elements);
    }

    void main(Code c) {
        entry = c.start;
    }

    /** A view state of an int state variable. */
    State state(int slot, int value) {
        return new State(slot, value);
    }

    final class State {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        State(int slot, int value) {
            nStates++;
            uvar(out, slot);
            sint(out, value);
        }

        State show(El... elements) {
            out.write(1);
            displayList(out, elements);
            return this;
        }

        /** A play list of one sound. */
        State play(Code url) {
            out.write(3);
            uvar(out, 1);
            out.write(0);
            uvar(out, 1);
            uvar(out, url.start);
            return this;
        }

        State onEnter(int delayMs, Code c) {
            out.write(4);
            // The delay is given as code that pushes it, and 0 means none. This opens a fragment,
            // so c must already be done().
            uvar(out, delayMs > 0 ? code().i(delayMs).ret() : 0);
            uvar(out, 0);
            uvar(out, c.start);
            return this;
        }

        private final ByteArrayOutputStream events = new ByteArrayOutputStream();
        private int nEvents;

        /**
         * A handler of a component event: instance pushes the handle, args are the types of its
         * arguments, which take the slots from nextSlot() on.
         */
        State onComponent(int event, Code instance, int[] args, Code body) {
            nEvents++;
            uvar(events, 0);
            uvar(events, event);
            uvar(events, instance.start);
            uvar(events, args.length);
            for (int t : args) {
                events.write(t);
            }
            // Handler arguments use up slots, which shifts nextSlot() for every declaration that
            // follows.
            slots += args.length;
            uvar(events, 0);
            uvar(events, body.start);
            return this;
        }

        void end() {
            if (nEvents > 0) {
                out.write(5);
                uvar(out, nEvents);
                out.write(events.toByteArray(), 0, events.size());
            }
            out.write(0);
            states.write(out.toByteArray(), 0, out.size());
        }
    }

    static final class El {
        final int type;
        final int mask;
        final int args;
        final List<int[]> events = new ArrayList<>();
        final El[] kids;

        El(int type, int mask, int args, El... kids) {
            this.type = type;
            this.mask = mask;
            this.args = args;
            this.kids = kids;
        }

        /** keysCode pushes the accelerator names (0 = none); count is how many. */
        El on(int eventType, int keyCount, int keysCode, Code body) {
            return on(eventType, keyCount, keysCode, body.start);
        }

        El on(int eventType, int keyCount, int keysCode, int body) {
            events.add(new int[] {eventType, keyCount, keysCode, body});
            return this;
        }

        /** A select handler on one accelerator. */
        El onKey(Uie a, String key, int body) {
            return on(SELECT, 1, a.keys(key), body);
        }
    }

    /** An element whose arguments code pushes the masked arguments, lowest bit first. */
    El el(int type, int mask, Code args, El... kids) {
        // With mask 0 no argument offset is written and args is never read, so it may be null.
        return new El(type, mask, mask == 0 ? 0 : args.start, kids);
    }

    /** A label showing "out=" + the string variable out. */
    El output(int out) {
        return el(LABEL, 0x01, code().load(out, STR).s("out=").cat(2).done());
    }

    /** Code pushing accelerator names for a select handler. */
    int keys(String... names) {
        Code c = code();
        for (String n : names) {
            c.s(n);
        }
        return c.ret();
    }

    private void displayList(ByteArrayOutputStream out, El[] elements) {
        List<El> flat = new ArrayList<>();
        List<Integer> parents = new ArrayList<>();
        for (El e : elements) {
            flatten(e, -1, flat, parents);
        }
        uvar(out, flat.size());
        for (int i = 0; i < flat.size(); i++) {
            El e = flat.get(i);
            out.write(e.type);
            // flatten adds a parent before its children, so a child's distance back to its parent
            // is always at least 1, and 0 can mark a root. For el(A, el(B), el(C)), C at index 2
            // stores 2.
            uvar(out, parents.get(i) < 0 ? 0 : i - parents.get(i));
            uvar(out, e.mask);
            if (e.mask != 0) {
                uvar(out, e.args);
            }
            uvar(out, e.events.size());
            for (int[] ev : e.events) {
                out.write(ev[0]);
                uvar(out, ev[1]);
                if (ev[1] != 0) {
                    uvar(out, ev[2]);
                }
                uvar(out, 0);
                uvar(out, ev[3]);
            }
        }
    }

    private static void flatten(El e, int parent, List<El> flat, List<Integer> parents) {
        flat.add(e);
        parents.add(parent);
        int me = flat.size() - 1;
        for (El k : e.kids) {
            flatten(k, me, flat, parents);
        }
    }

    Code code() {
        return new Code();
    }

    private Code open;

    /** A code fragment, appended to the code blob until ret(); one is open at a time. */
    final class Code {
        /**
         * A fragment starts at the blob's current end and runs until done(), so two open fragments
         * would interleave their bytes. Hence the check below.
         */
        final int start = code.size();

        Code() {
            if (open != null) {
                throw new IllegalStateException("a code fragment is still open");
            }
            open = this;
        }

        Code op(int... bytes) {
            for (int b : bytes) {
                code.write(b);
            }
            return this;
        }

        Code i(int v) {
            // Indices below 256 fit the one-byte operand; any other value takes 5 bytes
            // big-endian, so 300 becomes 01 00 00 01 2C.
            if (v >= -128 && v <= 127) {
                return op(0x02, v & 0xFF);
            }
            return op(0x01, v >>> 24, (v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF);
        }

        Code s(String s) {
            int idx = Uie.this.str(s);
            // An index below 256 fits the one-byte operand; a larger one is pushed as an int for
            // 0x70.
            return idx < 256 ? op(0x60, idx) : i(idx).op(0x70);
        }

        Code bool(boolean b) {
            return op(b ? 0x03 : 0x04);
        }

        Code load(int slot, int type) {
            // The slot is written as one byte, and write keeps only its low 8 bits, so slots must
            // stay below 256.
            return op(0x68 | type, slot);
        }

        Code store(int slot, int type) {
            return op(0x48 | type, slot);
        }

        Code clear(int slot) {
            return op(0x28, slot);
        }

        Code pop(int type) {
            return op(0x08 | type);
        }

        /** A standard library function (CALLS). */
        Code sys(int id, int nargs, int type) {
            return op(0xA8 | type, id, nargs);
        }

        /** A function of the handle on top of the stack (CALLC). */
        Code callc(int fn, int nargs, int type) {
            return op(0xE8 | type, fn, nargs);
        }

        Code call(int func, int nargs, int type) {
            return op(0x88 | type, func, nargs);
        }

        /** castInterface(createInstance(name), iface): a handle. */
        Code create(String name, String iface) {
            // The name is on top, so createInstance takes it and leaves the handle above iface for
            // the cast.
            return s(iface).s(name).sys(85, 1, HANDLE).sys(88, 2, HANDLE);
        }

        /** The handle in slot cast to the named interface of its instance. */
        Code cast(int slot, String iface) {
            return s(iface).load(slot, HANDLE).sys(88, 2, HANDLE);
        }

        /** Appends " " and the value on top of the stack, of the given type, to string var out. */
        Code add(int out, int type) {
            if (type != STR) {
                str(type);
            }
            // Each result is preceded by a space, which is why the expected outputs start with "
            // ": "" then 4 gives " 4".
            return s(" ").cat(2).load(out, STR).cat(2).store(out, STR);
        }

        /** Prepares the view states of the state variable again, so labels show new values. */
        Code redraw(int stateVar) {
            // Clearing and setting 1 again re-enters the view state, so labels recompute.
            return clear(stateVar).i(1).store(stateVar, INT);
        }

        Code str(int type) {
            return op(0x18 | type);
        }

        /** strcat of the n strings on the stack, the top one first. */
        Code cat(int n) {
            return sys(0, n, STR);
        }

        /** Skips the next skip bytes when the boolean on top is false. */
        Code jmpf(int skip) {
            // Only the low 8 bits of skip are written.
            return op(0x62, skip & 0xFF);
        }

        Code jmp(int skip) {
            return op(0x61, skip & 0xFF);
        }

        Code fire(int event, int argc, int ifx) {
            return op(0x65, event, argc, ifx);
        }

        int ret() {
            done();
            return start;
        }

        Code done() {
            // The terminating 0 ends the fragment, and clearing open allows the next code().
            code.write(0);
            open = null;
            return this;
        }
    }

    byte[] build() {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(10);
            uvar(body, strings.size());
            DataOutputStream d = new DataOutputStream(body);
            for (String s : strings.keySet()) {
                d.writeUTF(s);
            }
            // Empty sections are left out, and the order of the calls fixes the order in the file.
            section(body, 4, nStateVars, stateVars);
            section(body, 5, nVars, vars);
            section(body, 6, nFuncs, funcs);
            section(body, 13, nIfaces, ifaces);
            section(body, 7, nTemplates, templates);
            section(body, 9, nStates, states);
            if (entry >= 0) {
                body.write(8);
                uvar(body, entry);
            }
            body.write(16);
            uvar(body, code.size());
            code.writeTo(body);
            body.write(0);

            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(file);
            f.writeInt(0x756A6263);
            f.write(new byte[] {3, 0, 0, 0});
            f.writeUTF("Copyright DalvaVan Inc.");
            if (component) {
                f.write(12);
                f.write(0);
                // Only component files carry the body length before the body.
                uvar(file, body.size());
            } else {
                f.write(1);
            }
            body.writeTo(file);
            file.write(0);
            return file.toByteArray();
        } catch (IOException ex) {
            throw new AssertionError(ex);
        }
    }

    private static void section(ByteArrayOutputStream out, int tag, int n,
            ByteArrayOutputStream items) {
        if (n > 0) {
            out.write(tag);
            uvar(out, n);
            out.write(items.toByteArray(), 0, items.size());
        }
    }

    private void vardecl(ByteArrayOutputStream out, int type, String exportName) {
        out.write(type | (exportName != null ? 0x10 : 0));
        if (exportName != null) {
            uvar(out, str(exportName));
        }
    }

    static void uvar(ByteArrayOutputStream out, int n) {
        // Big-endian 7-bit groups, with 0x80 on every byte but the last. Leading zero groups are
        // skipped: 0 is one byte 00, and 300 is 82 2C. A negative n always takes five bytes.
        int shift = 28;
        while (shift > 0 && (n >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((n >>> shift) & 0x7F));
        }
        out.write(n & 0x7F);
    }

    private static void sint(ByteArrayOutputStream out, int v) {
        // A byte count, then the value in that many big-endian two's-complement bytes: 1 is 01 01
        // and -200 is 02 FF 38.
        int n = (v >= -128 && v < 128) ? 1 : (v >= -32768 && v < 32768) ? 2
                : (v >= -(1 << 23) && v < (1 << 23)) ? 3 : 4;
        out.write(n);
        for (int i = n - 1; i >= 0; i--) {
            out.write((v >> (8 * i)) & 0xFF);
        }
    }
}
