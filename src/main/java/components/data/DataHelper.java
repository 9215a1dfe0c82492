package components.data;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.Services;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Conversions and the text form shared by Hash, List, DataParser and XPathHelper. Text is written
 * as {"key":value,...} and [value,...] with quoted strings, integers, true, false and null. Nested
 * hashes and lists are kept as DataStub text until they are read as components.
 */
public final class DataHelper {

    private DataHelper() {
    }

    /**
     * -1 null or unknown, 0 String, 1 Integer, 2 Boolean, 3 other component, 4 Hash, 5 List.
     */
    public static int getType(Object o) {
        if (o instanceof InterfaceReference) {
            o = ((InterfaceReference) o).getComponent();
        }
        if (o instanceof String) {
            return 0;
        } else if (o instanceof Integer) {
            return 1;
        } else if (o instanceof Boolean) {
            return 2;
        } else if (o instanceof Hash) {
            return 4;
        } else if (o instanceof List) {
            return 5;
        } else if (o instanceof Component) {
            return 3;
        } else if (o instanceof DataStub && o.toString() != null && o.toString().length() > 0) {
            char c = o.toString().charAt(0);
            return c == '{' ? 4 : c == '[' ? 5 : 3;
        }
        return -1;
    }

    public static String getObjectAsString(Object o) {
        if (o instanceof InterfaceReference) {
            o = ((InterfaceReference) o).getComponent();
        }
        return o == null ? "" : o.toString();
    }

    public static Integer getObjectAsInteger(Object o) {
        if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Boolean) {
            return new Integer(((Boolean) o).booleanValue() ? 1 : 0);
        } else if (o instanceof String) {
            try {
                return new Integer(Integer.parseInt(((String) o).trim()));
            } catch (NumberFormatException ex) {
                // not a number
            }
        }
        return new Integer(0);
    }

    public static Boolean getObjectAsBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        } else if (o instanceof Integer) {
            return Boolean.valueOf(((Integer) o).intValue() != 0);
        } else if (o instanceof String) {
            return Boolean.valueOf("true".equalsIgnoreCase(((String) o).trim()));
        }
        return Boolean.FALSE;
    }

    public static InterfaceReference getObjectAsReference(Object o, Services services) {
        if (o instanceof InterfaceReference) {
            return (InterfaceReference) o;
        } else if (o instanceof Component) {
            return new InterfaceReference((Component) o, 0);
        } else if (o instanceof DataStub) {
            return referenceFromString(o.toString(), services);
        }
        return InterfaceReference.NULL_INSTANCE;
    }

    /**
     * Text starting with '{' becomes a Hash, with '[' a List; anything else gives the null
     * reference.
     */
    public static InterfaceReference referenceFromString(String s, Services services) {
        Object value = s == null ? null : new Parser(s).parseTop();
        if (value instanceof Hashtable) {
            Hash hash = (Hash) services.createInstance("Hash");
            hash.hash = (Hashtable) value;
            return new InterfaceReference(hash, 0);
        } else if (value instanceof Vector) {
            List list = (List) services.createInstance("List");
            list.vector = (Vector) value;
            return new InterfaceReference(list, 0);
        }
        return InterfaceReference.NULL_INSTANCE;
    }

    /**
     * Gives null where the text is not a hash.
     */
    public static Hashtable hashFromString(String s) {
        Object value = s == null ? null : new Parser(s).parseTop();
        return value instanceof Hashtable ? (Hashtable) value : null;
    }

    /**
     * Gives null where the text is not a list.
     */
    public static Vector vectorFromString(String s) {
        Object value = s == null ? null : new Parser(s).parseTop();
        return value instanceof Vector ? (Vector) value : null;
    }

    /**
     * Follows a path of '/'-separated hash keys and list indexes from root; null where a step
     * finds nothing.
     */
    public static Object resolve(Object root, String path) {
        Object current = root;
        int start = 0;
        while (current != null && start <= path.length()) {
            int end = path.indexOf('/', start);
            if (end < 0) {
                end = path.length();
            }
            String step = path.substring(start, end);
            start = end + 1;
            if (step.length() == 0) {
                continue;
            }
            if (current instanceof InterfaceReference) {
                current = ((InterfaceReference) current).getComponent();
            }
            if (current instanceof DataStub) {
                current = new Parser(current.toString()).parseTop();
            }
            Hashtable hash = current instanceof Hash ? ((Hash) current).hash
                : current instanceof Hashtable ? (Hashtable) current : null;
            Vector vector = current instanceof List ? ((List) current).vector
                : current instanceof Vector ? (Vector) current : null;
            current = null;
            if (hash != null) {
                current = hash.get(step);
            } else if (vector != null) {
                try {
                    int index = Integer.parseInt(step);
                    if (index >= 0 && index < vector.size()) {
                        current = vector.elementAt(index);
                    }
                } catch (NumberFormatException ex) {
                    // not an index
                }
            }
        }
        return current;
    }

    public static String quote(String s) {
        StringBuffer buf = new StringBuffer(s.length() + 2);
        buf.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                buf.append("\\\"");
                break;
            case '\\':
                buf.append("\\\\");
                break;
            case '\n':
                buf.append("\\n");
                break;
            case '\r':
                buf.append("\\r");
                break;
            case '\t':
                buf.append("\\t");
                break;
            default:
                if (c < 0x20) {
                    String hex = Integer.toHexString(c);
                    buf.append("\\u0000", 0, 6 - hex.length()).append(hex);
                } else {
                    buf.append(c);
                }
            }
        }
        buf.append('"');
        return buf.toString();
    }

    /**
     * Reads the text form. Values of the top-level hash or list are String, Integer, Boolean or
     * null; nested hashes and lists become DataStubs holding their text.
     */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        /** The top-level hash or list, or null where the text is not one. */
        Object parseTop() {
            try {
                skipSpace();
                Object result;
                if (peek() == '{') {
                    result = parseHash();
                } else if (peek() == '[') {
                    result = parseList();
                } else {
                    return null;
                }
                skipSpace();
                return pos == text.length() ? result : null;
            } catch (RuntimeException ex) {
                return null;
            }
        }

        private Hashtable parseHash() {
            Hashtable hash = new Hashtable();
            expect('{');
            skipSpace();
            if (peek() == '}') {
                pos++;
                return hash;
            }
            while (true) {
                skipSpace();
                String key = parseString();
                skipSpace();
                expect(':');
                Object value = parseNested();
                if (value != null) {
                    hash.put(key, value);
                }
                skipSpace();
                if (peek() == '}') {
                    pos++;
                    return hash;
                }
                expect(',');
            }
        }

        private Vector parseList() {
            Vector vector = new Vector();
            expect('[');
            skipSpace();
            if (peek() == ']') {
                pos++;
                return vector;
            }
            while (true) {
                vector.addElement(parseNested());
                skipSpace();
                if (peek() == ']') {
                    pos++;
                    return vector;
                }
                expect(',');
            }
        }

        /** A value inside a hash or list: nested hashes and lists stay text. */
        private Object parseNested() {
            skipSpace();
            char c = peek();
            if (c == '{' || c == '[') {
                int begin = pos;
                if (c == '{') {
                    parseHash();
                } else {
                    parseList();
                }
                DataStub stub = new DataStub();
                stub.contents = text.substring(begin, pos);
                return stub;
            } else if (c == '"' || c == '\'') {
                return parseString();
            }
            int begin = pos;
            while (pos < text.length() && ",]} \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(begin, pos);
            if (word.equals("true")) {
                return Boolean.TRUE;
            } else if (word.equals("false")) {
                return Boolean.FALSE;
            } else if (word.equals("null")) {
                return null;
            }
            return new Integer(Integer.parseInt(word));
        }

        private String parseString() {
            char q = peek();
            if (q != '"' && q != '\'') {
                throw new IllegalArgumentException("string expected at " + pos);
            }
            pos++;
            StringBuffer buf = new StringBuffer();
            for (char c = text.charAt(pos++); c != q; c = text.charAt(pos++)) {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    switch (c) {
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'u':
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                        break;
                    default:
                        // \" \\ \/ and \' stand for the character itself
                    }
                }
                buf.append(c);
            }
            return buf.toString();
        }

        private char peek() {
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (text.charAt(pos++) != c) {
                throw new IllegalArgumentException(c + " expected at " + (pos - 1));
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
