/*
 * Exposes a cursor over a fixed array of node indices inside a uie_XmlData document to the player,
 * under the interface uie_IXmlNodeSet. setXMLNodeData supplies the document and the index array,
 * and takes a reference on the document that release gives back. The player drives the set through
 * call. Next, reset and moveTo move the cursor, and each query function resolves the cursor with
 * getCurrent and hands that node index, with a string argument, to the document.
 */
package components.xmldata;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.util.Vector;

public class uie_XmlNodeSet extends Component {
    /**
     * Cursor into currentSet, not a node index. -1 means before the first entry, so the first
     * next() lands on entry 0.
     */
    private int current = -1;
    private uie_XmlData xml;
    /**
     * Node indices within xml, in set order. It stays null until setXMLNodeData is called.
     */
    private int[] currentSet = null;
    private Vector nodes;
    private static Boolean BOOLEAN_FALSE = Boolean.valueOf(false);
    private static Boolean BOOLEAN_TRUE = Boolean.valueOf(true);
    /**
     * These are the values of functionIndex that call accepts. Any other index signals a UJML
     * exception.
     */
    private static final int FUNCTION_GETVALUE = 0;
    private static final int FUNCTION_GETINTVALUE = 1;
    private static final int FUNCTION_GETBOOLVALUE = 2;
    private static final int FUNCTION_GETNAME = 3;
    private static final int FUNCTION_EXISTS = 4;
    private static final int FUNCTION_SELECT = 5;
    private static final int FUNCTION_NEXT = 6;
    private static final int FUNCTION_RESET = 7;
    private static final int FUNCTION_GETCOUNT = 8;
    private static final int FUNCTION_GETCURRENT = 9;
    private static final int FUNCTION_MOVETO = 10;
    private static final String InterfaceName = "uie_IXmlNodeSet";

    public uie_XmlNodeSet(Object uieplayerImplementationDetails) {
        super(uieplayerImplementationDetails);
    }

    @Override
    public void call(int ifxId, int functionIndex, CallContext callContext) {
        switch (functionIndex) {
            case FUNCTION_GETVALUE:
                // Each query reads one string argument, and if getParameters fails no return value
                // is set. getCurrent() passes -1 when the cursor is off the set.
                Object[] parameters = {TYPE_STRING};
                if (callContext.getParameters(parameters)) {
                    callContext.setReturnValue(this.xml.getValue(getCurrent(), (String) parameters[0]));
                    return;
                }
                return;
            case FUNCTION_GETINTVALUE:
                Object[] intValueParameters = {TYPE_STRING};
                if (callContext.getParameters(intValueParameters)) {
                    callContext.setReturnValue(this.xml.getIntValue(getCurrent(), (String) intValueParameters[0]));
                    return;
                }
                return;
            case FUNCTION_GETBOOLVALUE:
                Object[] boolValueParameters = {TYPE_STRING};
                if (callContext.getParameters(boolValueParameters)) {
                    callContext.setReturnValue(this.xml.getBooleanValue(getCurrent(), (String) boolValueParameters[0]));
                    return;
                }
                return;
            case FUNCTION_GETNAME:
                Object[] nameParameters = {TYPE_STRING};
                if (callContext.getParameters(nameParameters)) {
                    callContext.setReturnValue(this.xml.getName(getCurrent(), (String) nameParameters[0]));
                    return;
                }
                return;
            case FUNCTION_EXISTS:
                Object[] existsParameters = {TYPE_STRING};
                if (callContext.getParameters(existsParameters)) {
                    // A node exists when getSingleNode gives a non-negative index when searched
                    // from the current node.
                    callContext.setReturnValue(new Boolean(this.xml.getSingleNode(getCurrent(), (String) existsParameters[0]) >= 0));
                    return;
                }
                return;
            case FUNCTION_SELECT:
                Object[] selectParameters = {TYPE_STRING};
                if (callContext.getParameters(selectParameters)) {
                    // The selection is wrapped as a reference on interface 0 of the object that
                    // xml.select returns.
                    callContext.setReturnValue(new InterfaceReference(this.xml.select(getCurrent(), (String) selectParameters[0]), 0));
                    return;
                }
                return;
            case FUNCTION_NEXT:
                callContext.setReturnValue(next() ? BOOLEAN_TRUE : BOOLEAN_FALSE);
                return;
            case FUNCTION_RESET:
                // Rewinds to before the first entry, so the next call to next moves to entry 0.
                this.current = -1;
                return;
            case FUNCTION_GETCOUNT:
                callContext.setReturnValue(Integer.valueOf(this.currentSet.length));
                return;
            case FUNCTION_GETCURRENT:
                callContext.setReturnValue(Integer.valueOf(this.current));
                return;
            case FUNCTION_MOVETO:
                Object[] moveToParameters = {TYPE_INTEGER};
                if (callContext.getParameters(moveToParameters)) {
                    int i = ((Integer) moveToParameters[0]).intValue();
                    // An empty set or an out-of-range index leaves the cursor where it was and
                    // returns false. For example, with 3 entries moveTo(3) fails and moveTo(2)
                    // sets current to 2.
                    boolean isSet = this.currentSet != null && this.currentSet.length > 0 && i >= 0 && i < this.currentSet.length;
                    if (isSet) {
                        this.current = i;
                    }
                    callContext.setReturnValue(new Boolean(isSet));
                    return;
                }
                return;
            default:
                callContext.signalUJMLException();
                return;
        }
    }

    @Override
    public int getInterfaceId(String name) {
        // Only the one interface uie_IXmlNodeSet is offered, with id 0. Any other name gives -1.
        if (InterfaceName.compareTo(name) == 0) {
            return 0;
        }
        return -1;
    }

    /**
     * Maps the cursor to a node index in xml. It returns -1 when there is no set or the cursor
     * lies outside it, as it does after reset.
     */
    public int getCurrent() {
        if (this.currentSet == null || this.current >= this.currentSet.length || this.current < 0) {
            return -1;
        }
        return this.currentSet[this.current];
    }

    public void setXMLNodeData(uie_XmlData d, int[] set) {
        this.xml = d;
        // Takes a reference on the document for as long as this node set uses it, and release
        // hands it back.
        getServices().addRefInstance(this.xml);
        this.currentSet = set;
    }

    /**
     * Advances only when another entry follows. With 3 entries and current at 2, current + 1 is 3,
     * so it returns false and current stays at 2.
     */
    public boolean next() {
        boolean inbounds;
        if (this.currentSet == null || this.currentSet.length <= 0 || this.current + 1 >= this.currentSet.length) {
            inbounds = false;
        } else {
            inbounds = true;
        }
        if (inbounds) {
            this.current++;
        }
        return inbounds;
    }

    @Override
    public void release() {
        getServices().releaseInstance(this.xml);
    }
}
