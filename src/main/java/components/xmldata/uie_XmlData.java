/*
 * Holds an XML document as a flat, document-order list of Node records, each tagged with a nesting
 * depth, and answers slash-path queries against it. A builder fills the list through pushElement,
 * pushAttribute, pushValue and popElement, or replaces it through init; done trims the storage.
 * Queries take a starting node index, with -1 meaning the document root, and a path. getSingleNode
 * and select walk the path step by step through getNodeList and filter with bracket qualifiers
 * through testQualifier. The value getters then turn the first match into text, a number or a
 * boolean, and call() exposes them to scripts starting from the root.
 */
package components.xmldata;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.util.Vector;

/**
 * XML data container
 */
public class uie_XmlData extends Component {
	/**
	 * One list entry. An element has a name and a null value, an attribute has a name starting
	 * with @ and a value, and text has a null name and a value.
	 */
	public class Node {
		String _name;
		String _value;
		int _depth;
		public Node(int depth, String name, String value)
		{
			_depth = depth;
			_name = name;
			_value = value;
		}
		public String getName()
		{
			return _name;
		}
		public String getValue()
		{
			return _value;
		}
		public int getDepth()
		{
			return _depth;
		}
	}
	
	private static final String InterfaceName = "uie_IXmlData"; 
	private static final int FUNCTION_GETID = 0;
	private static final int FUNCTION_GETVALUE = 1;
	private static final int FUNCTION_GETINTVALUE = 2;
	private static final int FUNCTION_GETBOOLVALUE = 3;
	private static final int FUNCTION_GETNAME = 4;
	private static final int FUNCTION_EXISTS = 5;
	private static final int FUNCTION_SELECT = 6;
	private static final int FUNCTION_GETCOUNT = 7;
	
	private static Integer INT_ZERO = new Integer(0);
	private static Boolean BOOLEAN_FALSE = new Boolean(false);
	private static Boolean BOOLEAN_TRUE = new Boolean(true);
	/**
	 * Path tokens: . and .. step to self and parent, * matches any element, @* matches any
	 * attribute, and / separates steps.
	 */
	private static final String SELF = ".";
	private static final String PARENT = "..";
	private static final String ALL = "*";
	private static final String ALL_ATTRIBUTES = "@*";
	private static final String EMPTY = "";
	private static final String ATTRIBUTE = "@";
	private static final String PATH = "/";
	private static final String STR_FALSE = "false";
	
	private String id;
	private Vector nodes = new Vector();
	/**
	 * Depth given to the next pushed entry; pushElement raises it and popElement lowers it.
	 */
	private int depth = 0;
	
	/**
	 * Constructor
	 * @param player Uie player implementation details passed in
	 */	
	public uie_XmlData(Object player)
	{
		super(player);
	}
	
	/**
	 * Replaces the whole list and resets depth, so further pushes append at top level.
	 */
	public void init(Vector newNodes, String newId)
	{
		nodes = newNodes;
		id = newId;
		depth = 0;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvavan.player.component.Component#call(int, int, com.dalvavan.player.component.CallContext)
	 */
	public void call(int ifxId, int functionIndex, CallContext callContext) {
		Object[] parameters;
		switch (functionIndex)
		{
			case FUNCTION_GETID:
			{
				callContext.setReturnValue(id);
				break;
			}
			case FUNCTION_GETVALUE:
			{
				parameters = new Object[1];
				parameters[0] = TYPE_STRING;
				if (callContext.getParameters(parameters))
				{
					// -1 starts the path at the document root.
					String result = getValue(-1,(String)parameters[0]); 
					callContext.setReturnValue(result);
				}
				break;
			}
			case FUNCTION_GETINTVALUE:
			{
				parameters = new Object[1];
				parameters[0] = TYPE_STRING;
				if (callContext.getParameters(parameters))
				{
					Integer result = getIntValue(-1,(String)parameters[0]); 
					callContext.setReturnValue(result);
				}
				break;
			}
			case FUNCTION_GETBOOLVALUE:
			{
				parameters = new Object[1];
				parameters[0] = TYPE_STRING;
				if (callContext.getParameters(parameters))
				{
					Boolean result = getBooleanValue(-1,(String)parameters[0]); 
					callContext.setReturnValue(result);
				}
				break;
			}
			case FUNCTION_GETNAME:
			{
			
				parameters = new Object[1];
				parameters[0] = TYPE_STRING;
				if(callContext.getParameters(parameters))
				{
					callContext.setReturnValue(getName(-1, (String)parameters[0]));
				}
				break;
			}
			case FUNCTION_EXISTS:
			{
			
				parameters = new Object[1];
				parameters[0] = TYPE_STRING;
				if(callContext.getParameters(parameters))
				{
					int n = getSingleNode(-1,(String)parameters[0]);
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
					uie_XmlNodeSet ns = select(-1, (String)parameters[0]);
					callContext.setReturnValue(new InterfaceReference(ns,0));
				}
				break;
			}
			case FUNCTION_GETCOUNT:
			{
				// Counts every flat entry, attributes and text included, not only elements.
				callContext.setReturnValue(new Integer(nodes.size()));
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
		return InterfaceName.compareTo(ifxName)==0 ? 0 : -1;
	}
	
	public void done()
	{
		nodes.trimToSize();
	}
	
	public void pushElement(String name)
	{
		// The element sits at the current depth, and depth then rises so its attributes, text and
		// children are recorded one level deeper until popElement.
		nodes.addElement(new Node(depth, name, null));
		depth++;
	}
	
	public void pushAttribute(String name, String value)
	{
		nodes.addElement(new Node(depth, ATTRIBUTE + name, value));
	}
	
	public void pushValue(String value)
	{
		nodes.addElement(new Node(depth, null, value));
	}
	
	public void popElement()
	{
		// Clamped at zero so an unmatched pop cannot produce negative depths.
		depth = Math.max(0, depth - 1);
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String _id)
	{
		id = _id;
	}
	
	/**
	 * An attribute yields its own value. Otherwise the method concatenates every text entry after
	 * nodeId up to the first entry at the same or a lower depth, so nested text is included:
	 * <a>x<b>y</b></a> gives xy.
	 */
	private String getTextValue(int nodeId)
	{
		StringBuffer sb = new StringBuffer();
		Node childNode, currentNode = getNode(nodeId);
		if(currentNode!=null && currentNode.getName()!=null && currentNode.getName().startsWith(ATTRIBUTE))
		{
			return currentNode.getValue();
		}
		int i = nodeId + 1;
		if(i < nodes.size())
		{
			do
			{
				childNode = getNode(i);
				if(childNode.getDepth() <= currentNode.getDepth()) break;
				if(childNode.getName()==null) sb.append(childNode.getValue());
				else if(childNode.getName().startsWith(ATTRIBUTE))
				{
				}
				i++;
			}
			while(i < nodes.size());
		}
		return sb.toString();
	}
	
	public String getValue(int nodeId, String path)
	{
		int id = getSingleNode(nodeId, path);
		// Empty text when the path matches nothing.
		return (id>=0) ? getTextValue(id) : EMPTY;
	}
	
	/**
	 * Reads hex digits with no sign or prefix; any other character returns 0. Each digit doubles
	 * the result four times, which is a 4-bit shift, then adds the digit, so "1F" gives 1 and then
	 * 16+15=31. If doubling or adding makes the result drop below its previous value, the number
	 * has passed int range and 0 is returned.
	 */
	private int strHexToInt(String n)
	{
		int result = 0;
		int c,prv,d,i,j;
		prv = result;
		for(i=0;i<n.length();i++)
		{
			c = n.charAt(i);
			if('0' <= c && c <= '9') d = c - '0';
			else if('A' <= c && c <= 'F') d = c - 'A' + 10;
			else if('a' <= c && c <= 'f') d = c - 'a' + 10;
			else return 0;
			for(j=0;j<4;j++)
			{
				result *= 2;
				if(result < prv)
				{
					//overflow
					result = -16;
					break;
				}
			}
			result += d;
			if(result < prv)
			{
				//overflow
				return 0;
			}
			prv = result;
		}
		return result;
	}
	
	public Integer getIntValue(int nodeId, String path)
	{
		String result = getValue(nodeId, path);
		// Text that starts with 0x is read as hex; anything else must parse as a decimal int, and
		// unparsable text, including empty text, gives 0.
		if(result!=null && result.startsWith("0x")) return new Integer(strHexToInt(result.substring(2)));
		try {
			return Integer.valueOf(result);
		}
		catch(NumberFormatException ex)
		{
			return INT_ZERO;
		}
	}
	
	public Boolean getBooleanValue(int nodeId, String path)
	{
		String result = getValue(nodeId, path);
		// Everything except empty text and the exact string false counts as true, so "0" and "no"
		// are true.
		return (result!=null && !result.equals(EMPTY) && !result.equals(STR_FALSE)) ? BOOLEAN_TRUE : BOOLEAN_FALSE;
	}
	
	/**
	 * Resolves a path to the lowest-indexed match, or -1. A leading / restarts at the root, and an
	 * empty path means the start node itself. Each step replaces the candidate list with the
	 * matching children of all candidates and then applies any bracket qualifier.
	 */
	public int getSingleNode(int nodeId, String path)
	{
		int i, max, ids[];
		boolean allChildren = false;
		if(path==null) return -1;
		if(path.startsWith(PATH)) 
		{
			nodeId = -1;
			path = path.substring(1);
		}
		else if(path.equals(EMPTY)) path = SELF;
		String tree[] = split(path, PATH);
		if(tree==null || tree.length==0) return -1;
		Object qualifier;

		int nodes[] = new int[1];
		nodes[0] = nodeId;
		for(i=0;i<tree.length&&nodes.length>0;i++)
		{
			ids = nodes;
			nodes = new int[0];
			qualifier = getQualifier(tree[i]);
			// The bracket part is cut off so that only the bare name is compared.
			if(tree[i].indexOf('[')>=0)
			{
				tree[i] = tree[i].substring(0,tree[i].indexOf('['));
			}
			// A numeric qualifier also caps how many matches getNodeList collects under each
			// parent.
			max = (qualifier instanceof Integer) ? ((Integer)qualifier).intValue() : 0;
			// An empty step comes from a double slash, as a//b splits into a, empty, b. The
			// candidates are kept, and the following step searches all descendants instead of
			// direct children.
			if(tree[i].equals(EMPTY))
			{
				allChildren = true;
				nodes = ids;
			}
			else
			{
				for(int j=0;j<ids.length;j++)
				{
					nodes = addToArray(nodes, getNodeList(ids[j], tree[i], max, allChildren));
					// On the last unqualified step the first parent that yields any match is
					// enough, because only one node is returned.
					if(qualifier==null && (nodes.length>0 && i==tree.length-1)) break;
				}
				if(qualifier!=null)
				{
					nodes = testQualifier(nodes, qualifier, i==tree.length-1);
				}
				allChildren = false;
			}
		}
		// Candidates are kept in ascending order, so nodes[0] is the earliest match in document
		// order.
		return nodes.length==0 ? -1 : nodes[0];
	}

	/**
	 * Walks the path the same way as getSingleNode but keeps every match, with no early stop and
	 * no shortcut for an empty path. The matches go into a uie_XmlNodeSet created through the
	 * services.
	 */
	public uie_XmlNodeSet select(int nodeId, String path)
	{
		uie_XmlNodeSet nodeSet = (uie_XmlNodeSet)getServices().createInstance("uie_XmlNodeSet");
		int i, max, ids[];
		boolean allChildren = false;
		int[] nodes = new int[0];
		if(path.startsWith(PATH)) 
		{
			nodeId = -1;
			path = path.substring(1);
		}
		String tree[] = split(path, PATH);
		if( tree==null || tree.length==0)
		{
			nodeSet.setXMLNodeData(this, nodes);
			getServices().releaseInstance(nodeSet);
			return nodeSet;
		}
		Object qualifier;

		nodes = new int[1];
		nodes[0] = nodeId;
		for(i=0;i<tree.length&&nodes.length>0;i++)
		{
			ids = nodes;
			nodes = new int[0];
			qualifier = getQualifier(tree[i]);
			if(tree[i].indexOf('[')>=0)
			{
				tree[i] = tree[i].substring(0,tree[i].indexOf('['));
			}
			max = (qualifier instanceof Integer) ? ((Integer)qualifier).intValue() : 0;
			if(tree[i].equals(EMPTY))
			{
				allChildren = true;
				nodes = ids;
			}
			else
			{
				for(int j=0;j<ids.length;j++)
				{
					nodes = addToArray(nodes, getNodeList(ids[j], tree[i], max, allChildren));
				}
				if(qualifier!=null)
				{
					// findOne is false so that a string qualifier keeps every passing node.
					nodes = testQualifier(nodes, qualifier, false);
				}
				allChildren = false;
			}
		}
		nodeSet.setXMLNodeData(this, nodes);
		getServices().releaseInstance(nodeSet);
		return nodeSet;
	}
	
	public String getName(int nodeId, String path)
	{
		int id;
		id = getSingleNode(nodeId, path);
		Node n = getNode(id);
		// Empty both when the path matches nothing and when it lands on a text entry, which has no
		// name.
		return (n==null) ? EMPTY : (n.getName()==null) ? EMPTY : n.getName();
	}
	
	private Node getNode(int id)
	{
		// Null for -1 and for any index outside the list.
		return (id >= 0 && id < nodes.size()) ? ((Node)nodes.elementAt(id)) : null;
	}
	
	/**
	 * Returns matching ids in ascending order. The name . gives the node itself, with the root
	 * mapped to 0. The name .. walks back to the nearest earlier entry of smaller depth, stopping
	 * at 0. Any other name scans forward through the subtree of id. From the root only depth-0
	 * entries match, and from a node only depth+1 entries match, unless allChildren admits any
	 * depth. * matches elements but never attributes, @* matches attributes, and text entries
	 * never match.
	 */
	private int[] getNodeList(int id, String name, int max, boolean allChildren)
	{
		int i, ids[] = new int[0], k; 
		Node c, n = getNode(id);
		if(name==null)
		{
			
		}
		else if(name.equals(SELF))
		{
			ids = new int[1];
			ids[0] = Math.max(id, 0);
		}
		else if(name.equals(PARENT))
		{
			if(id>0 && n.getDepth()!=0)
			{
				k = id-1;
				c = getNode(k);
				while(k>0 && c.getDepth()>=n.getDepth())
				{
					k--;
					c = getNode(k);
				}
				ids = new int[1];
				ids[0] = k;
			}
		}
		else
		{
			i = id + 1;
			// max of 0 or less means no cap.
			while(i < nodes.size() && (max<=0 || (max>0 && ids.length<max)))
			{
				c = getNode(i);
				// Leaving the subtree ends the scan; from the root (id -1) it runs to the end of
				// the list.
				if(c==null || (id>=0 && c.getDepth() <= n.getDepth())) break;
				if((
					allChildren ||
					((id<0 && c.getDepth()==0) ||
					(id>=0 && c.getDepth()==n.getDepth()+1))
					) && c.getName()!=null)
				{
					if(c.getName().equals(name) || (name.equals(ALL) && !c.getName().startsWith(ATTRIBUTE)))
					{
						ids = addToArray(ids,i);
					}
					else if(name.equals(ALL_ATTRIBUTES) && c.getName().startsWith(ATTRIBUTE))
					{
						ids = addToArray(ids,i);
					}
				}
				i++;
			}
		}
		return ids;
	}
	
	/**
	 * A numeric qualifier is a 1-based position: [2] keeps ids[1], and an out-of-range position
	 * gives an empty array. The string * keeps all ids, and @* keeps ids whose next entry is an
	 * attribute. Any other string is resolved as a path from each id, so a[b] keeps the a nodes
	 * that have a b child. With findOne the loop stops after the first kept id.
	 */
	private int[] testQualifier(int[] ids, Object qualifier, boolean findOne)
	{
		int i, index;
		Node nx;
		if(ids==null || ids.length==0) return new int[0];
		int[] t = new int[0];
		if(qualifier==null) return ids;
		if(qualifier instanceof Integer)
		{
			index = ((Integer)qualifier).intValue() - 1;
			if(index>=0 && index<ids.length)
			{
				t = new int[1];
				t[0] = ids[index];
			}
		}
		else if(qualifier instanceof String)
		{
			String q = (String)qualifier;
			if(q.equals(ALL)) return ids;
			if(q.equals(ALL_ATTRIBUTES))
			{
				for(i=0;i<ids.length;i++)
				{
					// an element's attributes directly follow it
					nx = getNode(ids[i]+1);
					if(nx!=null && nx.getName()!=null && nx.getName().startsWith(ATTRIBUTE))
					{
						t = addToArray(t, ids[i]);
					}
					if(findOne && t.length>0) break;
				}
				return t;
			}
			for(i=0;i<ids.length;i++)
			{
				if(getSingleNode(ids[i], (String)qualifier)!=-1)
				{
					t = addToArray(t, ids[i]);
				}
				if(findOne && t.length>0) break;
			}
			return t;
		}
		else
		{
			return ids;
		}
		return t;
	}
	
	/**
	 * Takes the text between the first [ and the next ]. All-digit text becomes an Integer; other
	 * text becomes a String cut before any / or inner [ after its first character, so item[name/x]
	 * gives name. Null is returned when there is no bracket, the bracket is the first character, ]
	 * is missing or the brackets are empty.
	 */
	private Object getQualifier(String s)
	{
		int lb = s.indexOf('['), rb;
		String qualifier = null;
		if(lb>0)
		{
			rb = s.indexOf(']',lb);
			if(rb>lb)
			{
				qualifier = s.substring(lb+1, rb).trim();
				if(qualifier.length()==0) qualifier = null;
			}
			if(qualifier==null) return null;
			if(isNumber(qualifier))
			{
				try {
					return Integer.valueOf(qualifier);
				}
				catch(NumberFormatException ex)
				{
					//nothing, the value is not an integer
				}
			}
			if(qualifier.indexOf('/')>0) qualifier = qualifier.substring(0, qualifier.indexOf('/'));
			if(qualifier.indexOf('[')>0) qualifier = qualifier.substring(0, qualifier.indexOf('['));
			return qualifier;
		}
		return null;
	}
	
	/**
	 * Digits only with no sign, so -1 is treated as a path rather than a position.
	 */
	private boolean isNumber(String s)
	{
		if(s==null || s.length()==0) return false;
		boolean isdigit = true;
		for(int i=0;isdigit && i<s.length();i++)
		{
			isdigit = Character.isDigit(s.charAt(i));
		}
		return isdigit;
	}
	
	/**
	 * Splits on every delimiter and keeps empty segments between adjacent delimiters; a trailing
	 * delimiter adds nothing. The result has at least one element: "a/b" gives [a, b], "a//b"
	 * gives [a, "", b], and "" gives [""].
	 */
	private static String[] split(String str, String delimeter)
	{
		String[] c = new String[0];
		int i, k;
		do
		{
			i = str.indexOf(delimeter);
			String d = (i>=0) ? str.substring(0, i) : str;
			String[] e = new String[c.length+1];
			for(k=0;k<c.length;k++) e[k] = c[k];
			e[e.length-1] = d;
			c = e;
			str = str.substring(i + delimeter.length(),str.length());
		}
		while( str.length()!=0 && i>=0);
		return c;
	}
	
	/**
	 * Inserts value into an ascending array and skips duplicates. Whenever value is smaller than
	 * an element, the two are swapped, so larger values shift right: [2,5] plus 3 gives [2,3,5].
	 */
	private static int[] addToArray(int[] array, int value)
	{
		for( int k=0; k < array.length;k++)
		{
			if(array[k]==value) return array;
		}
		int[] tid = new int[array.length+1];
		for(int k=0;k < array.length;k++)
		{
			if(value < array[k])
			{
				int temp = value;
				value = array[k];
				array[k] = temp;
			}
			tid[k] = array[k];
		}
		tid[array.length] = value;
		return tid;
	}
	
	/**
	 * Merges two ascending arrays into one ascending array. Equal heads are taken once, and the
	 * array is then compacted by skipping repeated values: [1,3] and [3,4] give [1,3,4].
	 */
	private static int[] addToArray(int[] array1, int[] array2)
	{
		int a1, a2;
		a1 = a2 = 0;
		int i, j=0;
		int length = array1.length + array2.length;
		int[] union = new int[length];
		int[] temp;
		
		for( i=0;i<union.length;i++)
		{
			if(a1>=array1.length)
			{
				union[i] = array2[a2];
				a2++;
			}
			else if(a2>=array2.length)
			{
				union[i] = array1[a1];
				a1++;
			}
			else if(array1[a1] < array2[a2])
			{
				union[i] = array1[a1];
				a1++;
			}
			else if(array1[a1] > array2[a2])
			{
				union[i] = array2[a2];
				a2++;
			}
			else
			{
				length--;
				union[i] = array1[a1];
				a1++;
			}
		}
		if(length!=union.length)
		{
			temp = new int[length];
			for(i=0;i<length && j<union.length;i++)
			{
				temp[i] = union[j];
				while(j<union.length && temp[i]==union[j])
				{
					j++;
				}
			}
			union = temp;
		}
		return union;
	}
}
