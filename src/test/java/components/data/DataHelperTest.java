package components.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The text form and conversion rules that Hash, List, DataParser and queries rest on. */
public class DataHelperTest {

    @Test
    public void quotedStringsReadBackWithEveryEscape() {
        String s = "a\"b\\c\nd\re\tf\u0001g/h'";
        Hashtable h = DataHelper.hashFromString("{" + DataHelper.quote("k") + ":" + DataHelper.quote(s) + "}");
        assertEquals(s, h.get("k"));
        assertEquals("x\u00e9", DataHelper.vectorFromString("['x\\u00e9']").get(0));
    }

    @Test
    public void textThatIsNotAHashOrListGivesNull() {
        assertNull(DataHelper.hashFromString("{\"a\":}"));
        assertNull(DataHelper.hashFromString("{\"a\":1"));
        assertNull(DataHelper.hashFromString("{a:1}"));
        assertNull(DataHelper.hashFromString("[1]"));
        assertNull(DataHelper.hashFromString("{} x"));
        assertNull(DataHelper.vectorFromString("[1,]"));
        assertNull(DataHelper.vectorFromString("[1.5]"));
        assertNull(DataHelper.vectorFromString(""));
    }

    @Test
    public void nestedValuesStayTextUntilRead() {
        Hashtable h = DataHelper.hashFromString(" { \"n\" : { \"x\" : [1, 2] } , \"l\":[\"a\",{}], \"z\":null } ");
        assertEquals("{ \"x\" : [1, 2] }", h.get("n").toString());
        assertEquals(4, DataHelper.getType(h.get("n")));
        assertEquals(5, DataHelper.getType(h.get("l")));
        assertTrue(!h.containsKey("z"));
        Vector v = DataHelper.vectorFromString("[null,true,-3,\"s\"]");
        assertEquals(-1, DataHelper.getType(v.get(0)));
        assertEquals(2, DataHelper.getType(v.get(1)));
        assertEquals(1, DataHelper.getType(v.get(2)));
        assertEquals(0, DataHelper.getType(v.get(3)));
    }

    @Test
    public void pathsFollowKeysAndIndexesThroughNestedText() {
        Hashtable h = DataHelper.hashFromString("{\"a\":{\"b\":[10,{\"c\":\"x\"}]}}");
        assertEquals("x", DataHelper.resolve(h, "/a/b/1/c"));
        assertEquals(10, DataHelper.resolve(h, "a/b/0"));
        assertNull(DataHelper.resolve(h, "a/b/2"));
        assertNull(DataHelper.resolve(h, "a/b/x"));
        assertNull(DataHelper.resolve(h, "a/missing/c"));
        assertNull(DataHelper.resolve(h, "a/b/0/c"));
    }

    @Test
    public void gettersConvertAndNeverGiveNull() {
        assertEquals(12, DataHelper.getObjectAsInteger(" 12").intValue());
        assertEquals(0, DataHelper.getObjectAsInteger("x").intValue());
        assertEquals(1, DataHelper.getObjectAsInteger(Boolean.TRUE).intValue());
        assertEquals(0, DataHelper.getObjectAsInteger(null).intValue());
        assertEquals(Boolean.TRUE, DataHelper.getObjectAsBoolean("TRUE"));
        assertEquals(Boolean.TRUE, DataHelper.getObjectAsBoolean(2));
        assertEquals(Boolean.FALSE, DataHelper.getObjectAsBoolean(null));
        assertEquals("", DataHelper.getObjectAsString(null));
        assertEquals("7", DataHelper.getObjectAsString(7));
        assertEquals(-1, DataHelper.getType(null));
        assertEquals(-1, DataHelper.getType(new Object()));
        assertEquals(-1, DataHelper.getObjectAsReference("x", null).getInterfaceId());
    }
}
