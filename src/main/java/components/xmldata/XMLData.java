package components.xmldata;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.util.Vector;

/**
 * A basic XML object model.
 * This class is a sparse array of external XML document state (a cache).
 * The elements are stored in a flat name, value pair with depth and supports a subset of XPath.
 */
public class XMLData extends Component {
	/**
	 * Returned for a missing node or name, and read as false by getBooleanValue.
	 */
	private static final String EMPTY = "";
	private static final String ALL = "*";
	private static final String SPACE = " ";
	private static final String ATTRIBUTE = "@";
	private static final String ALL_ATTRIBUTES = "@*";
	
	private static final String LT = "<"; // &lt; delimiter 
	private static final String GT = ">"; // &gt; tag close
	private static final String CLOSE_ELEMENT = "</"; // <element></element> tag close with no data
	private static final String OPEN_EQUALS = "=\""; // <element key="value"></element> tag key/value delimiter 
	private static final String CLOSE_EQUALS = "\""; // &quot; value delimiter
	private static final String CLOSE_SINGLE = "/>"; // <element /> tag short hand close without data 
	
	// XPath 
	private static final String SELF = ".";
	private static final String PARENT = "..";
	private static final String PATH = "/";	
	// XPath [...] expressions are handled explicitly in the code

	private static Integer INT_ZERO = new Integer(0);
	private static Boolean BOOLEAN_FALSE = new Boolean(false);
	private static Boolean BOOLEAN_TRUE = new Boolean(true);
	private static final String STR_FALSE = "false";
	
	// Function index constants
	private static final int FUNCTION_GETID = 0;
	private static final int FUNCTION_GETVALUE = 1;
	private static final int FUNCTION_GETINTVALUE = 2;
	private static final int FUNCTION_GETBOOLVALUE= 3;
	private static final int FUNCTION_GETNAME = 4;
	private static final int FUNCTION_EXISTS = 5;
	private static final int FUNCTION_SELECT = 6;
	private static final int FUNCTION_GETCOUNT = 7;

	// Internal members
	private static final String InterfaceName = "XMLData";
	private String id; // component ID
	private Vector nodes = new Vector(); // fast array of name/value/depth objects
	private int depth = 0; // current parsing depth


	/**
	 * Constructor
	 * @param player The pointer to the UJML player
	 */
	public XMLData(Object player)
	{
		super(player);
	}

	/**
	 * {@inheritDoc}
	 */
	public void call(int interfaceId, int index, CallContext context)
	{
		// The interface id is not checked; every id is served as this one interface.
		switch (index) {

		case FUNCTION_GETID:
			context.setReturnValue(id);
			break;


		case FUNCTION_GETVALUE: {
			Object inputArgument[] = { TYPE_STRING };
			if (context.getParameters(inputArgument)) {
				// -1 evaluates the path from the implied root, above all depth-0 elements.
				String result = getValue(-1, (String) inputArgument[0]);
				context.setReturnValue(result);
			}
		}
		break;


		case FUNCTION_GETINTVALUE: {
			Object inputArgument[] = { TYPE_STRING };
			if (context.getParameters(inputArgument)) {
				Integer result = getIntValue(-1, (String) inputArgument[0]);
				context.setReturnValue(result);
			}
		}
		break;


		case FUNCTION_GETBOOLVALUE:	{
			Object inputArgument[] = { TYPE_STRING };
			if (context.getParameters(inputArgument)) {
				Boolean result = getBooleanValue(-1, (String) inputArgument[0]);
				context.setReturnValue(result);
			}
		}
		break;


		case FUNCTION_GETNAME: {
			Object inputArgument[] = { TYPE_STRING };
			if (context.getParameters(inputArgument)) {
				String name = getName(-1, (String) inputArgument[0]);
				context.setReturnValue(name);
			}
		}
		break;


		case FUNCTION_EXISTS: {
			Object inputArgument[] = { TYPE_STRING };
			if (context.getParameters(inputArgument)) {
				boolean result = false;
				int nodeIndex = getSingleNode(-1, (String) inputArgument[0]);
				if (nodeIndex >= 0) result = true;
				context.setReturnValue(new Boolean(result));
			}
		}
		break;


		case FUNCTION_SELECT: {
			Object inputArgument[] = { TYPE_STRING };
			if (context.getParameters(inputArgument)) {
				XMLNodeSet result = select(-1, (String) inputArgument[0]);
				// The node set is handed back to the script as an interface reference with id 0.
				context.setReturnValue(new InterfaceReference(result, 0));
			}
		}
		break;

		case FUNCTION_GETCOUNT:
			// Counts every cached entry, including attributes and text, not only elements.
			context.setReturnValue(new Integer(nodes.size()));
			break;

		default:
			context.signalUJMLException();
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getInterfaceId(String interfaceName)
	{
		return (InterfaceName.compareTo(interfaceName) == 0) ? 0
				: -1;
	}

	// ********************************************************************************************************************
	// Implementation header
	// ********************************************************************************************************************

	/**
	 * Optimizes the vector after pre-processing.
	 */
	public void done() {
		// Call this once the push and pop calls are finished, to drop the spare capacity.
		nodes.trimToSize();
	}

	/**
	 * This is called from the parent service / proxy to add a XML node cache entry.
	 * 
	 * @param name
	 */
	public void pushElement(String name) {
		// Depth is raised after the element is added, so its attributes and text land one level
		// deeper than the element.
		nodes.addElement(new Node(depth, name, null));
		depth++;
	}

	/**
	 * This is called from the parent service / proxy to add a XML attribute node cache entry.
	 * 
	 * @param name
	 * @param value
	 */
	public void pushAttribute(String name, String value) {
		// The "@" prefix is what tells an attribute from an element throughout the lookup and
		// serialize code.
		nodes.addElement(new Node(depth, ATTRIBUTE + name, value));
	}

	/**
	 * This is called from the parent service / proxy to add a XML node value cache entry.
	 * 
	 * @param value
	 */
	public void pushValue(String value) {
		// Pushes a value onto the stack
		nodes.addElement(new Node(depth, null, value));
	}

	/**
	 * This is called from the parent service / proxy to cause the depth to be adjusted as the element is being read.
	 */
	public void popElement() {
		// Clamped at 0, so an unmatched pop cannot make the depth negative.
		depth = Math.max(0, depth - 1);
	}

	// ********************************************************************************************************************
	// Implementation public methods
	// ********************************************************************************************************************

	/**
	 * This method returns the component ID.
	 * 
	 * @return The component ID.
	 */
	public String getId() {
		return id;
	}

	/**
	 * This method sets the component ID.
	 * 
	 * @param _id The component ID.
	 */
	public void setId(String _id) {
		id = _id;
	}

	/**
	 * Closes the innermost open element: as "/>" while its start tag is still open, otherwise with
	 * its end tag. Pops the element and returns the new open tag state, which is always false.
	 */
	private static boolean closeInnermostTag(StringBuffer value, Vector sNames, boolean bOpenTag) {
		if (bOpenTag) {
			value.append(CLOSE_SINGLE);
		} else value.append(CLOSE_ELEMENT
				+ sNames.elementAt(sNames.size() - 1) // element name
				+ GT);
		sNames.removeElementAt(sNames.size() - 1); // pop the element
		return false;
	}

	/**
	 * This function takes the current state of the node and converts it back into an XML string.
	 * 
	 * @param nodeId
	 * @return A serialized string of the calee.
	 */
	private String getTextValue(int nodeId) {
		// Returns an attribute's value as it is, or for an element the serialized markup of its
		// descendants only; the element's own tag is not included. An element with no children
		// gives "".
		StringBuffer value = new StringBuffer();
		int i = nodeId + 1; // index to node following the current
		Node currentNode = getNode(nodeId);

		if (currentNode != null && currentNode.getName() != null && currentNode.getName().startsWith("@")) {
			// return the value if the selected node is an attribute
			return currentNode.getValue();
		} else if (i < nodes.size()) {
			// and generate the children...
			boolean bOpenTag = false; // open tag state
			Vector sNames = new Vector(); // element name stack
			// Child depth minus this depth, compared with the number of open tags, tells how many
			// tags must be closed before a sibling or shallower element opens.
			int nodeDepth = currentNode.getDepth(); // current node's depth

			// the current node represents the element name
			// enumerate over all the child text and elements...
			while (i < nodes.size()) {
				Node childNode = getNode(i); // get the child node

				// while the current node is a child
				if (childNode.getDepth() > currentNode.getDepth()) {
					// a text or element node: while this node's depth is less than or equal
					// to the current node in the stack pop elements off the stack
					while ((childNode.getName() == null || !childNode.getName().startsWith(ATTRIBUTE))
							&& childNode.getDepth() - nodeDepth <= sNames.size()) {
						bOpenTag = closeInnermostTag(value, sNames, bOpenTag);
					}
					if (childNode.getName() == null) {
						// close off pending tag attribute(s)
						if (bOpenTag) {
							value.append(GT);
							bOpenTag = false;
						}
						// serialize the child name
						value.append(childNode.getValue());
					} else {
						if (childNode.getName().startsWith(ATTRIBUTE)) {
							// inline attributes if an open tag is active
							if (bOpenTag) {
								// An attribute is written only while its element's start tag is
								// still open; otherwise it is dropped.
								value.append(SPACE + childNode.getName().substring(1) + OPEN_EQUALS + childNode.getValue() + CLOSE_EQUALS);
							}
						} else {
							// otherwise an element
							// close off pending tag attribute(s)
							if (bOpenTag) value.append(GT);
							// open a new pending tag
							bOpenTag = true;
							value.append(LT + childNode.getName());
							// keep track of the string 
							sNames.addElement(childNode.getName());
						}
					}
				} else {
					// current node is not a child - go
					break;
				}

				// on to the next element in the collection
				i++;
			}

			// now close out any remaining tags not processed above
			while (sNames.size() > 0) {
				bOpenTag = closeInnermostTag(value, sNames, bOpenTag);
			}
			sNames.removeAllElements(); // clear the vector
		}

		return value.toString();
	}

	/**
	 * Retrieves the value of the attribute node or text from the specified element path
	 * relative to the root if index == -1.
	 * 
	 * @param index
	 * @return The text representation of the attribute node's value or the text from the specified element path.
	 */
	public String getValue(int index, String path) {
		index = getSingleNode(index, path); // get the index
		return index >= 0 ? getTextValue(index) : EMPTY; // return empty string if no index
	}

	/**
	 * Retrieves the value of the attribute node or text from the specified element path
	 * relative to the root if index == -1.
	 * 
	 * @param index Current virtual node reference index.
	 * @param path XPath expression relative to the specified index.
	 * @return The parsed Integer, or zero if the text is not a number.
	 */
	public Integer getIntValue(int index, String path) {
		String value = getValue(index, path); // get the text value
		try {
			// get the value as an integer (throws rnfe)
			value = value.startsWith("0x") ? Integer.toString(Integer.valueOf(value.substring(2), 16).intValue()) : value;
			return Integer.valueOf(value);
		} catch (NumberFormatException rnfex) {}
		return INT_ZERO; // no zeroid index
	}

	/**
	 * Retrieves the value of the attribute node or text from the specified element path
	 * relative to the root if index == -1.
	 * 
	 * @param index Virtual nodeset reference index or -1 for rooted selection from the implied root.
	 * @param xpath XPath expression.
	 * @return
	 */
	public Boolean getBooleanValue(int index, String xpath) {
		String value = getValue(index, xpath); // get the text value
		// Only "", null or exactly "false" are false; "0" or "no" count as true.
		return value == null
				|| value.equals(EMPTY)
				|| value.equals(STR_FALSE) ?
						BOOLEAN_FALSE : BOOLEAN_TRUE;
	}

	/**
	 * Selects a single node from the specified index and xpath.
	 * 
	 * @param index Virtual nodeset reference index or -1 for rooted selection from the implied root.
	 * @param xpath XPath expression.
	 * @return The cache selected abstract tree node index.
	 */
	public int getSingleNode(int index, String xpath) {
		if (xpath == null)
			return -1;

		// If the xpath is rooted, resolve relative to the implied root (index = -1)
		if (xpath.startsWith(PATH)) {
			// A leading "/" discards the given index and starts again from the implied root.
			index = -1;
			xpath = xpath.substring(1);
		} else if (xpath.equals(EMPTY)) {
			xpath = SELF; // normalize to a self xpath expression
		}

		// Split the Xpath expression into tokens
		String tokens[] = split(xpath, PATH);
		if (tokens == null || tokens.length == 0)
			return -1; // a zeroid path

		// Start with a specified root node and find its children
		int indices[] = new int[] { index };
		boolean bAll = false;

		// Follow the path from top to bottom
		for (int i = 0; i < tokens.length && indices.length > 0; i++) {
			int savedn[] = indices;
			indices = new int[0]; 

			// If the index number is a qualifier, increment the position
			Object indexQualifier = getQualifier(tokens[i]);
			// The qualifier is read before the bracket is cut off, since getQualifier needs the
			// "[...]" part.
			if (tokens[i].indexOf('[') >= 0)
				tokens[i] = tokens[i].substring(0, tokens[i].indexOf('['));

			// xpath index qualifier
			int n = indexQualifier instanceof Integer ? ((Integer) indexQualifier).intValue() : 0;

			// an empty token (//) searches all descendants of the current nodes
			if (tokens[i].equals(EMPTY)) {
				bAll = true;
				indices = savedn;
			} else {
				// otherwise probe
				for (int x = 0; x < savedn.length; x++) {
					indices = addToArray(indices, getNodeList(savedn[x], tokens[i], n, bAll));

					// if xpath searching is not specified speed up the search and return the first index
					if (indexQualifier == null && indices.length > 0 && i == tokens.length - 1)
						break;
				}
				// As xpath may specify any reference {indexNumber|attribute|element}, probe all
				if (indexQualifier != null)
					indices = testQualifier(indices, indexQualifier, i == tokens.length - 1);
				bAll = false;
			}
		}

		// Return the first index if necessary only - valid xpath only
		index = indices.length == 0 ? -1 : indices[0];

		return index;
	}

	/**
	 * Selects a multiple nodes from the specified index and xpath.
	 * 
	 * @param index Virtual nodeset reference index or -1 for rooted selection from the implied root.
	 * @param xpath XPath expression.
	 * @return The cache selected scripting interface index.
	 */
	public XMLNodeSet select(int index, String xpath) {
		// The set is released back to the services straight away, but this instance is still
		// filled and returned; its lifetime is left to the player.
		XMLNodeSet nodeSet = (XMLNodeSet) getServices().createInstance("XMLNodeSet");

		int indices[] = new int[0];
		boolean bAll = false;

		// If the xpath is rooted, explicitly set the index to the implied root
		if (xpath.startsWith(PATH)) {
			index = -1;
			xpath = xpath.substring(1);
		}

		// Split the Xpath expression into tokens
		String tokens[] = split(xpath, PATH);
		if (tokens == null || tokens.length == 0) {
			// a zeroid path
			nodeSet.setXMLNodeData(this, indices);
			getServices().releaseInstance(nodeSet);
			return nodeSet;
		}

		// Start with a specified root node and find its children
		indices = new int[] { index };

		// Follow the path from top to bottom
		for (int i = 0; i < tokens.length && indices.length > 0; i++) {
			int savedn[] = indices;
			indices = new int[0]; 

			// If the index number is a qualifier, increment the position
			Object indexQualifier = getQualifier(tokens[i]);
			if (tokens[i].indexOf('[') >= 0)
				tokens[i] = tokens[i].substring(0, tokens[i].indexOf('['));

			// xpath index qualifier
			int n = indexQualifier instanceof Integer ? ((Integer) indexQualifier).intValue() : 0;

			// an empty token (//) searches all descendants of the current nodes
			if (tokens[i].equals(EMPTY)) {
				bAll = true;
				indices = savedn;
			} else {
				// otherwise probe for names
				for (int x = 0; x < savedn.length; x++) {
					indices = addToArray(indices, getNodeList(savedn[x], tokens[i], n, bAll));
				}
				// As xpath may specify any reference {indexNumber|attribute|element}, probe all
				if (indexQualifier != null)
					indices = testQualifier(indices, indexQualifier, false);
				bAll = false;
			}
		}

		// Return the virtual nodeset reference index and from which the subsequent selections will be made from 
		nodeSet.setXMLNodeData(this, indices);
		getServices().releaseInstance(nodeSet);

		return nodeSet;
	}

	/**
	 * Retrieves the name of the XML node relative to the root if index == -1.
	 * 
	 * @param index Virtual nodeset reference index or -1 for rooted selection from the implied root.
	 * @param xpath XPath expression.
	 * @return The name of the attribute or element node's name.
	 */
	public String getName(int index, String xpath) {
		index = getSingleNode(index, xpath); // get the index
		Node n = getNode(index);
		return n == null ? EMPTY : n.getName() == null ? EMPTY : n.getName();
	}

	// ********************************************************************************************************************
	// Implementation - Private interface
	// ********************************************************************************************************************

	/**
	 * Retrieves the cached node at the specified offset.
	 * 
	 * @param n Virtual nodeset reference index
	 * @return The null or abstract cache scripting interface index from the specified index.
	 */
	private Node getNode(int n) {
		// Any index out of range, -1 included, gives null, never an exception.
		return n >= 0 && n < nodes.size() ? (Node) nodes.elementAt(n) : null;
	}

	/**
	 * Stateful probe to discover and return the elements vector index from the starting position to the next index.
	 * 
	 * @param n Virtual nodeset reference index or -1 for the implied root.
	 * @param nodeName The name to match, ".", "..", "*" or "@*".
	 * @param num Maximum number of indices to collect, or 0 for no limit.
	 * @param bAll True if descendants at any depth are matched, otherwise only direct children.
	 * @return The cached scripting interface index of cached abstract tree node index.
	 */
	private int[] getNodeList(int n, String nodeName, int num, boolean bAll) {
		int[] indices = new int[0];
		int ni;

		Node currentNode = getNode(n);

		if (nodeName != null) {
			if (nodeName.equals(SELF))
				indices = new int[]{Math.max(n,0)}; // returns the current node
			else if (nodeName.equals(PARENT)) {
				// From the root or a depth-0 node, ".." matches nothing.
				if (n > 0 && currentNode.getDepth() != 0) {
					// the next element back with a depth - 1
					ni = n - 1;
					Node nextNode = getNode(ni);

					// find the previous node at the next smallest depth from the current node
					while (true) {
						if (ni > 0 && nextNode.getDepth() >= currentNode.getDepth()) {
							ni--;
							nextNode = getNode(ni);
						} else break;
					}

					// possibly zeroid path
					indices = new int[]{ni};
				}
			} else { // explicit named node
				ni = n + 1; // n & d are the base node base node and ni are the indices

				// find the next node at the next smallest depth from the current node
				// allow n == -1 to search the zeroth root element
				while (ni < nodes.size() 
						&& (num <= 0   
								|| (num > 0 && indices.length < num))) {
					Node nextNode = getNode(ni);
					if (nextNode == null) break; // exception...
					else if (n >= 0 && nextNode.getDepth() <= currentNode.getDepth()) break; //we are finished any child searching
					else {
						if (bAll || (n		< 0 && nextNode.getDepth() == 0) || 
								(n		>= 0 && nextNode.getDepth() == currentNode.getDepth() + 1)) {
							if (nextNode.getName() != null) {
								if (nextNode.getName().equals(nodeName)
										||   (nodeName.equals(ALL) && !nextNode.getName().startsWith(ATTRIBUTE))) indices = addToArray(indices, ni);
								else {
									// <element attrib1="" attrib2="" attrib3="" />
									if (nodeName.equals(ALL_ATTRIBUTES) 
											&& nextNode.getName().startsWith(ATTRIBUTE)) 
										indices = addToArray(indices, ni);
								}
							}
						}
					}
					ni ++; // next element in the list 
				}
			}
		}

		return indices;
	}

	/**
	 * Runs the array of indices and truncates the array from element depending on the specified qualifier.
	 * Considered private as it is assumed that the array of indices musy be filtered from the current index
	 * position. Returning all matched indices from the current index position.
	 * 
	 * @param indices Virtual nodeset reference indices
	 * @param qualifier The index item contextual set qualifier
	 * @param bFirst TRUE if only the first index is to be returned
	 * @return An array of indices
	 */
	private int[] testQualifier(int[] indices, Object qualifier, boolean bFirst) {
		if (indices == null || indices.length == 0) return new int[0];
		if (qualifier == null) return indices;

		if (qualifier instanceof Integer) {
			// The position()
			int n = ((Integer) qualifier).intValue() - 1;
			// Positions count from 1: [2] keeps the second index, and [0] or an index out of range
			// keeps none.
			return n >= 0 && n < indices.length ? new int[] { indices[n] } : new int[0];
		} else if (qualifier instanceof String) {
			// Name and attribute qualifier
			String sQualifier = (String) qualifier;

			// one or more children
			if (sQualifier.equals(ALL)) 
				return indices;
			else if (sQualifier.equals(ALL_ATTRIBUTES)) {
				// element followed by one or more attributes
				int ni[] = new int[0];
				for (int n = 0; n < indices.length; n++) {
					// This relies on attributes being stored right after their element, so only
					// the next entry is checked.
					Node nextNode = getNode(indices[n] + 1); // the next node in the list
					if (nextNode != null && nextNode.getName() != null && nextNode.getName().startsWith(ATTRIBUTE))
						ni = addToArray(ni, indices[n]);
					if (bFirst && ni.length > 0)
						break;
				}
				return ni;
			} else {
				// attribute or element specified with an ordered set qualifier
				int ni[] = new int[0];
				for (int n = 0; n < indices.length; n++) {
					// A name qualifier keeps a node only if a path can be resolved under it. This
					// calls back into getSingleNode.
					if (getSingleNode(indices[n], sQualifier) != -1)
						ni = addToArray(ni, indices[n]);
					if (bFirst && ni.length > 0)
						break;
				}
				return ni;
			}
		}

		return indices;
	}

	/**
	 * Returns the qualifier of a [...] expression in the token, as an Integer position or a name.
	 * 
	 * @param s The incoming string to process 
	 * @return An object representing the qualifier.
	 */
	private Object getQualifier(String s) {
		// qualifier marker: [...]
		int lb = s.indexOf('[');
		// A "[" at position 0 is ignored, so "[1]" alone carries no qualifier.
		if (lb > 0) {
			// qualifier has [...] expression
			int rb = s.indexOf(']', lb);
			String xpath = null;
			if (rb > lb) {
				xpath = s.substring(lb + 1, rb).trim();
				if (xpath.length() == 0) xpath = null;
			}

			// zeroid indexing or expression was invalid/NULL
			if (xpath == null)
				return null;

			// Return the number if it is a number
			if (isNumber(xpath)) {
				try {
					return Integer.valueOf(xpath);
				} catch (NumberFormatException rnfex) { /* return as a string */ }
			}

			// Otherwise the qualifier is an element name or complex xpath from which it is truncated.
			// eg: [name/id/text()[0]/value]->[name]
			//                     ^
			if (xpath.indexOf('/') > 0)
				xpath = xpath.substring(0, xpath.indexOf('/'));

			// Strip off any additional child numbering [0][1][2]
			if (xpath.indexOf('[') > 0)
				xpath = xpath.substring(0, xpath.indexOf('['));

			return xpath; // qualifier
		}
		return null; // element name
	}

	/**
	 * Returns true if the string is a whole, positive number (digits only).
	 * 
	 * @param s The incoming string to test.
	 * @return True if the string is a whole, positive number (digits only).
	 */
	private boolean isNumber(String s) {
		if (s != null && s.length() != 0) {
			boolean bNumber = true;
			for (int i = 0; bNumber && i < s.length(); i++)
				bNumber = Character.isDigit(s.charAt(i));
			return bNumber;
		}
		return false;
	}

	/**
	 * Tokenizes the string with an "String" delimiter.
	 * 
	 * @param str The incoming string
	 * @param delimeter
	 * @return An array of tokenized paths from the incoming line.
	 */
	private static String[] split(String str, String delimeter) {
		String[] tokens = new String[0];
		int i;
		do {
			// Move along the XPath expression inspecting each token
			i = str.indexOf(delimeter);
			String token = i >= 0 ? str.substring(0, i) : str;
			String newTokens[] = new String[tokens.length + 1];
			for (int n = 0; n < tokens.length; n++) newTokens[n] = tokens[n];
			newTokens[newTokens.length - 1] = token;
			tokens = newTokens;

			str = str.substring(delimeter.length() + i, str.length());
		} while (str.length() != 0 && i >= 0);
		return tokens;
	}

	/**
	 * Index processing function used to pre-allocated the index vector 
	 * with node indices on selective criteria.
	 * 
	 * @param array
	 * @param o
	 * @return The int[] from the allocated Vector.
	 */
	private static int[] addToArray(int[] array, int o) {
		// Duplicates are ignored. The value is inserted into a sorted array, and the order is kept
		// by carrying the larger value forward. This swap writes into the caller's array.
		for (int n = 0; n < array.length; n++) if (array[n] == o) return array;		

		int[] naArray = new int[array.length + 1];
		for(int i=0; i<array.length; i++){
			if(o < array[i]){
				int swap = o;
				o = array[i];
				array[i] = swap;
			}
			naArray[i]=array[i];	
		}
		naArray[array.length]=o;
		return naArray;
	}

	/**
	 * Adds an array of integers into another sorted array preserving assending order.
	 * 
	 * @param array1 The array to add to.
	 * @param array2 The array to add.
	 * @return int[] collection with additions.
	 */
	private static int[] addToArray(int[] array1, int[] array2) {
		// New array is the sum of array1 and array2 && duplicates
		int[] arrayNew = new int[array1.length + array2.length];
		
		int i = 0, n = 0, o = 0;
		int expectLength = arrayNew.length;
		
		for (i = 0; i < arrayNew.length; i++) {
			
			if (n >= array1.length) {
				arrayNew[i] = array2[o]; // remaining
				o++; // incrementor
			} else if (o >= array2.length) {
				arrayNew[i] = array1[n]; // remaining
				n++; // incrementor
			} else if (array1[n] < array2[o]) {
				arrayNew[i] = array1[n]; // whole
				n++; // incrementor
			} else if (array1[n] > array2[o]) {
				arrayNew[i] = array2[o]; // whole
				o++; // incrementor
			} else { // array1[n] == array2[o])
				expectLength --; 		// decrement intended length for the array
				arrayNew[i] = array1[n]; // whole
				n++; // incrementor
			}
		}
		
		// format and return the array if length differs
		if(expectLength != arrayNew.length){
			int index = 0;
			int[] trimmed = new int[expectLength];
			for(i = 0; i < trimmed.length && index < arrayNew.length; i++){
				trimmed[i] = arrayNew[index];
				// Skips the repeats left behind when equal values were merged.
				while(index < arrayNew.length && trimmed[i] == arrayNew[index]){
					index++;
				}
			}
			return trimmed;
		}
		
		return arrayNew;
	}
	
	// ********************************************************************************************************************
	// Implementation class
	// ********************************************************************************************************************

	/**
	 * The flat cached node entry used to describe a virtualised XML tree structure.
	 * 
	 * Elements have a name and no value, attributes have a name prefixed with "@" and a value,
	 * and text entries have a null name and a value. The depth gives the nesting level.
	 */
	private class Node {
		String _name;
		String _value;
		int    _depth;

		public Node(int depth, String name, String value) {
			super();
			_depth = depth;
			_name = name;
			_value = value;
		}

		public String getName() { return _name; }
		public String getValue() { return _value; }
		public int    getDepth() { return _depth; }
	}

}
