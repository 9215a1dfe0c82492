/*
 * Stores a growable sequence of strings, integers, booleans, data stubs and component references,
 * and exposes it through the numbered interfaces that getInterfaceId maps from names. call
 * dispatches first on the interface id and then on the function index, reads typed parameters from
 * the CallContext and writes the result back to it. A stored component reference counts as held:
 * add, insert, replace and getReference take a reference through the services, and remove, clear,
 * replace and release give it back. toString writes the list in a bracketed text form that both
 * clone paths turn back into a component.
 */
package components.data;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.util.Vector;

public class List extends Component {
    /**
     * Function indices for interface ids above zero. Several constants share a value, so the
     * meaning depends on the branch that tests it: on interface 1 the indices 5 to 7 select
     * getInt, getBool and getComp, and on interfaces 2 to 5 the same indices select add, insert
     * and replace.
     */
    protected static final int LIST_size = 0;

    protected static final int LIST_typeOf = 1;

    protected static final int LIST_remove = 2;

    protected static final int LIST_get = 3;

    protected static final int LIST_clear = 4;

    protected static final int LIST_add = 5;

    protected static final int LIST_insert = 6;

    protected static final int LIST_replace = 7;

    protected static final int LIST_query = 8;

    protected static final int LIST_typed_query = 8;

    protected static final int LIST_clone = 9;

    private static final int LIST_typed_clone = 9;

    protected static final int LIST_getInt = 5;

    protected static final int LIST_getBool = 6;

    protected static final int LIST_getComp = 7;

    /**
     * Holds the elements and stays null until fromString, add, insert or replace creates it. For
     * that reason size, typeOf, clear, remove and the index getters all check for null first.
     */
    protected Vector vector;

    public List(Object context) {
        super(context);
    }

    /**
     * An ifxId of 0 is the Data interface and positive ids are the list interfaces from
     * getInterfaceId. A negative id matches neither branch, so the call returns without setting a
     * value.
     */
    public void call(int ifxId, int functionIndex, CallContext callContext) {
        if (ifxId == 0) {
            switch (functionIndex) {
                case DataConstants.FUNC_getType:
                    // Every list reports the same fixed type code, whatever its contents.
                    callContext.setReturnValue(new Integer(5));
                    break;
                case DataConstants.FUNC_toString:
                    callContext.setReturnValue(toString());
                    break;
                case DataConstants.FUNC_fromString:
                    // The whole vector is replaced by the one parsed from the string. Nothing
                    // happens if the parameter cannot be read as a string.
                    Object o[] = new Object[] { TYPE_STRING };
                    if (callContext.getParameters(o))
                        vector = DataHelper.vectorFromString((String) o[0]);
                    break;
                case DataConstants.FUNC_clone:
                    // Cloning goes through the text form: toString writes the list, and the
                    // reference that DataHelper.referenceFromString builds from that text is
                    // returned.
                    String s = toString();
                    callContext.setReturnValue(DataHelper.referenceFromString(s,
                            getServices()));
                    break;
                case DataConstants.FUNC_query:
                    // Runs an XPathHelper query over this list with the given expression and
                    // returns whatever the helper yields.
                    o = new Object[] { TYPE_STRING };
                    if (callContext.getParameters(o))
                        callContext.setReturnValue(XPathHelper.query(this,
                                (String) o[0], getServices()));
                    break;
                default:
                    o = new Object[] { TYPE_STRING };
                    if (callContext.getParameters(o)) {
                        // Every remaining Data function takes one path string, resolved against
                        // this list before the conversion chosen by functionIndex.
                        Object op = DataHelper.resolve(this, (String) o[0]);
                        switch (functionIndex) {
                            case DataConstants.FUNC_get:
                                callContext.setReturnValue(DataHelper
                                        .getObjectAsString(op));
                                break;
                            case DataConstants.FUNC_getInt:
                                callContext.setReturnValue(DataHelper
                                        .getObjectAsInteger(op));
                                break;
                            case DataConstants.FUNC_getBoolean:
                                callContext.setReturnValue(DataHelper
                                        .getObjectAsBoolean(op));
                                break;
                            case DataConstants.FUNC_getComponent:
                                callContext.setReturnValue(DataHelper
                                        .getObjectAsReference(op, getServices()));
                                break;
                            case DataConstants.FUNC_typeOf:
                                callContext.setReturnValue(DataHelper.getType(op));
                                break;
                        }
                    }
            }
        } else if (ifxId > 0) {
            switch (functionIndex) {
                case LIST_get:
                    // The element is read as an Integer on interface 3, a Boolean on 4 and a
                    // reference on 5. Interfaces 1 and 2 read it as a string.
                    Object o[] = new Object[] { TYPE_INTEGER };
                    if (callContext.getParameters(o)) {
                        Integer i = (Integer) o[0];
                        switch (ifxId) {
                            case 3:
                                callContext.setReturnValue(getInteger(i));
                                break;
                            case 4:
                                callContext.setReturnValue(getBoolean(i));
                                break;
                            case 5:
                                callContext.setReturnValue(getReference(i));
                                break;
                            default:
                                callContext.setReturnValue(getString(i));
                                break;
                        }
                    }
                    break;
                case LIST_clear:
                    if (vector != null) {
                        // Each stored reference is released before the elements are dropped, which
                        // balances the addRefInstance made when it was stored.
                        for (int i = 0; i < vector.size(); i++) {
                            Object obj = vector.elementAt(i);
                            if (obj instanceof InterfaceReference)
                                getServices().releaseInstance(
                                        ((InterfaceReference) obj)
                                                .getComponent());
                        }

                        vector.removeAllElements();
                    }
                    break;
                case LIST_typeOf:
                    o = new Object[] { TYPE_INTEGER };
                    if (callContext.getParameters(o)) {
                        Integer i = (Integer) o[0];
                        // -1 is returned both when no vector exists and when the index lies
                        // outside 0 to size-1; for example, index 3 on a three-element list gives
                        // -1.
                        if (vector == null)
                            callContext.setReturnValue(new Integer(-1));
                        else if (i.intValue() < 0 || i.intValue() >= vector.size())
                            callContext.setReturnValue(new Integer(-1));
                        else
                            callContext.setReturnValue(DataHelper
                                    .getType(vector.elementAt(i)));
                    }
                    break;
                case LIST_clone:
                    // Indices 9 and 8 are caught by these outer cases on every list interface
                    // before the per-interface default below, so they clone and query the same way
                    // as the Data interface.
                    String s = toString();
                    callContext.setReturnValue(DataHelper.referenceFromString(s,
                            getServices()));
                    break;
                case LIST_query:
                    o = new Object[] { TYPE_STRING };
                    if (callContext.getParameters(o))
                        callContext.setReturnValue(XPathHelper.query(this,
                                (String) o[0], getServices()));
                    break;
                case LIST_size:
                    if (vector == null)
                        callContext.setReturnValue(new Integer(0));
                    else
                        callContext.setReturnValue(new Integer(vector.size()));
                    break;
                case LIST_remove:
                    o = new Object[] { TYPE_INTEGER };
                    if (callContext.getParameters(o)) {
                        Integer i = (Integer) o[0];
                        // A missing vector or an out-of-range index is ignored and no error is
                        // signalled. The element is removed from the vector first and only then
                        // released.
                        if (vector != null && i.intValue() >= 0
                                && i.intValue() < vector.size()) {
                            Object old = vector.elementAt(i);
                            vector.removeElementAt(i);
                            if (old instanceof InterfaceReference)
                                getServices().releaseInstance(
                                        ((InterfaceReference) old)
                                                .getComponent());
                        }
                    }
                    break;
                default:
                    // Interface 1 uses indices 5 to 7 for typed reads instead of add, insert and
                    // replace. Any other index that reaches this point signals a UJML exception.
                    if (ifxId == 1) {
                        o = new Object[] { TYPE_INTEGER };
                        if (callContext.getParameters(o)) {
                            switch (functionIndex) {
                                case LIST_getInt:
                                    callContext.setReturnValue(getInteger((Integer) o[0]));
                                    break;
                                case LIST_getBool:
                                    callContext.setReturnValue(getBoolean((Integer) o[0]));
                                    break;
                                case LIST_getComp:
                                    callContext.setReturnValue(getReference((Integer) o[0]));
                                    break;
                                default:
                                    callContext.signalUJMLException();
                                    break;
                            }
                        }
                        // This break keeps interface 1 out of the add, insert and replace switch
                        // that follows.
                        break;
                    }
                    switch (functionIndex) {
                        default:
                            break;

                        case LIST_add:
                            // The argument type follows the interface: integer on 3, boolean on 4,
                            // reference on 5, and string on 2 or any other id.
                            o = new Object[1];
                            switch (ifxId) {
                                case 3:
                                    o[0] = TYPE_INTEGER;
                                    break;
                                case 4:
                                    o[0] = TYPE_BOOLEAN;
                                    break;
                                // the ComponentList interface expects a reference argument
                                case 5:
                                    o[0] = TYPE_REFERENCE;
                                    break;
                                default:
                                    o[0] = TYPE_STRING;
                                    break;
                            }
                            if (callContext.getParameters(o)) {
                                // add counts a reference argument before it stores it.
                                add(o[0]);
                            }
                            break;
                        case LIST_insert:
                            o = new Object[2];
                            o[0] = TYPE_INTEGER;
                            switch (ifxId) {
                                case 3:
                                    o[1] = TYPE_INTEGER;
                                    break;
                                case 4:
                                    o[1] = TYPE_BOOLEAN;
                                    break;
                                case 5:
                                    o[1] = TYPE_REFERENCE;
                                    break;
                                default:
                                    o[1] = TYPE_STRING;
                                    break;
                            }
                            if (callContext.getParameters(o)) {
                                Integer index = (Integer) o[0];
                                Object value = o[1];
                                // Insert also creates the Vector on first use. A reference is
                                // counted only when it is stored.
                                if (vector == null)
                                    vector = new Vector();
                                // A negative index stores nothing, so a reference is counted only
                                // for an index of 0 or above. An index at or past the end appends:
                                // with two elements, inserting at 5 places the value at position
                                // 2.
                                if (value instanceof InterfaceReference && index.intValue() >= 0)
                                    getServices().addRefInstance(
                                            ((InterfaceReference) value).getComponent());
                                if (index.intValue() >= 0)
                                    if (index.intValue() >= vector.size())
                                        vector.addElement(value);
                                    else
                                        vector.insertElementAt(value, index);
                            }
                            break;

                        case LIST_replace:
                            o = new Object[2];
                            o[0] = TYPE_INTEGER;
                            switch (ifxId) {
                                case 3:
                                    o[1] = TYPE_INTEGER;
                                    break;
                                case 4:
                                    o[1] = TYPE_BOOLEAN;
                                    break;
                                case 5:
                                    o[1] = TYPE_REFERENCE;
                                    break;
                                default:
                                    o[1] = TYPE_STRING;
                                    break;
                            }
                            if (callContext.getParameters(o)) {
                                Integer i = (Integer) o[0];
                                Object value = o[1];
                                // Replace creates the vector if it is missing, but it changes
                                // nothing unless the index lies within 0 to size-1.
                                if (vector == null)
                                    vector = new Vector();
                                if (i.intValue() >= 0
                                        && i.intValue() < vector.size()) {
                                    // The old value is removed and released before the new value
                                    // is inserted at the same index and counted, so the size is
                                    // unchanged.
                                    Object old = vector.elementAt(i);
                                    vector.removeElementAt(i);
                                    if (old instanceof InterfaceReference)
                                        getServices().releaseInstance(
                                                ((InterfaceReference) old)
                                                        .getComponent());
                                    vector.insertElementAt(value, i);
                                    if (value instanceof InterfaceReference)
                                        getServices().addRefInstance(
                                                ((InterfaceReference) value)
                                                        .getComponent());
                                }
                            }
                            break;

                        case LIST_typed_query:
                            o = new Object[] { TYPE_STRING };
                            if (callContext.getParameters(o))
                                callContext.setReturnValue(XPathHelper.query(this,
                                        (String) o[0],
                                        getServices()));
                            break;

                        case LIST_typed_clone:
                            callContext.setReturnValue(DataHelper.referenceFromString(
                                    toString(), getServices()));
                            break;
                    }
                    break;
            }
        }
    }

    public int getInterfaceId(String s) {
        // Maps interface names to ids: Data is 0, List 1, StringList 2, IntegerList 3, BooleanList
        // 4 and ComponentList 5. Any other name, null included, gives -1.
        return "Data".equals(s) ? 0 : !"List".equals(s) ? !"StringList".equals(s) ? !"IntegerList".equals(s) ? !"BooleanList"
                .equals(s) ? !"ComponentList".equals(s) ? -1 : 5
                : 4
                : 3
                : 2
                : 1;
    }

    /**
     * Writes the elements comma-separated inside brackets, and a missing or empty vector gives
     * "[]". For the elements "a", 3 and true the output is "[" followed by the DataHelper.quote
     * form of a and then ",3,true]".
     */
    public String toString() {
        String result;
        if (vector == null || vector.size() == 0) {
            result = "[]";
        } else {
            StringBuffer buf = new StringBuffer();
            buf.append('[');
            for (int i = 0; i < vector.size(); i++) {
                if (i != 0)
                    buf.append(',');
                Object obj = vector.elementAt(i);
                if (obj == null) {
                    buf.append("null");
                } else if (obj instanceof String) {
                    buf.append(DataHelper.quote((String) obj));
                } else if (obj instanceof DataStub) {
                    // A DataStub is written as its stored contents without quoting, so its text
                    // passes through unchanged.
                    buf.append(((DataStub) obj).contents);
                } else if (obj instanceof Integer) {
                    buf.append(obj);
                } else if (obj instanceof Boolean) {
                    buf.append(((Boolean) obj).toString());
                } else if (obj instanceof List) {
                    buf.append(obj.toString());
                } else if (obj instanceof Hash) {
                    buf.append(obj.toString());
                } else if (obj instanceof InterfaceReference
                        && (((InterfaceReference) obj).getComponent() instanceof List || ((InterfaceReference) obj).getComponent() instanceof Hash)) {
                    buf.append(((InterfaceReference) obj).getComponent()
                            .toString());
                } else {
                    buf.append(DataHelper.quote(obj.toString()));
                }
            }

            buf.append(']');
            result = buf.toString();
        }
        return result;
    }

    /**
     * After the base release, each reference still stored is released. The vector itself is left
     * as it is.
     */
    public void release() {
        super.release();
        if (vector != null) {
            for (int i = 0; i < vector.size(); i++) {
                Object obj = vector.elementAt(i);
                if (obj instanceof InterfaceReference)
                    getServices().releaseInstance(
                            ((InterfaceReference) obj).getComponent());
            }

        }
    }

    /**
     * Each index getter treats a missing vector or an index outside 0 to size-1 as a null element
     * and leaves the conversion of that null to DataHelper.
     */
    public int getType(int i) {
        Object obj = null;
        if (vector != null && i >= 0 && i < vector.size())
            obj = vector.elementAt(i);
        return DataHelper.getType(obj);
    }

    public Integer getInteger(int i) {
        Object obj = null;
        if (vector != null && i >= 0 && i < vector.size())
            obj = vector.elementAt(i);
        return DataHelper.getObjectAsInteger(obj);
    }

    public String getString(int i) {
        Object obj = null;
        if (vector != null && i >= 0 && i < vector.size())
            obj = vector.elementAt(i);
        return DataHelper.getObjectAsString(obj);
    }

    public Boolean getBoolean(int i) {
        Object obj = null;
        if (vector != null && i >= 0 && i < vector.size())
            obj = vector.elementAt(i);
        return DataHelper.getObjectAsBoolean(obj);
    }

    /**
     * A DataStub element is converted to a reference, and the result is written back in the stub's
     * place and counted once for being stored. For other elements the list is left unchanged and
     * only the converted value is returned.
     */
    public InterfaceReference getReference(int i) {
        Object obj = null;
        boolean flag = false;
        if (vector != null && i >= 0 && i < vector.size())
            obj = vector.elementAt(i);
        if (obj instanceof DataStub)
            flag = true;
        Object reference = DataHelper.getObjectAsReference(obj, getServices());
        if (flag) {
            vector.removeElementAt(i);
            vector.insertElementAt(reference, i);
            if (reference instanceof InterfaceReference)
                getServices().addRefInstance(
                        ((InterfaceReference) reference).getComponent());
        }
        return (InterfaceReference) reference;
    }

    /**
     * Creates the vector on first use and counts a reference before appending it, so that remove,
     * clear, replace and release can later give it back.
     */
    public void add(Object obj) {
        if (vector == null)
            vector = new Vector();
        if (obj instanceof InterfaceReference)
            getServices().addRefInstance(
                    ((InterfaceReference) obj).getComponent());
        vector.addElement(obj);
    }

    /**
     * Returns 0 while no vector has been created.
     */
    public int size() {
        return vector != null ? vector.size() : 0;
    }
}
