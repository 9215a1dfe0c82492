package dalvavan.player;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps logical key names to numeric device key codes.
 * <p>
 * A key mapping file contains one mapping per line, of the form:
 * <blockquote><code><i>logicalName</i>=<i>code</i>,<i>code</i>,...</code></blockquote>
 * Each mapping replaces any codes previously registered for the logical
 * name; entries that are not decimal numbers are ignored.
 * <p>
 * A single-character name that is not mapped is treated as the key with
 * that character's code.
 */

public final class KeyMapping {

    public static final String UTF8_ENCODING = "UTF-8";

    //--- key mapping --------------------------------------------------------

    /** Call-back providing a KeyMapping */
    public void onKeymapArrived(RemoteObject res) {
        // create a stream reader based on the data in
        // the remote object
        InputStream stream = new ByteArrayInputStream(res.data());
        
        // try to create a reader for the UTF-8; if it
        // is not available, fall-back to the default
        // encoding available on the system
        InputStreamReader reader;
        try {
            // Falls back to the platform default encoding when UTF-8 is not supported.
            reader = new InputStreamReader(stream, UTF8_ENCODING);
        } catch (UnsupportedEncodingException e) {
            reader = new InputStreamReader(stream);
        }

        // write down each key mapping found in the stream
        while (reader != null) {
            // Reads one "name=codes" line; a line with no '=' is skipped.
            String abstractKey = nextToken(reader, TOKEN_EQUALS);
            if (abstractKey == null) {
                break;
            } else if (currentToken == TOKEN_EQUALS) {
                // Old codes for the name are cleared before the new ones are added, so each line
                // replaces earlier mappings rather than appending.
                unregisterAccel(abstractKey);
                String acc = nextToken(reader, TOKEN_COMMA);
                while (acc != null) {
                    try {
                        int nId = Integer.parseInt(acc);
                        registerAccel(abstractKey, nId);
                    } catch (NumberFormatException e) {
                        // only numeric accelerators are registered
                    }
                    // A newline ends the code list; a comma makes the loop read the next code.
                    if (currentToken == TOKEN_NEWLINE) {
                        break;
                    }
                    acc = nextToken(reader, TOKEN_COMMA);
                }
            }
        }
    }

    private String nextToken(InputStreamReader in, int cDelim) {
        String s = null;
        try {
            // The delimiter that ended a token stays in currentToken for the caller to check; -1
            // means end of stream.
            currentToken = in.read();
            // On read errors the result is null or partial, which the caller treats as end of
            // input.
            if (currentToken == TOKEN_EOF) {
                s = null;
            } else {
                StringBuffer buffer = new StringBuffer();
                while (currentToken != TOKEN_EOF && currentToken != cDelim && currentToken != TOKEN_NEWLINE) {
                    // skip carriage returns
                    if (currentToken != TOKEN_CR) {
                        buffer.append((char)currentToken);
                    }
                    currentToken = in.read();
                }
                s = buffer.toString();
            }
        } catch (IOException e) {
            // swallow
        }
        return s;
    }

    private int currentToken;
    
    private static final int TOKEN_EOF = -1;
    private static final int TOKEN_EQUALS = '=';
    private static final int TOKEN_NEWLINE = '\n';
    private static final int TOKEN_CR = '\r';
    private static final int TOKEN_COMMA = ',';

    private static final Hashtable ACCEL_TO_ID_MAP = new Hashtable();
    private static final Hashtable ID_TO_ACCEL_MAP = new Hashtable();

    /**
     * A name can map to several codes, but each code maps back to one name; registering a code
     * again repoints it to the latest name.
     */
    public static final void registerAccel(String strName, int nCode) {
        Integer id = new Integer(nCode);
        Vector vecIds = (Vector)ACCEL_TO_ID_MAP.get(strName);
        if (vecIds == null) {
            vecIds = new Vector(1);
            ACCEL_TO_ID_MAP.put(strName, vecIds);
        }
        vecIds.addElement(id);
        // Does not remove the code from an earlier name's list, so the two maps can disagree.
        ID_TO_ACCEL_MAP.put(id, strName);
    }

    public static final void unregisterAccel(String strName) {
        Vector vecIds = (Vector)ACCEL_TO_ID_MAP.get(strName);
        ACCEL_TO_ID_MAP.remove(strName);
        if (vecIds != null) {
            for (int i = 0; i < vecIds.size(); i++) {
                // a code that a later name took keeps its name
                if (strName.equals(ID_TO_ACCEL_MAP.get(vecIds.elementAt(i)))) {
                    ID_TO_ACCEL_MAP.remove(vecIds.elementAt(i));
                }
            }
        }
    }

    public static final String getAccel(int keyCode) {
        String accel = (String)ID_TO_ACCEL_MAP.get(new Integer(keyCode));
        if (accel == null) {
            // An unmapped negative code is named by its decimal text, e.g. "-5"; a non-negative
            // one by its character, so 65 becomes "A".
            if (keyCode < 0) {
                accel = String.valueOf(keyCode);
            } else {
                accel = String.valueOf((char)keyCode);
            }
        }
        return accel;
    }

    public static final boolean hasAccel(int keyCode) {
        Object accel = ID_TO_ACCEL_MAP.get(new Integer(keyCode));
        return accel != null;
    }

    public static final int getPlayerKeyCount(String accel) {
        Vector vecIds = (Vector)ACCEL_TO_ID_MAP.get(accel);
        // A one-character name that is not mapped counts as one key, its own character.
        return vecIds != null ?
            vecIds.size() :
            accel.length() == 1 ? 1 : 0;
    }

    public static final Integer getNthPlayerKey(String accel, int nIdx) {
        Integer integer;
        // A one-character name that is not mapped resolves to its character code.
        if (accel.length() == 1 && ACCEL_TO_ID_MAP.get(accel) == null) {
            integer = new Integer(accel.charAt(0));
        } else {
            Vector vecIds = (Vector)ACCEL_TO_ID_MAP.get(accel);
            if (vecIds != null && vecIds.size() > nIdx) {
                Integer key = (Integer)vecIds.elementAt(nIdx);
                integer = key != null ?
                    key :
                    new Integer(Integer.MIN_VALUE);
            } else {
                // Integer.MIN_VALUE signals that there is no key at that index.
                integer = new Integer(Integer.MIN_VALUE);
            }
        }
        return integer;
    }
    
    public static final int getKeyMapValue(String name) {
        Vector vecIds = (Vector) ACCEL_TO_ID_MAP.get(name);
        // When a name has several codes, the most recently registered one is returned; unknown
        // names give Integer.MIN_VALUE.
        return vecIds != null ? 
	    ((Integer) vecIds.lastElement()).intValue() :
	    Integer.MIN_VALUE;
    }
}
