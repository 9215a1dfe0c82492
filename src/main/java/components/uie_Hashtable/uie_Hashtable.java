/*
 * Keeps a table of string keys whose values are strings, Integer objects or interface references,
 * and serves it to the player through the numbered functions that call dispatches. A stored
 * reference holds a component instance: putRef registers it with addRefInstance, and every path
 * that overwrites, removes or clears an entry that holds a reference goes through chkRmvIfRef,
 * which calls releaseInstance. release does the same for all entries. Query strings move data in
 * and out: addQS splits '&'-joined key=value pairs and unescapes them, and getQS joins string and
 * integer entries back with qsEscape. Key walks are handed out as integer handles kept in mEnums
 * until stopStringKeys or clear drops them.
 */
package components.uie_Hashtable;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.util.Enumeration;
import java.util.Hashtable;

public class uie_Hashtable extends Component
{
    /**
     * Returned as-is by GetVersion on the version interface.
     */
    private static final String ComponentVersion = "1.0 hashtable";
    private static final String MainInterfaceName = "uie_IHashtable";
    private static final String VersionInterfaceName = "uie_IVersion";
    /**
     * The ids getInterfaceId hands out and call switches on; they must stay equal to the case
     * labels there.
     */
    private static final int MainInterfaceId = 0;
    private static final int VersionInterfaceId = 3;
    /**
     * Keys are always non-empty strings, because every put path rejects an empty key; values are
     * String, Integer or InterfaceReference.
     */
    private Hashtable mHashtable = null;
    /**
     * Created on the first getStringKeys call; maps an Integer handle to that walk's key
     * Enumeration.
     */
    private Hashtable mEnums = null;
    /**
     * Pre-incremented before use, so the first handle given out is 2, then 3, and so on; handles
     * are never reused.
     */
    private int mNextEnumHandle = 1;

    public uie_Hashtable(Object uieplayerImplementationDetails) {
        super(uieplayerImplementationDetails);
        mHashtable = new Hashtable ();
    }

    /**
     * Exact, case-sensitive match: the main name gives 0, the version name gives 3, anything else
     * gives -1.
     */
    public int getInterfaceId(String ifxName) {
	    return MainInterfaceName.compareTo(ifxName) == 0 ? MainInterfaceId :
               VersionInterfaceName.compareTo(ifxName) == 0 ? VersionInterfaceId :
               -1;
    }

    /**
     * Called before a key is overwritten, so a reference held there is released first; a string or
     * integer value is left for the following put to replace.
     */
    private void chkRmvIfContainedRef (String key)
    {
        if (mHashtable.containsKey(key)) {
           chkRmvIfRef (key);
        }
    }    

    /**
     * Only an InterfaceReference entry is removed and its component released; string and integer
     * entries stay in the table.
     */
    private void chkRmvIfRef(String key) 
    {
        Object x = mHashtable.get(key);
        if (x instanceof InterfaceReference) {
             InterfaceReference ref = (InterfaceReference) x;
             // The entry leaves the table before the component is released, so the table never
             // holds a reference whose instance was given up.
             mHashtable.remove(key);
             getServices().releaseInstance(ref.getComponent());
        }
    }

    /**
     * Releases every held reference; string and integer entries remain in mHashtable.
     */
    public void release () {
        Enumeration e = mHashtable.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            chkRmvIfRef (key);
        }
    }    

    // querystring functions

    private int addQS(String qs)
    {
        // Parses "k1=v1&k2=v2" into the table and counts the pairs stored, e.g. "a=1&b=2" stores
        // two and returns 2.
        int i, result;
        result = 0;
        // Stops once two or fewer characters remain; the shortest valid pair "k=v" has three, so
        // only pieces that could not be stored are dropped, e.g. the "x" in "a=1&x".
        while (qs.length() > 2) {
            String keyval;
            i = qs.indexOf('&');
            // No '&' left means this is the last pair, so the rest is taken whole.
            if (i < 0) {
                keyval = qs;
                qs = "";
            }
            else {
                keyval = qs.substring(0,i);
                qs = qs.substring(i+1,qs.length());
            }
            i = keyval.indexOf('=');
            // A pair without '=' or with '=' first ("=v") is skipped.
            if (i > 0) {
                String key = qsUnescape(keyval.substring(0,i));
                // The value is unescaped only when it is put, after the emptiness check on the raw
                // text.
                String val = keyval.substring(i+1,keyval.length());
                // An empty key after unescaping or an empty value skips the pair and it is not
                // counted.
                if (key.length() > 0 && val.length() > 0 ) {
                    chkRmvIfContainedRef(key);
                    mHashtable.put(key, qsUnescape(val));
                    result++;
                }
            }
        }
        // A key repeated in the string is counted each time and the last value wins, e.g.
        // "a=1&a=2" returns 2 and leaves a=2.
        return (result);
    }

    /**
     * Decodes only the three sequences %25, %3D and %26 back to '%', '=' and '&', matching
     * case-sensitively; other escapes stay as written, so "a%3Db" gives "a=b" but "%3d" and "%41"
     * are copied unchanged.
     */
    private String qsUnescape(String qs)
    {
        StringBuffer qsUnesc = new StringBuffer();
        final String qsEs = "%=&";
        final int qsElen = qsEs.length();
        final String[] qsErepl = {"%25", "%3D", "%26"};
        int slen = qs.length();
        char c;
        String replStr;

        for (int i=0; i<slen; i++) {
            replStr = "";
            c=qs.charAt(i);
            // Three characters must remain so substring(i, i+3) stays in range; a '%' near the end
            // is copied as a plain character.
            if (c == '%' && i + 2 < slen) {
                for (int n=0; n<qsElen; n++) {
                    if (qsErepl[n].compareTo(qs.substring(i, i+3)) == 0) {
                        replStr = qsEs.substring(n, n+1);
                        break;
                    }
                }
            }
            if (replStr.length() > 0) {
                qsUnesc.append(replStr);
                // Skips the two code characters; the loop's own i++ then moves past the sequence.
                i+=2;
            }
            else {
                qsUnesc.append(c);
            }
        }
        return qsUnesc.toString();
    }    

    /**
     * Escapes '%', '=' and '&' as %25, %3D and %26 so keys and values cannot break the
     * key=value&... layout, while a '%' that already starts an escape of value up to 0x7F is kept,
     * e.g. "a=b" gives "a%3Db" and "50%" gives "50%25".
     */
    private String qsEscape(String qs)
    {
        StringBuffer qsEsc = new StringBuffer();
        int c1, c2, n;
        final String qsEs = "%=&";
        final String[] qsErepl = {"%25", "%3D", "%26"};
        int slen = qs.length();
        char c;

        for (int i=0; i<slen; i++) {
            c=qs.charAt(i);
            // Only a '%' with two more characters and a first one no higher than '7' is checked as
            // an escape; any other '%' goes to the lookup below and becomes %25.
            if (c == '%' && i + 2 < slen && qs.charAt(i+1) <= '7') {
                c1 = qs.charAt(i+1);
                c2 = qs.charAt(i+2);
                // Characters up to '9' count from '0', 'A' to 'Z' count from 10, anything else is
                // counted from 'a'; a character below '0' gives a negative digit, which the range
                // check below rejects.
                if ( c1 <= '9' ) {
                    c1 -= '0';
                }
                else if ( c1 >= 'A' && c1 <= 'Z' ) {
                    c1 -= 'A';
                    c1 += 10;
                }
                else {
                    c1 -= 'a';
                    c1 += 10;
                }
                if ( c2 <= '9' ) {
                    c2 -= '0';
                }
                else if ( c2 >= 'A' && c2 <= 'Z' ) {
                    c2 -= 'A';
                    c2 += 10;
                }
                else {
                    c2 -= 'a';
                    c2 += 10;
                }
                // For example "%41" gives c1=4 and c2=1, so (4<<4)+1 = 0x41 and the sequence is
                // copied unchanged. A '%' not followed by two hex digits is no escape.
                if (c1 >= 0 && c2 >= 0 && c2 < 16 && (c1<<4)+c2 <= 0x7F) {
                    qsEsc.append(c);
                    // c1 and c2 now hold numbers, so the original characters are read again to
                    // copy them.
                    c1 = qs.charAt(i+1);
                    c2 = qs.charAt(i+2);
                    qsEsc.append((char)c1);
                    qsEsc.append((char)c2);
                    i+=2;
                }
                else {
                    // A high value or no escape: only the '%' is copied, and the characters that
                    // follow go through the loop as ordinary characters.
                    qsEsc.append(c);
                }
            }
            else {
                // Not one of the three special characters: copied as-is; otherwise its escape from
                // qsErepl is written.
                n = qsEs.indexOf(c);
                if (-1 == n) {
                    qsEsc.append(c);
                }
                else {
                    qsEsc.append(qsErepl[n]);
                }
            }
        }
        return qsEsc.toString();
    }   

    /**
     * Gives Java callers the table's key enumeration directly, without a handle in mEnums.
     */
    public Enumeration getStringKeys() {
        return mHashtable.keys();
    }

    /**
     * Builds "key=value" pairs joined by '&' in the Hashtable's enumeration order, not insertion
     * order; an Integer is written in decimal and reference entries are left out, e.g. a="x=y" and
     * n=5 give "a=x%3Dy&n=5" or "n=5&a=x%3Dy".
     */
    private String getQS ()
    {
        StringBuffer qs = new StringBuffer ();
        Enumeration e = mHashtable.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String val = null;
            Object oVal = mHashtable.get(key);

            if ( oVal instanceof String ) {
                val = (String) oVal;
            }
            else if ( oVal instanceof Integer ) {
                val = ((Integer) oVal).toString();
            }

            if ( val != null ) {
                // The separator goes only between written pairs, so skipped reference entries
                // leave no empty "&&" or leading '&'.
                if ( qs.length() > 0 ) {
                    qs.append("&");
                }
                
                qs.append(qsEscape(key));
                qs.append("=");
                qs.append(qsEscape(val));
            }
        }
        return qs.toString();
    }

    /**
     * Gives def for a null, empty or absent key; otherwise the stored value as an
     * InterfaceReference.
     */
    public InterfaceReference getRef(String key, InterfaceReference def) 
    {
        InterfaceReference result;

        if (key == null || key.length()<= 0 || mHashtable.containsKey (key) == false) {
            result = def;
        }
        else {
            result = (InterfaceReference) mHashtable.get (key);
        }

        return result;
    }

    /**
     * Returns 1 when stored and 0 for a null or empty key. Any reference already under the key is
     * released first; putting the same reference again under its key releases it once and
     * registers it once more.
     */
    public int putRef(String key, InterfaceReference val) 
    {
        int result = 0;

        if (key != null && key.length() > 0) {
            chkRmvIfContainedRef (key); 

            mHashtable.put(key, val);
            addRefInstance(val.getComponent());

            result = 1;
        }

        return result;
    }

	/**
	 * ifxId selects the interface and functionIndex the function; an unknown id in either signals
	 * an exception. Each function fills a typed parameter array through getParameters and sets a
	 * return value only when that succeeds.
	 */
	public void call(int ifxId, int functionIndex, CallContext callContext) {

        switch (ifxId) {
        case VersionInterfaceId:
            switch (functionIndex) {
                case 0:	/* GetVersion */
                    callContext.setReturnValue(ComponentVersion);
                    break;

                default:
                    callContext.signalUJMLException();
                    break;
            }
            break;
        case MainInterfaceId:
            switch (functionIndex) {
                case 0:	/* putString */
                    {
                        int result = 0;
    
                        Object[] parameters = new Object[] {TYPE_STRING, TYPE_STRING};
                        if (callContext.getParameters(parameters)) {
    
                            String key = (String) parameters[0];
                            String val = (String) parameters[1];
    
                            // A null parameter or empty key stores nothing and returns 0.
                            if (key != null && val != null && key.length() > 0) {
                                // A reference under this key is released before the string
                                // replaces it.
                                chkRmvIfContainedRef (key); 
                                mHashtable.put(key, val);
                                result = 1;
                            }
        	                callContext.setReturnValue(new Integer(result));
                        }
                    }
                    break;
    
                case 1:	/* putInt */
                    {
                        int result = 0;
    
                        Object[] parameters = new Object[] {TYPE_STRING, TYPE_INTEGER};
                        if (callContext.getParameters(parameters)) {
                            String key = (String) parameters[0];
                            Integer val = (Integer) parameters[1];
    
                            if (key != null && val != null && key.length() > 0) {
                                // As in putString, a held reference is released before the Integer
                                // replaces it.
                                chkRmvIfContainedRef (key); 
                                mHashtable.put(key, val);
                                result = 1;
                            }
        	                callContext.setReturnValue(new Integer(result));
                        }
                    }
                    break;
    
                case 2:	/* putRef */
                    { 
                        Object[] parameters = new Object[] {TYPE_STRING, TYPE_REFERENCE};
                        if (callContext.getParameters(parameters)) {
    
                            String key = (String) parameters[0];
                            InterfaceReference val = (InterfaceReference) parameters[1];
        	                callContext.setReturnValue(new Integer(putRef (key, val)));
                        }
                    }
                    break;
    
                case 3:	/* getString */
                    { 
                        Object[] parameters = new Object[] {TYPE_STRING, TYPE_STRING};
                        if (callContext.getParameters(parameters)) {
    
                            String result;
                            String key = (String) parameters[0];
                            String def = (String) parameters[1];
    
                            // A null, empty or absent key gives the caller's default.
                            if (null == key || key.length() <= 0 || mHashtable.containsKey(key) == false) {
                                result = def;
                            }
                            else {
                                Object val = mHashtable.get(key);
                                if (val instanceof String) {
                                    result = (String) val;
                                }
                                else { 
                                    // An Integer comes back as its decimal text; a reference comes
                                    // back as its toString text.
                                    result = val.toString();
                                }
                            }
                            callContext.setReturnValue(result);
                        }
                    }
                    break;
    
                case 4:	/* getInt */
                    { 
                        Object[] parameters = new Object[] {TYPE_STRING, TYPE_INTEGER};
                        if (callContext.getParameters(parameters)) {
                            Integer result;
                            String key = (String) parameters[0];
                            Integer def = (Integer) parameters[1];
    
                            // Starting from def keeps the default when the stored value is a
                            // reference or a string that does not parse, e.g. "42" gives 42 but
                            // "4x" gives def.
                            result = def; 
    
                            if (null == key || key.length() <= 0 || mHashtable.containsKey(key) == false) {
                                result = def;
                            }
                            else {
                                Object val = mHashtable.get(key);
                                if (val instanceof Integer) {
                                    result = (Integer) val;
                                }
                                else if (val instanceof String) {
                                    // Integer.valueOf throws NumberFormatException for text such
                                    // as "4x"; the catch leaves result at def.
                                    try {
                                        result = Integer.valueOf((String) val);
                                    }
                                    catch( Exception e ) {
                                        // do nothing 
                                    }
                                }
                            }
                            callContext.setReturnValue(result);
                        }
                    }
                    break;
    
                case 5:	/* getRef */
                    { 
                        InterfaceReference result;
                        Object[] parameters = new Object[] {TYPE_STRING, TYPE_REFERENCE};
                        if (callContext.getParameters(parameters)) {
    
                            String key = (String) parameters[0];
                            InterfaceReference def = (InterfaceReference) parameters[1];
    
                            if (null == key || key.length() <= 0 || mHashtable.containsKey (key) == false) {
                                result = def;
                            }
                            else {
                                // A String or Integer stored there gives def.
                                Object val = mHashtable.get (key);
                                result = val instanceof InterfaceReference ? (InterfaceReference) val : def;
                            }
    
                            callContext.setReturnValue(result);
                        }
                    }
                    break;
    
                case 6:	/* addQueryString */
                    {
                        Object[] parameters = new Object[] {TYPE_STRING};
                        if (callContext.getParameters(parameters)) {
                            String qs = (String) parameters[0];
        	                // Returns how many pairs addQS stored.
        	                callContext.setReturnValue(new Integer(addQS(qs)));
                        }
                    }
                    break;
    
                case 7:	/* remove */
                    {
                        int result = 0;
                        Object[] parameters = new Object[] {TYPE_STRING};
                        if (callContext.getParameters(parameters)) {
                            String key = (String) parameters[0];
                            // Returns 1 when the key was present. chkRmvIfRef already removes and
                            // releases a reference entry; the remove after it deletes string and
                            // integer entries.
                            if (key.length() > 0 && mHashtable.containsKey(key))  {
                                chkRmvIfRef (key); 
                                mHashtable.remove (key);
                                result++;
                            }
        	                callContext.setReturnValue(new Integer(result));
                        }
                    }
                    break;
    
                case 8:	/* clear */
                    {
                        // References are released before the table is emptied, since clear would
                        // drop them without releasing their components.
                        Enumeration e = mHashtable.keys();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            chkRmvIfRef (key);
                        }
    
                        mHashtable.clear();
                        // Every open key walk is dropped too, so afterwards hasNext gives false
                        // and nextString gives "" for the old handles.
                        if (mEnums != null) {
                            mEnums.clear();
                        }
                    }
                    break;
    
                case 9:	/* getType */
                    {
                        // Type codes: 0 for an empty or absent key, 1 string, 2 integer, 3
                        // reference.
                        int result = 0;
                        Object[] parameters = new Object[] {TYPE_STRING};
                        if (callContext.getParameters(parameters)) {
                            String key = (String) parameters[0];
                            if (key.length() > 0 && mHashtable.containsKey(key))  {
                                Object val = mHashtable.get (key);
                                if (val instanceof String) {
                                    result = 1;
                                }
                                else if (val instanceof Integer) {
                                    result = 2;
                                }
                                else if (val instanceof InterfaceReference) {
                                    result = 3;
                                }
                            }
        	                callContext.setReturnValue(new Integer(result));
                        }
                    }
                    break;
     
                case 10:	/* contains */
                    {
                        boolean result = false;
                        Object[] parameters = new Object[] {TYPE_STRING};
                        if (callContext.getParameters(parameters)) {
                            String key = (String) parameters[0];
                            // An empty key is never stored, so it always gives false.
                            if (key.length() > 0 && mHashtable.containsKey(key))  {
                                result = true;
                            }
        	                callContext.setReturnValue(new Boolean(result));
                        }
                    }
                    break;
    
                case 11:	/* getStringKeys */
                    {
                        Integer hEnum;
                        if (mEnums == null) {
                            mEnums = new Hashtable ();
                        }
                        // Each call gets a fresh handle and its own key enumeration, so several
                        // walks can run side by side.
                        hEnum = new Integer (++mNextEnumHandle);
                        mEnums.put(hEnum, mHashtable.keys());
        	            callContext.setReturnValue(hEnum);
                    }
                    break;
                    
                case 12:	/* hasNext */
                    {
                        boolean result = false;
                        Object[] parameters = new Object[] {TYPE_INTEGER};
                        if (callContext.getParameters(parameters)) {
                            Integer hEnum = (Integer) parameters[0];
                            if (mEnums != null && mEnums.containsKey(hEnum)) {
                                // An unknown or stopped handle gives false.
                                result = ((Enumeration) mEnums.get(hEnum)).hasMoreElements(); 
                            }
        	                callContext.setReturnValue(new Boolean(result));
                        }
                    }
                    break;
    
                case 13:	/* nextString */
                    {
                        // "" comes back for an unknown handle or a finished walk; no stored key is
                        // empty, so it cannot be mistaken for a real key.
                        String result = "";
                        Object[] parameters = new Object[] {TYPE_INTEGER};
                        if (callContext.getParameters(parameters)) {
                            Integer hEnum = (Integer) parameters[0];
                            if (mEnums != null && mEnums.containsKey(hEnum)) {
                                Enumeration e = (Enumeration) mEnums.get(hEnum);
                                if (e.hasMoreElements()) {
                                    result = (String) e.nextElement();
                                }
                            }
        	                callContext.setReturnValue(result);
                        }
                    }
                    break;
    
                case 14:	/* stopStringKeys */
                    {
                        Object[] parameters = new Object[] {TYPE_INTEGER};
                        if (callContext.getParameters(parameters)) {
                            Integer hEnum = (Integer) parameters[0];
                            if (mEnums != null && mEnums.containsKey(hEnum))  {
                                // Frees the handle's enumeration; an unknown handle is ignored and
                                // no value is returned.
                                mEnums.remove(hEnum);
                            }
                        }
                    }
                    break;
    
                case 15:	/* asQueryString */
                    // Gives the whole table as an escaped query string, without reference entries.
                    callContext.setReturnValue(getQS ());
                    break;

                default:
                    callContext.signalUJMLException();
                    break;
                    
                }
            break;
        default:
            callContext.signalUJMLException();
            break;
        }
	}
}
