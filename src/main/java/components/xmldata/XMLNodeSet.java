/*
 * Exposes a list of node ids from an XMLData object to scripts as a cursor. call() dispatches on
 * the function index, and every value, name, existence and select query is passed to xml with the
 * node id under the cursor as its starting node. The cursor starts before the first entry; next()
 * advances it one step, MOVETO sets it directly and RESET rewinds it. setXMLNodeData must run
 * before any query because it supplies both xml and the id array; it also adds a reference to xml
 * through the services, and release() gives that reference back.
 */
package components.xmldata;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.util.Vector;

public class XMLNodeSet extends Component {
	private static final String InterfaceName = "XMLNodeSet"; 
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
	
	private static Boolean BOOLEAN_FALSE = new Boolean(false);
	private static Boolean BOOLEAN_TRUE = new Boolean(true);
	
	/**
	 * Position within currentSet, not a node id. -1 means before the first entry, so getCurrent
	 * yields -1 until next() or MOVETO succeeds.
	 */
	private int current = -1;
	/**
	 * Node ids that make up this set, as handed in by setXMLNodeData.
	 */
	private int[] currentSet = null;
	private XMLData xml;
	private Vector nodes;
	
	/**
	 * Constructor
	 * @param player Uie player implementation details passed in
	 */	
	public XMLNodeSet(Object player)
	{
		super(player);
	}

	/* (non-Javadoc)
	 * @see com.dalvavan.player.component.Component#call(int, int, com.dalvavan.player.component.CallContext)
	 */
	public void call(int ifxId, int functionIndex, CallContext callContext) {
		Object[] parameters;
		// Only functionIndex picks the operation; ifxId is not checked because getInterfaceId only
		// ever hands out id 0.
		switch (functionIndex)
		{
		case FUNCTION_GETVALUE:
		{
			// Each string query asks the context for one string argument; when getParameters
			// returns false, no return value is set.
			parameters = new Object[1];
			parameters[0] = TYPE_STRING;
			if (callContext.getParameters(parameters))
				callContext.setReturnValue(xml.getValue(getCurrent(),(String)parameters[0]));
			break;
		}
		case FUNCTION_GETINTVALUE:
		{
			parameters = new Object[1];
			parameters[0] = TYPE_STRING;
			if (callContext.getParameters(parameters))
				callContext.setReturnValue(xml.getIntValue(getCurrent(),(String)parameters[0]));
			break;
		}
		case FUNCTION_GETBOOLVALUE:
		{
			parameters = new Object[1];
			parameters[0] = TYPE_STRING;
			if (callContext.getParameters(parameters))
				callContext.setReturnValue(xml.getBooleanValue(getCurrent(),(String)parameters[0]));
			break;
		}
		case FUNCTION_GETNAME:
		{
			parameters = new Object[1];
			parameters[0] = TYPE_STRING;
			if(callContext.getParameters(parameters))
				callContext.setReturnValue(xml.getName(getCurrent(), (String)parameters[0]));
			break;
		}
		case FUNCTION_EXISTS:
		{
			parameters = new Object[1];
			parameters[0] = TYPE_STRING;
			if(callContext.getParameters(parameters))
			{
				// A negative id from getSingleNode means the path matched nothing.
				int n = xml.getSingleNode(getCurrent(),(String)parameters[0]);
				callContext.setReturnValue(new Boolean(n>=0));
			}
			break;
		}
		case FUNCTION_SELECT:
		{
			parameters = new Object[1];
			parameters[0] = TYPE_STRING;
			if(callContext.getParameters(parameters))
			{
				XMLNodeSet ns = xml.select(getCurrent(), (String)parameters[0]);
				// The new set is returned to the script as interface 0, the only interface
				// getInterfaceId recognises.
				callContext.setReturnValue(new InterfaceReference(ns,0));
			}
			break;
		}
		case FUNCTION_NEXT:
		{
			callContext.setReturnValue(next() ? BOOLEAN_TRUE : BOOLEAN_FALSE);
			break;
		}
		case FUNCTION_RESET:
		{
			// Back to before the first entry, so the next next() lands on entry 0.
			current = -1;
			break;
		}
		case FUNCTION_GETCOUNT:
		{
			callContext.setReturnValue(new Integer(currentSet.length));
			break;
		}
		case FUNCTION_GETCURRENT:
		{
			callContext.setReturnValue(new Integer(current));
			break;
		}
		case FUNCTION_MOVETO:
		{
			parameters = new Object[1];
			parameters[0] = TYPE_INTEGER;
			if(callContext.getParameters(parameters))
			{
				int index = ((Integer)parameters[0]).intValue();
				// An index outside the set leaves the cursor unchanged and returns false; with 3
				// ids, 2 is accepted and 3 is rejected.
				boolean valid = (currentSet!=null && currentSet.length>0 && index >= 0 && index < currentSet.length);
				if(valid)current = index;
				callContext.setReturnValue(new Boolean(valid));
			}
			break;
		}
		default:
		{
			callContext.signalUJMLException();
			break;
		}
		}
	}

	/* (non-Javadoc)
	 * @see com.dalvavan.player.component.Component#getInterfaceId(java.lang.String)
	 */
	public int getInterfaceId(String ifxName) {
		// Only the exact name XMLNodeSet maps to interface 0; any other name gives -1.
		return InterfaceName.compareTo(ifxName)==0 ? 0 : -1;
	}
	
	/**
	 * Maps the cursor position to the node id stored there. It returns -1 when the cursor is
	 * before the start or past the end, or when there is no set.
	 */
	public int getCurrent()
	{
		return (currentSet!=null && current < currentSet.length && current >= 0) ? currentSet[current] : -1;
	}
	
	/**
	 * Takes a reference on d through the services so that the data stays available to later
	 * queries; release() balances it.
	 */
	public void setXMLNodeData(XMLData d, int[] set)
	{
		xml = d;
		getServices().addRefInstance(xml);
		currentSet = set;
	}
	
	/**
	 * Advances only when another entry exists: with 2 ids, current goes -1, 0, 1, and a third call
	 * returns false and leaves current at 1.
	 */
	public boolean next()
	{
		boolean hasNext =  (currentSet!=null && currentSet.length>0 && current + 1 < currentSet.length);
		if(hasNext) current++;
		return hasNext;
	}
	
	/**
	 * Gives back the reference taken on xml in setXMLNodeData.
	 */
	public void release()
	{
		getServices().releaseInstance(xml);
	}
}
