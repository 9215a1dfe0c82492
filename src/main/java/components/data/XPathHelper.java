/*
 * Evaluates a small XPath-like query against a tree of hashes, lists and leaf values, and returns
 * the matches in a new List component. The query string is split into tokens: names, '//', '{n}'
 * index steps and '[...]' predicates. The tokens are then grouped into segments, so that each
 * predicate, and each '//' with the token after it, stands alone. Evaluation uses explicit stacks
 * instead of recursion: each segment drains the back stack of candidate nodes, and the items it
 * accepts become the back stack for the next segment. The helpers that list children and parse and
 * test predicates share StackItem records and Vectors kept in step with an integer top pointer.
 */
package components.data;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.Services;

import java.util.Enumeration;
import java.util.Vector;

public class XPathHelper
{
    /**
     * Emitted as the first token for a leading single '/', and also used as the name of the start
     * item in xpathQueryIT, so a <root> step matches that item by name.
     */
    private static final String ROOT_MARKER        = "<root>";
    private static final boolean USE_RECURSION     = false;

    /**
     * Builds the result List through services before any query work, so every exit returns the
     * same reference; only the List's vector is filled in, according to the component's type code.
     */
    public static InterfaceReference query( Object comp, String xpath, Services services )
    {
        // Create a list to hold query results
        List                        results     = (List) services.createInstance("List");
        InterfaceReference          resRef      = new InterfaceReference(results, 0);
        // Example: "/a//b[c='x']" gives the tokens <root>, a, //, b, [c='x'].
        String[]                    xpathEls    = tokenizeXpath(xpath);

        // A null or blank xpath yields no tokens, and the List comes back without this method
        // assigning its vector.
        if (xpathEls.length == 0)
        {
            // no xpath takes effect, just return empty list
            return resRef;
        }
        // Split the tokens into segments: each predicate and each '//' step
        // together with its following step form a segment of their own
        String[][] xpathSegments = extractSegments(xpathEls);

        // Query the component (depending upon its type)
        int compType = DataHelper.getType((comp instanceof Component) ? new InterfaceReference((Component) comp, 0) : comp);
        // The branch depends only on the DataHelper type code; a bare Component is wrapped in an
        // InterfaceReference before it is typed.
        switch (compType)
        {
            case -1 :
                // INVALID - do nothing
                break;

            // These codes are handled as leaves with no children, so only whole-node selectors can
            // pick the component itself.
            case 0 :
            case 1 :
            case 2 :
                // primitives
                if (xpath.equals(".") ||
                        xpath.equals("*") ||
                        xpath.equals("/") ||
                        xpath.equals("//") ||
                        xpath.equals("/*") ||
                        xpath.equals("//*"))
                {
                    // use the primitive itself as the result
                    results.vector = new Vector();
                    // The raw, untrimmed xpath is compared, so " ." or "/ " selects nothing here
                    // even though the tokenizer would trim them.
                    results.vector.addElement(comp);
                }
                // else ignore the xpath
                break;

            default :
                // Segments are evaluated against comp itself, not against the reference used for
                // typing.
                results.vector  = xpathQueryIT(comp, xpathSegments, services);

                // new instances of the component_ref are created when retrieving values and adding them to the <list> value.
                // Since they are remote references they will not be automatically added to the list of remote references,
                // so loop through results and register the new component refs
                if (results.vector != null)
                {
                    // Registration goes through the result List's own Services, not the services
                    // parameter.
                    Services rServices = results.getServices();
                    for (int i = 0; i < results.vector.size(); i++)
                    {
                        Object rObj = results.vector.elementAt(i);
                        if (rObj instanceof InterfaceReference)
                        {
                            rServices.addRefInstance(((InterfaceReference) rObj).getComponent());
                        }
                    }
                }
                break;
        }

        return resRef;
    }

    /**
     * Groups tokens for xpathQueryIT: plain steps run together, each predicate is a one-token
     * segment, and '//' pairs with the token after it. Example: <root>, a, //, b, c gives [<root>,
     * a], [//, b], [b, c]. The token after '//' is read twice, so the next segment begins by
     * matching the node the '//' search found, by name.
     */
    private static String[][] extractSegments( String[] xpathEls )
    {
        Vector  segments    = new Vector();
        Vector  segment     = new Vector();

        // Loop idiom used throughout the file: the counter starts at -1 and is pre-incremented in
        // the condition, so the body sees 0 to length - 1.
        for (int step = -1; ++step < xpathEls.length; )
        {
            if (isPredicate(xpathEls[step]))
            {
                // Flushing the open segment first keeps a predicate from sharing a segment with
                // the steps before it.
                if (segment.size() > 0)
                {
                    segments.addElement(segment);
                    segment = new Vector();
                }
                // The predicate becomes a one-token segment, which xpathQueryIT applies to every
                // result of the previous segment at once.
                segment.addElement(xpathEls[step]);
                segments.addElement(segment);
                segment = new Vector();
            }
            else if (xpathEls[step].equals("//"))
            {
                if (segment.size() > 0)
                {
                    segments.addElement(segment);
                    segment = new Vector();
                }
                // A trailing '//' with nothing after it adds no segment and is dropped.
                if (step + 1 < xpathEls.length)
                {
                    int nextStep = step + 1;
                    segment.addElement(xpathEls[step]);
                    segment.addElement(xpathEls[nextStep]);
                    segments.addElement(segment);
                    segment = new Vector();
                    if (nextStep + 1 < xpathEls.length) // more steps
                    {
                        // Setting step back to its own value makes the loop's increment land on
                        // nextStep, so that token is read again and opens the following segment.
                        step = nextStep -1;
                    }
                    else
                    {
                        // No token follows, so jumping to nextStep ends the loop and the token
                        // stays only in the '//' segment.
                        step = nextStep;
                    }
                }
            }
            else
            {
                segment.addElement(xpathEls[step]);
            }
        }
        if (segment.size() > 0)
        {
            segments.addElement(segment);
        }

        // No segment is empty, since each one is added only after at least one token has been put
        // into it.
        String[][]  xpathSegments   = new String[segments.size()][];
        for (int i = -1; ++i < xpathSegments.length; )
        {
            Vector  segmentVector   = (Vector) segments.elementAt(i);

            xpathSegments[i] = new String[segmentVector.size()];
            for (int j = -1; ++j < xpathSegments[i].length; )
            {
                xpathSegments[i][j] = (String) segmentVector.elementAt(j);
            }
        }

        return xpathSegments;
    }

    /**
     * Null and empty strings are not predicates; any token starting with '[' is one, whatever
     * follows.
     */
    private static boolean isPredicate( String step )
    {
        return (step != null && step.length() > 0 && step.charAt(0) == '[');
    }


    ////////////////////////////////////////////////////////////////////////////
    // XPath tokenizer
    ////////////////////////////////////////////////////////////////////////////
    private static String[] tokenizeXpath( String xpath )
    {
        // Stays empty for null or blank input, which query treats as no query at all.
        String[]    rslt    = new String[0];
        Vector      xpaths  = new Vector();

        if (xpath != null && xpath.trim().length() > 0)
        {
            // a single leading '/' signifies the root node
            String  path    = xpath.trim();
            // A leading '//' is left for the loop, which emits a '//' token, so "//a" gives //, a
            // with no <root>.
            if (path.startsWith("/") && !path.startsWith("//"))  // ignore leading '//'
            {
                xpaths.addElement(ROOT_MARKER);
                path = path.substring(1);
            }

            int     i       = 0;
            int     len     = path.length();

            // strch holds the quote character that opened the current literal; inIdx is set from
            // '.[' until its ']'.
            char    ch      = 0, strch = 0;
            StringBuffer    xstr    = new StringBuffer();
            boolean inStr   = false;
            boolean inIdx   = false;
            while (i < len)
            {
                int j = i + 1;
                ch = path.charAt(i);

                switch (ch)
                {
                    case ' '    :
                    case '\t'   :
                    case '\r'   :
                    case '\n'   :
                        // keep whitespace inside strings, else ignore it
                        if (inStr)
                        {
                            xstr.append(ch);
                        }
                        i = j;
                        break;

                    // Quote characters stay in the token. Inside a literal only the opening kind
                    // closes it, and the other kind is plain text. A doubled closing quote keeps
                    // one quote and skips the second, so 'it''s' stays one literal.
                    case '"'     :
                    case '\''     :
                        xstr.append(ch);
                        if  (inStr)
                        {
                            if (strch == ch)
                            {
                                // check for escaped quotes (similar to SQL) and handle inline
                                if (j < len && path.charAt(j) == strch)
                                {
                                    // don't exit string and skip the escaped quote
                                    i = j + 1;
                                }
                                else
                                {
                                    // terminate string
                                    inStr   = false;
                                    i       = j;
                                }
                            }
                            else
                            {
                                i = j;
                            }
                        }
                        else
                        {
                            // mark start-quoted-string literal
                            strch   = ch;
                            inStr   = true;
                            i       = j;
                        }
                        break;

                    // '.[' is recognised only at the start of a token outside a literal. Its '['
                    // is consumed and replaced by '{', so "a/.[1]/b" gives a, {1}, b, and
                    // xpathQueryIT can tell the index step {1} apart from a predicate [1].
                    case '.'    :
                        if (!inStr && xstr.length() == 0)
                        {
                            // '.[' starts an index step, stored as '{...}'
                            if (j < len && path.charAt(j) == '[')
                            {
                                xstr.append('{');
                                i           = j + 1;
                                inIdx       = true;
                                break;
                            }
                        }
                        xstr.append(ch);
                        i = j;
                        break;

                    case '/'    :
                        // a '/' inside a quoted literal is part of it
                        if (inStr)
                        {
                            xstr.append(ch);
                            i = j;
                            break;
                        }
                        // prev is the last char of the token just closed, or 0 when no token was
                        // open.
                        char prev = 0;
                        if (xstr.length() > 0)
                        {
                            // store last token
                            xpaths.addElement(xstr.toString());
                            prev = xstr.charAt(xstr.length() - 1);
                            xstr = new StringBuffer();
                        }

                        if (j < len)
                        {
                            char    next    = path.charAt(j);
                            if (next == '/')
                            {
                                // store open-ended '//' token marker
                                i = j + 1;
                                xpaths.addElement("//");
                                break;
                            }
                            // Example: "a[1]/b" gives a, [1], ., b. The inserted '.' lets the
                            // segment after the predicate accept whatever node it is handed, so b
                            // is then looked for among that node's children.
                            if (prev == ']')
                            {
                                // after predicate, next-level query token without explicit context reference (".") is assumed
                                xpaths.addElement(".");
                                i = j;
                                break;
                            }
                        }
                        // else ignore '/' other than separator
                        i = j;
                        break;

                    // Outside a literal, '[' closes the open token and starts the predicate token.
                    // Inside a literal it is just appended. A '/' inside quotes is kept, so
                    // "[a='x/y']" stays one token.
                    case '['    :
                        // start of predicate - queue up any current token and start a new one
                        if (!inStr && xstr.length() > 0)
                        {
                            xpaths.addElement(xstr.toString());
                            xstr = new StringBuffer();
                        }
                        xstr.append(ch);
                        i = j;
                        break;

                    // The backslash itself is kept; inside a literal, a following quote is
                    // appended directly, so it neither opens nor closes the literal.
                    case '\\'   :
                        // escape quoted sub-delimiters in strings
                        xstr.append(ch);
                        if (inStr && j < len)
                        {
                            ch = path.charAt(j);
                            if (ch == '"' || ch == '\'')
                            {
                                // add without delimiter modification
                                xstr.append(ch);
                                i = j + 1;
                            }
                            else
                            {
                                i = j;
                            }
                            break;
                        }
                        i = j;
                        break;

                    // Outside an index step, ']' is only appended, so the predicate token stays
                    // open until the next '/' or '[' or the end.
                    case ']'    :
                        if (!inStr && inIdx)
                        {
                            // terminate index step
                            xstr.append('}');
                            inIdx = false;
                            i = j;
                            break;
                        }
                        xstr.append(ch);
                        i = j;
                        break;

                    default     :
                        // accumulate
                        xstr.append(ch);
                        i = j;
                        break;
                }
            }

            if (xstr.length() > 0)
            {
                // remaining xpath element
                xpaths.addElement(xstr.toString());
            }
        }
        if (xpaths.size() > 0)
        {
            // convert from list
            rslt    = new String[xpaths.size()];
            for (int i = -1; ++i < rslt.length; )
            {
                rslt[i] = (String) xpaths.elementAt(i);
            }
        }

        return rslt;
    }

    /**
     * One candidate node during evaluation. name is the hash key that reached it, "" for list
     * entries and <root> for the start node. step indexes into the current segment's token array,
     * and both step and segment are overwritten when an item carries over to the next segment.
     */
    private static final class StackItem
    {
        String      name;
        Object      node;
        int         segment;
        int         step;

        StackItem( String name, Object node, int segment, int step )
        {
            this.name           = name;
            this.node           = node;
            this.segment        = segment;
            this.step           = step;
        }
    }

    /**
     * Mutable int box, so checkForMatchingChildren can hand both advanced pointers back to its
     * caller.
     */
    private static final class StackPtrHolder
    {
        int     ptr                 = -1;

        StackPtrHolder( int ptr )
        {
            this.ptr                = ptr;
        }
    }

    // handle complex queries (with '//'-recursive-descent or '[]' array-indexing operators)
    private static Vector xpathQueryIT( Object root, String[][] xpathSegments, Services services )
    {
        // Each stack is a Vector paired with a top-index pointer. Pushes use
        // insertElementAt(++ptr), which works only while ptr equals size - 1, so every removal
        // must also decrement the pointer.
        Vector  results         = new Vector();
        // Holds each node whose children were searched for a later step. Only an index step reads
        // it, taking its top as the parent whose children the index counts. It is never popped, so
        // it persists across segments.
        Vector  matchStack      = new Vector();
        int     matchStackPtr   = -1;
        Vector  backStack       = new Vector();
        int     backStackPtr    = -1;

        StackItem   current         = null;

        // push the root on the stack
        current                 = new StackItem(ROOT_MARKER, root, 0, 0);
        backStack.insertElementAt(current, ++backStackPtr);   // 0

        // Each pass drains backStack against one segment; the items it accepts collect in
        // segResults and become the next pass's backStack.
        for (int segment = -1; ++segment < xpathSegments.length; )
        {
            Vector      segResults      = new Vector();
            int         segResultsPtr   = -1;

            String[]    xpathSegment    = xpathSegments[segment];

            while (backStackPtr >= 0)
            {
                // Popping from the top means the children pushed by a match are tried before
                // earlier siblings, giving a depth-first order.
                current                     = (StackItem)backStack.elementAt(backStackPtr);
                backStack.removeElementAt(backStackPtr--);
                // current.step picks the token this item is tested against; addChildren stamps
                // children with step + 1, so a match moves them on to the next token.
                String      xpathStep       = xpathSegment[current.step];

                // Matches by wildcard, by name (hash key), or by the <root> token at step 0.
                if (xpathStep.equals(".") || xpathStep.equals("*") || xpathStep.equals(current.name) ||
                        (current.step == 0 && xpathStep.equals(ROOT_MARKER)))
                {
                    // a match - either next step in xpath or result
                    if (current.step + 1 < xpathSegment.length)
                    {
                        // record the matched node and search its children for the next step
                        StackItem   newCurrent  = new StackItem(current.name, current.node, segment, current.step);
                        matchStack.insertElementAt(newCurrent, ++matchStackPtr);
                        backStackPtr        = addChildren(current.node, segment, current.step + 1, backStack, backStackPtr);
                    }
                    else
                    {
                        // full match = store as result
                        segResults.insertElementAt(current, ++segResultsPtr);
                    }
                }
                else if (xpathStep.equals("//"))
                {
                    // For a segment [//, b], current is at step 0 and nextXpath is b.
                    if (current.step + 1 < xpathSegment.length)
                    {
                        int         nextStep    = current.step + 1;
                        String      nextXpath   = xpathSegment[nextStep];

                        // recursive descent: walk every stacked node (the stack grows while children are added)
                        backStack.insertElementAt(current, ++backStackPtr);    // insert self for looping through
                        for (int q = -1; ++q <= backStackPtr; )
                        {
                            StackItem   qCurrent    = (StackItem)backStack.elementAt(q);

                            int         qType       = DataHelper.getType(qCurrent.node);
                            // Only containers, by DataHelper type 4 or 5 or by class, are
                            // expanded; leaves on the stack are passed over.
                            if (qType == 4 || qType == 5 ||
                                    qCurrent.node instanceof List || qCurrent.node instanceof Hash)
                            {
                                // The holders carry both pointers in and out, because the call can
                                // advance segResults and backStack together.
                                StackPtrHolder  selfPtr     = new StackPtrHolder(segResultsPtr);
                                StackPtrHolder  futurePtr   = new StackPtrHolder(backStackPtr);

                                // we have something which contains children
                                checkForMatchingChildren(qCurrent.node, nextXpath, backStack, futurePtr, segResults, selfPtr);

                                segResultsPtr   = selfPtr.ptr;
                                backStackPtr    = futurePtr.ptr;
                            }
                        }
                    }
                    // else can't match anymore with '//' as final step

                    // reset stack
                    backStack.removeAllElements();
                    // Emptying the stack ends the while loop for this segment: every remaining
                    // item was already searched, and the matches wait in segResults.
                    backStackPtr    = -1;
                }
                else if (xpathStep.startsWith("{"))
                {
                    // index step '.[idx]', tokenized as '{idx}'
                    // index into the children of the last matched node, or of the node itself as
                    // the first step
                    StackItem   matched     = matchStackPtr < 0 ? current : (StackItem)matchStack.elementAt(matchStackPtr);

                    // A child of the matched node has its siblings on top of the stack, indexed with
                    // it; what lies below them, such as other nodes that a '*' matched, stays. A
                    // first step clears the stack.
                    int         siblings    = current.step == 0 ? backStackPtr + 1 : addChildren(matched.node, -1, -1, new Vector(), -1);
                    // Example: a matched node with 3 children pushed 3 items, and current, one of
                    // them, is already popped. addChildren into a scratch Vector returns the last
                    // index, 2, which equals the 2 siblings still to remove.
                    while (siblings-- > 0)
                    {
                        backStack.removeElementAt(backStackPtr--);
                    }

                    StackItem   newCurrent  = null;
                    // '{}' has length 2 and selects nothing; for a non-numeric '{x}' the parse
                    // fails and newCurrent stays null.
                    if (xpathStep.length() > 2) // '{' + <int> + '}'
                    {
                        String      idxStr      = xpathStep.substring(1, xpathStep.length() - 1);
                        try
                        {
                            int idx             = Integer.parseInt(idxStr);
                            // The index is 0-based over children in addChildren's order; a
                            // negative or too large index gives null and nothing is kept.
                            newCurrent          = getChildByIndex(matched.node, idx);
                        }
                        catch (NumberFormatException e)
                        {
                            // ignore
                        }
                        if (newCurrent != null)
                        {
                            // advance to this match
                            int     nextStep        = current.step + 1;
                            if (nextStep < xpathSegment.length)
                            {
                                // The record takes step nextStep - 1, which is current.step, and
                                // its children are stamped nextStep, so the token after the index
                                // is tested against them.
                                newCurrent          = new StackItem(newCurrent.name, newCurrent.node, segment, nextStep - 1);

                                // record the match and search its children
                                matchStack.insertElementAt(newCurrent, ++matchStackPtr);
                                backStackPtr    = addChildren(newCurrent.node, segment, nextStep, backStack, backStackPtr);
                            }
                            else    // xpath end
                            {
                                // add result
                                segResults.insertElementAt(newCurrent, ++segResultsPtr);
                            }
                        }
                    }
                }
                else if (isPredicate(xpathStep))
                {
                    String[]    predParts   = parsePredicateStep(xpathStep);
                    if (predParts.length > 0)
                    {
                        String  child       = null;
                        String  oper        = null;
                        String  value       = null;
                        // [a] parses as [, a, ] and [a = 'b'] as [, a, =, 'b', ]. Any other count
                        // leaves child and oper null, so the index parse fails and hasChild finds
                        // no child named null.
                        if (predParts.length == 3) // [a]
                        {
                            child               = predParts[1];
                        }
                        else if (predParts.length == 5)    // [a = 'b']
                        {
                            child               = predParts[1];
                            oper                = predParts[2];
                            value               = predParts[3];
                        }

                        // put 'current' back so it is tested together with the rest of the stack
                        backStackPtr++;
                        backStack.insertElementAt(current, backStackPtr);
                        if (oper == null)
                        {
                            // try to parse child as an array index
                            try
                            {
                                int         idx             = Integer.parseInt(child);
                                // The number indexes stack entries, not children; the top entry is
                                // at backStackPtr.
                                if (idx <= backStackPtr)
                                {
                                    // Example: if the previous segment produced x0, x1 and x2,
                                    // they sit at stack indices 0 to 2 in that order, so [1] keeps
                                    // x1 alone and [5] keeps nothing.
                                    current                 = (StackItem)backStack.elementAt(idx);
                                    segResults.insertElementAt(current, ++segResultsPtr);
                                }
                                // else the index lies beyond the stack
                            }
                            catch (NumberFormatException e)
                            {
                                // not an index - keep the nodes having a child of that name
                                for (int idx = -1; ++idx <= backStackPtr; )
                                {
                                    current                     = (StackItem)backStack.elementAt(idx);
                                    Vector      children        = new Vector();
                                    // The children go into a fresh Vector just for this test;
                                    // hasChild reads only their name and node.
                                    addChildren(current.node, -1, -1, children, -1);
                                    if (hasChild(child, oper, value, children))
                                    {
                                        // add result match
                                        segResults.insertElementAt(current, ++segResultsPtr);
                                    }
                                }
                            }
                        }
                        else
                        {
                            for (int idx = -1; ++idx <= backStackPtr; )
                            {
                                current                     = (StackItem)backStack.elementAt(idx);
                                Vector      children        = new Vector();
                                addChildren(current.node, -1, -1, children, -1);
                                if (hasChild(child, oper, value, children))
                                {
                                    // add result match
                                    segResults.insertElementAt(current, ++segResultsPtr);
                                }
                            }
                        }

                        // Emptying the stack ends the while loop, so this segment's results are
                        // exactly the items that passed the filter.
                        backStack.removeAllElements();
                        backStackPtr   = -1;
                    }
                }
            }

            //////////////////////////////////////////////////////////////////////
            // move all 'segResults' into backStack to process in sequence
            backStackPtr    = segResultsPtr;
            for (int idx = -1; ++idx <= segResultsPtr; )
            {
                current             = (StackItem)segResults.elementAt(idx);
                // Items are reused, not copied; step 0 makes the next segment test them against
                // its first token.
                current.segment     = segment + 1;
                current.step        = 0;
                backStack.addElement(current);
            }
        }

        // convert the remaining stack into results
        for (int i = -1; ++i <= backStackPtr; )
        {
            // The items left after the last segment are the answer. Component nodes are wrapped in
            // new references, which query then registers.
            current         = (StackItem)backStack.elementAt(i);
            if (current.node instanceof Component)
            {
                results.addElement(new InterfaceReference((Component)current.node, 0));
            }
            else
            {
                results.addElement(current.node);
            }
        }

        return results;
    }

    /**
     * Expands one container during a '//' search. A child matching child (by key in a hash, by
     * string value in a list), or any child for '*', is added to results. Children are pushed on
     * the stack for further descent, except DataStub values whose text lacks child. Example: when
     * searching b, a hash entry b with a non-DataStub value is both a result and pushed, so
     * descent continues below it.
     */
    private static void checkForMatchingChildren( Object obj, String child, Vector stack, StackPtrHolder stackPtr, Vector results,
            StackPtrHolder resPtr )
    {
        // Works on local copies of both pointers and writes them back at the end.
        int     innerPtr    = stackPtr.ptr;
        int     innerResPtr = resPtr.ptr;
        boolean isWild      = child.equals("*");

        if (obj instanceof InterfaceReference)
        {
            obj = ((InterfaceReference)obj).getComponent();
        }

        if (obj instanceof Hash && ((Hash)obj).hash != null)
        {
            Hash    hash    = (Hash)obj;
            for (Enumeration key = hash.hash.keys(); key.hasMoreElements(); )
            {
                String  keyStr  = (String)key.nextElement();
                if (isWild || child.equals(keyStr))
                {
                    // stub-name matches, store as a result
                    innerResPtr     = addChild(-1, -1, results, innerResPtr, keyStr, hash);
                }

                // this is either string data or element (including nested child-values)
                Object  oVal    = hash.hash.get(keyStr);
                // A DataStub is descended into only when its text contains the searched name as a
                // substring, so name b passes for the text "abc".
                if (oVal instanceof DataStub)
                {
                    String  val     = ((DataStub)oVal).toString();
                    if (val != null && (isWild || val.indexOf(child) >= 0))
                    {
                        innerPtr        = addChild(-1, -1, stack, innerPtr, keyStr, hash);
                    }
                }
                else
                {
                    // add default child for traversal
                    innerPtr        = addChild(-1, -1, stack, innerPtr, keyStr, hash);
                }
            }
        }
        else if (obj instanceof List && ((List)obj).vector != null)
        {
            List    list    = (List)obj;
            for (int i = -1; ++i < list.vector.size(); )
            {
                Object  value   = list.vector.elementAt(i);
                // List entries have no names, so an entry matches when its toString equals the
                // searched step, while its StackItem is still named "".
                if (isWild || child.equals(value.toString()))
                {
                    // string matches
                    innerResPtr = addChild(-1, -1, results, innerResPtr, i, list);
                }

                if (value instanceof DataStub)
                {
                    String  val     = ((DataStub)value).toString();
                    if (val != null && (isWild || val.indexOf(child) >= 0))
                    {
                        innerPtr        = addChild(-1, -1, stack, innerPtr, i, list);
                    }
                }
                else
                {
                    // add default child for traversal
                    innerPtr        = addChild(-1, -1, stack, innerPtr, i, list);
                }
            }
        }

        // set stack-ptrs
        stackPtr.ptr    = innerPtr;
        resPtr.ptr      = innerResPtr;
    }

    /**
     * With oper null, any child named childName is enough. Otherwise the first same-named child
     * that passes the comparison decides, and a failing one lets the loop try later children with
     * that name.
     */
    private static boolean hasChild( String childName, String oper, String value, Vector children )
    {
        boolean     rslt    = false;
        String      sValue  = value;

        // A quoted value loses its first and last chars, so "'b'" becomes "b"; an unquoted one
        // is taken as it is.
        if (value != null && value.length() > 1 && (value.charAt(0) == '\'' || value.charAt(0) == '"'))
        {
            // remove single quotes (') or double quotes (") around literal
            sValue = value.substring(1, value.length() - 1);
        }

        for (int i = -1; ++i < children.size(); )
        {
            StackItem   child       = (StackItem) children.elementAt(i);

            if (child.name.equals(childName))
            {
                if (oper == null) // name match sufficient (simple)
                {
                    rslt    = true;
                    break;      // outta here
                }

                // Strings compare against the stripped value, so 'b' and b both match a child
                // holding b.
                if (child.node instanceof String)
                {
                    String  str     = (String) child.node;
                    if (oper.equals("="))
                    {
                        rslt = sValue.equals(str);
                    }
                    else if (oper.equals("!="))
                    {
                        rslt = (!sValue.equals(str)) ? true : false;
                    }
                }
                else if (child.node instanceof Boolean)
                {
                    // Booleans compare against the lower-cased raw value, quotes included, so True
                    // matches a true child while 'true' does not.
                    String  bStr    = child.node.toString();
                    if (oper.equals("="))
                    {
                        rslt = bStr.equals(value.toLowerCase());
                    }
                    else if (oper.equals("!="))
                    {
                        rslt = (!bStr.equals(value.toLowerCase())) ? true : false;
                    }
                }
                else if (child.node instanceof Integer)
                {
                    try
                    {
                        // Integers parse the raw value, so a quoted number throws here and that
                        // child counts as no match.
                        int     iVal    = Integer.parseInt(value);
                        if (oper.equals("="))
                        {
                            rslt = (iVal == ((Integer)child.node).intValue()) ? true : false;
                        }
                        else if (oper.equals("!="))
                        {
                            rslt = (iVal != ((Integer)child.node).intValue()) ? true : false;
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        ;
                    }
                }

                if (rslt)
                {
                    // success!
                    break;
                }
            }
        }
        return rslt;
    }

    /**
     * addChildren returns the last filled index: 3 children give 2, so indices 0 to 2 resolve and
     * 3 gives null; a negative idx is refused before any children are listed.
     */
    private static StackItem getChildByIndex( Object obj, int idx )
    {
        StackItem       child   = null;
        if (idx >= 0)
        {
            Vector  children        = new Vector();
            int     childrenIdx     = addChildren(obj, -1, -1, children, -1);
            if (childrenIdx >= idx)
            {
                child           = (StackItem) children.elementAt(idx);
            }
        }
        return child;
    }

    /**
     * Pushes the direct children of a hash (one per key, in the key enumeration's order) or of a
     * list (by position), stamped with segment and step, and returns the new top index. For other
     * types the pointer comes back unchanged. Callers pass -1 and a fresh Vector to list or count
     * children.
     */
    private static int addChildren( Object node, int segment, int step, Vector stack, int stackPtr )
    {
        int     type        = DataHelper.getType((node instanceof Component) ? new InterfaceReference((Component) node, 0) : node);
        switch (type)
        {
            case 4 :
                // hash: named values
                Hash    hash    = (Hash)node;
                if (hash.hash != null)
                {
                    // look through key-value pairs
                    for (Enumeration keys = hash.hash.keys(); keys.hasMoreElements(); )
                    {
                        String  key     = (String)keys.nextElement();
                        stackPtr        = addChild(segment, step, stack, stackPtr, key, hash);
                    }
                }
                break;

            case 5 :
                // list of nameless values, inserted with "" as name
                List    list            = (List)node;
                // Entries of a type that addChild does not handle are skipped, so the pointer can
                // advance by less than size.
                int     size            = list.size();
                for (int i = -1; ++i < size; )
                {
                    stackPtr        = addChild(segment, step, stack, stackPtr, i, list);
                }
                break;

            default                     :
                // everything else = nothing to add
                break;
        }
        return stackPtr;
    }

    /**
     * Pushes one hash entry by its type code: strings, integers and booleans as values, and codes
     * 3 to 5 as the referenced component. Any other code pushes nothing and returns stackPtr
     * unchanged.
     */
    private static int addChild( int segment, int step, Vector stack, int stackPtr, String key, Hash hash )
    {
        switch (hash.getType(key))
        {
            case 0      :   // string
                StackItem   item        = new StackItem(key, hash.getString(key), segment, step);
                stack.insertElementAt(item, ++stackPtr);
                break;

            case 1      :   // integer
                item        = new StackItem(key, hash.getInteger(key), segment, step);
                stack.insertElementAt(item, ++stackPtr);
                break;

            case 2      :   // boolean
                item        = new StackItem(key, hash.getBoolean(key), segment, step);
                stack.insertElementAt(item, ++stackPtr);
                break;

            case 3      :
            case 4      :
            case 5      :   // references
                InterfaceReference  ref     = hash.getReference(key);
                // A reference child stores the component, not the reference, which is why
                // xpathQueryIT wraps Component nodes again at the end.
                item        = new StackItem(key, ref.getComponent(), segment, step);
                stack.insertElementAt(item, ++stackPtr);
                break;

            default                     :
                ;
        }

        return stackPtr;
    }

    /**
     * Same type handling as the hash variant, but the item is named "", and since no token is
     * empty a name step never selects list entries.
     */
    private static int addChild( int segment, int step, Vector stack, int stackPtr, int index, List list )
    {
        switch (list.getType(index))
        {
            case 0      :   // string
                StackItem   item        = new StackItem("", list.getString(index), segment, step);
                stack.insertElementAt(item, ++stackPtr);
                break;

            case 1      :   // integer
                item        = new StackItem("", list.getInteger(index), segment, step);
                stack.insertElementAt(item, ++stackPtr);
                break;

            case 2      :   // boolean
                item        = new StackItem("", list.getBoolean(index), segment, step);
                stack.insertElementAt(item, ++stackPtr);
                break;

            case 3      :
            case 4      :
            case 5      :   // references
                InterfaceReference  childRef    = list.getReference(index);
                item        = new StackItem("", childRef.getComponent(), segment, step);
                stack.insertElementAt(item, ++stackPtr);
                break;

            default                     :
            ;
        }
        return stackPtr;
    }

    // split a predicate step such as [name], [name = 'value'] or [name != 'value'] into tokens
    private static String[] parsePredicateStep( String clause )
    {
        // Falls back to the clause as a single part when it is null or blank or yields no tokens.
        // Example: "[name != 'x y']" gives [, name, !=, 'x y', ]. Spaces split tokens outside
        // quotes, a closed literal keeps its quotes as one token, and brackets are tokens of their
        // own.
        String[]    parts       = {clause};
        if (clause != null && clause.trim().length() > 0)
        {
            Vector  elems       = new Vector(5);    // '[' name operator value ']'

            int     len         = clause.length();
            char    ch          = 0;
            char    strch       = 0;
            // Holds a pending '!' until the next '='. A space keeps it pending, but any other
            // character clears it, so a '!' not followed by optional spaces and then '=' is
            // dropped.
            char    negOper     = 0;
            boolean inStr       = false;
            StringBuffer    elem        = new StringBuffer();
            for (int i = 0; i < len; )
            {
                int         j   = i + 1;
                ch              = clause.charAt(i);
                switch (ch)
                {
                    case ' '    :   // separates tokens unless in string!
                        if (inStr)
                        {
                            elem.append(ch);
                        }
                        else if (elem.length() > 0)
                        {
                            elems.addElement(elem.toString());
                            elem        = new StringBuffer();
                        }
                        i = j;
                        break;

                    default     :
                        negOper     = 0;
                        elem.append(ch);
                        i           = j;
                        break;

                    case '"'    :
                    case '\''   :
                        negOper     = 0;
                        elem.append(ch);
                        if (inStr)
                        {
                            if (strch == ch)
                            {
                                // A doubled quote keeps the first one already appended and skips
                                // the second, leaving the literal open.
                                if (j < len && clause.charAt(j) == strch)
                                {
                                    // check for escaped quotes and don't end string
                                    i       = j + 1;
                                    break;
                                }
                                else
                                {
                                    // store as element and exit string
                                    elems.addElement(elem.toString());
                                    elem        = new StringBuffer();
                                    inStr       = false;
                                    i           = j;
                                }
                            }
                            else
                            {
                                // A quote of the other kind inside a literal is text and does not
                                // close it.
                                i = j;
                                break;  // ignore inner quote
                            }
                        }
                        else
                        {
                            strch       = ch;
                            inStr       = true;
                            i           = j;
                            break;
                        }
                        break;

                    case '\\'   :
                        // escape quoted sub-delimiters in strings
                        elem.append(ch);
                        if (inStr && j < len)
                        {
                            ch = clause.charAt(j);
                            if (ch == '"' || ch == '\'')
                            {
                                // add without delimiter modification
                                elem.append(ch);
                                i = j + 1;
                            }
                            else
                            {
                                i = j;
                            }
                            break;
                        }
                        i = j;
                        break;

                    // Outside a literal, '=' closes the preceding name, so "a=b" splits as a, =, b
                    // without spaces.
                    case '='    :
                        if (inStr)
                        {
                            elem.append(ch);
                        }
                        else
                        {
                            // mark element
                            if (elem.length() > 0)
                            {
                                elems.addElement(elem.toString());
                                elem        = new StringBuffer();
                            }
                            // mark operator token
                            if (negOper == 0)
                            {
                                // queue simple '=' operator
                                elems.addElement(new String(new char[]{ch}));
                            }
                            else
                            {
                                // queue negation + '=' operator
                                elems.addElement(new String(new char [] {negOper, ch}));
                            }
                        }
                        negOper = 0;
                        i       = j;
                        break;

                    case '!'    :
                        if (inStr)
                        {
                            elem.append(ch);
                        }
                        else
                        {
                            // convert to negation operator
                            negOper = ch;
                        }
                        i       = j;
                        break;

                    case '['    :
                    case ']'    :
                        negOper = 0;
                        if (inStr)
                        {
                            elem.append(ch);
                        }
                        else
                        {
                            if (elem.length() > 0)
                            {
                                elems.addElement(elem.toString());
                                elem        = new StringBuffer();
                            }
                            // preserve delimiters as individual tokens
                            char[]  tok        = {ch};
                            elems.addElement(new String(tok));
                        }
                        i = j;
                        break;
                }
            }

            // Nothing tokenized leaves parts as the original clause.
            if (elems.size() > 0)
            {
                parts           = new String[elems.size()];
                for (int i = -1; ++i < parts.length; )
                {
                    parts[i]    = (String)elems.elementAt(i);
                }
            }
        }

        return parts;
    }

    // recursive variant; only parses a leading predicate step
    private static Vector xpathQueryRC( Object current, String curName, String[][] xpathSegments, int segmentIndex, Services services )
    {
        Vector  results         = new Vector();

        if (segmentIndex < xpathSegments.length)
        {
            String[]        elems       = xpathSegments[segmentIndex++];

            // The predicate test decides this condition, since a token starting with '[' cannot
            // equal '.', '*', '<root>' or '//'.
            if (!elems[0].equals(".") &&
                    !elems[0].equals("*") &&
                    !(segmentIndex == 0 && elems[0].equals("<root>")) &&
                    !elems[0].equals("//") &&
                    isPredicate(elems[0]))
            {
                parsePredicateStep(elems[0]);
            }
        }

        return results;
    }
}
