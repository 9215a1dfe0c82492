/*
 * Fetches a document by URL through the player's byte-array services, turns its preparsed binary
 * form into a uie_XmlData, and reports the outcome through events. The open function cancels any
 * retrieval still in flight, resolves the URL and starts a new retrieval. byteArrayStatus receives
 * the bytes, runs ingestPreparsedXml, and fires either a success event carrying the document or a
 * fail event carrying an error code. url and mUrlFixup hold the single outstanding request.
 * readNumberBE and readStringN pass their results back through mLastNumber and mLastString, so
 * each read must be checked before those fields are used.
 */
package components.xmldata;

import com.dalvavan.player.component.ByteArray;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

class uie_XmlParser2 extends Component {
    private static final int InterfaceId = 0;
    private final int FUNCTION_OPEN = 0;
    private final int FUNCTION_CANCEL = 1;
    /**
     * Event ids fired to the player. A fail event carries the URL and one of the PARSER_ codes
     * below.
     */
    private final int EVENT_SUCCESS = 0;
    private final int EVENT_FAIL = 1;
    private final int PARSER_READFAILED = 0;
    private final int PARSER_BADXML = 1;
    private final int PARSER_BADREQUEST = 2;
    /**
     * Output slots for readStringN and readNumberBE, valid only right after a call that returned
     * true.
     */
    String mLastString;
    int mLastNumber;
    private static final String InterfaceName = "uie_IXmlParser";
    private static final String UTF8_NameAlt = "UTF-8";
    /**
     * Charset name tried first when decoding strings. It is switched to UTF-8 for good the first
     * time it is rejected.
     */
    private String UTF8_Name = "UTF8";
    /**
     * Resolved form of url, used for the retrieval. url itself is passed as the token that
     * byteArrayStatus matches.
     */
    String mUrlFixup;
    String url;

    public uie_XmlParser2(Object uieplayerImplementationDetails) {
        super(uieplayerImplementationDetails);
    }

    @Override
    public void call(int ifxId, int functionIndex, CallContext callContext) {
        switch (functionIndex) {
            case FUNCTION_OPEN:
                Object[] parameters = {TYPE_STRING};
                if (callContext.getParameters(parameters)) {
                    // Only one request is kept, so a retrieval still outstanding is cancelled
                    // before url is replaced.
                    if (this.mUrlFixup != null) {
                        getServices().cancelByteArrayRetrieval(this.mUrlFixup, this.url);
                    }
                    this.url = (String) parameters[0];
                    try {
                        // When the reference cannot be resolved to a full URL, the raw string is
                        // used as it is. Any exception is reported as PARSER_BADREQUEST on the
                        // calling interface.
                        this.mUrlFixup = callContext.urlFromRelativeReference(this.url);
                        if (this.mUrlFixup == null) {
                            this.mUrlFixup = this.url;
                        }
                        getServices().retrieveByteArray(this.mUrlFixup, this.url);
                        return;
                    } catch (Exception e) {
                        Object[] parm = {this.url, Integer.valueOf(PARSER_BADREQUEST)};
                        getServices().fireEvent(ifxId, EVENT_FAIL, parm);
                        return;
                    }
                }
                return;
            case FUNCTION_CANCEL:
                // Cancelling with no request pending does nothing.
                if (this.url != null && this.url.length() > 0) {
                    getServices().cancelByteArrayRetrieval(this.mUrlFixup, this.url);
                    this.url = null;
                    this.mUrlFixup = null;
                    return;
                }
                return;
            default:
                callContext.signalUJMLException();
                return;
        }
    }

    @Override
    public int getInterfaceId(String ifxName) {
        return InterfaceName.compareTo(ifxName) == 0 ? InterfaceId : -1;
    }

    @Override
    public void byteArrayStatus(Object userDefined, ByteArray byteArray) {
        // Results whose token does not match the current url, such as those from a cancelled or
        // replaced request, are ignored.
        if (this.url != null && this.url.equals(userDefined)) {
            uie_XmlData xd = (byteArray == null || byteArray.length() == 0) ? null : ingestPreparsedXml(byteArray.data());
            Object[] parameters = new Object[2];
            parameters[0] = this.url;
            if (xd != null) {
                xd.setId(this.url);
                parameters[1] = new InterfaceReference(xd, 0);
                getServices().fireEvent(InterfaceId, EVENT_SUCCESS, parameters);
                // The parser drops its own reference to the document, obtained in
                // ingestPreparsedXml, once the event has been fired.
                getServices().releaseInstance(xd);
            } else {
                // PARSER_READFAILED for empty or missing bytes, PARSER_BADXML when the bytes would
                // not parse.
                parameters[1] = Integer.valueOf((byteArray == null || byteArray.length() == 0) ? PARSER_READFAILED : PARSER_BADXML);
                getServices().fireEvent(InterfaceId, EVENT_FAIL, parameters);
            }
            // Clearing the request lets a later open skip the cancel step.
            this.url = null;
            this.mUrlFixup = null;
            getServices().releaseByteArray(byteArray);
        }
    }

    /**
     * Reads byteCt bytes as a big-endian number into mLastNumber; for example, bytes 0x01 0x2C
     * with byteCt 2 give 300. A byteCt of 0 reads nothing and yields 0. Running out of bytes
     * returns false and leaves mLastNumber unchanged. With 4 bytes the top bit lands in the sign,
     * so the result can be negative.
     */
    boolean readNumberBE(int byteCt, InputStream inStream) {
        boolean result = true;
        int n = 0;
        int i = 0;
        while (result && i < byteCt) {
            int b;
            try {
                b = inStream.read();
            } catch (Exception e) {
                result = false;
                break;
            }
            if (-1 == b) {
                result = false;
            } else {
                n = (n << 8) | b;
                i++;
            }
        }
        if (result) {
            this.mLastNumber = n;
        }
        return result;
    }

    /**
     * Reads a length of lenByteCt bytes, then that many bytes decoded as UTF-8 into mLastString,
     * and a zero length gives an empty string. A negative length, or one larger than the bytes
     * left, fails before any allocation, and a short read also fails.
     */
    boolean readStringN(int lenByteCt, InputStream inStream) {
        boolean result;
        byte[] b = null;
        try {
            if (readNumberBE(lenByteCt, inStream)) {
                int len = this.mLastNumber;
                if (len == 0) {
                    result = true;
                } else if (len < 0 || len > inStream.available()) {
                    result = false;
                } else {
                    b = new byte[len];
                    result = b.length == inStream.read(b);
                }
            } else {
                result = false;
            }
            if (result) {
                try {
                    if (b != null) {
                        try {
                            this.mLastString = new String(b, this.UTF8_Name);
                        } catch (UnsupportedEncodingException e) {
                            if (!this.UTF8_Name.equals(UTF8_NameAlt)) {
                                this.UTF8_Name = UTF8_NameAlt;
                                this.mLastString = new String(b, this.UTF8_Name);
                            }
                        }
                    } else {
                        this.mLastString = "";
                    }
                } catch (Exception e) {
                    result = false;
                }
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    boolean isAttribute(String name, String value) {
        return name != null && name.length() > 0 && value != null && value.length() > 0;
    }

    boolean isBlankElement(String name, String value) {
        return (name == null || name.length() == 0) && (value == null || value.length() == 0);
    }

    /**
     * Builds a uie_XmlData from this layout: the header, a 2-byte node count, a 2-byte offset to
     * the node list, an id string with a 1-byte length, and a maximum depth. Then come nodeCt
     * records, each holding a depth, a name with a 1-byte length and a value with a vlen-byte
     * length. Any failed read sets failed, and a failed document is released and null is returned.
     */
    private uie_XmlData ingestPreparsedXml(byte[] b) {
        boolean failed = false;
        int fmtByte = 0;
        int dlen = 2;
        int vlen = 2;
        int nodeCt = 0;
        int nodeLstOfs = 0;
        String id = null;
        int maxDepth = 0;
        Vector nodes = null;
        ByteArrayInputStream inStream = null;
        uie_XmlData xml = (uie_XmlData) getServices().createInstance("uie_XmlData");
        try {
            inStream = new ByteArrayInputStream(b);
            // Header: three signature bytes followed by a format byte
            if (166 != inStream.read() || inStream.read() != 0 || 1 != inStream.read()) {
                failed = true;
            } else {
                fmtByte = inStream.read();
                if (-1 == fmtByte) {
                    failed = true;
                }
            }
            if (!failed) {
                // Format byte: low two bits give the value length size, next two the depth size
                vlen = fmtByte & 3;
                dlen = (fmtByte >> 2) & 3;
                if (!readNumberBE(2, inStream)) {
                    failed = true;
                } else {
                    nodeCt = this.mLastNumber;
                }
            }
            if (!failed) {
                if (!readNumberBE(2, inStream)) {
                    failed = true;
                } else {
                    nodeLstOfs = this.mLastNumber;
                    if (!readStringN(1, inStream)) {
                        failed = true;
                    } else {
                        id = this.mLastString;
                        if (!readNumberBE(dlen, inStream)) {
                            failed = true;
                        } else {
                            maxDepth = this.mLastNumber;
                        }
                    }
                }
            }
            // The offset counts from the start of the data, so reset rewinds to the default mark
            // at position 0 before skipping. An offset of 0 means the node list follows the header
            // directly.
            if (!failed && nodeLstOfs > 0) {
                inStream.reset();
                if (nodeLstOfs != ((int) inStream.skip(nodeLstOfs))) {
                    failed = true;
                }
            }
            if (!failed) {
                if (maxDepth < 0) {
                    maxDepth = 0;
                }
                // One name slot per depth level, capped by the node count. With maxDepth 3 and 10
                // nodes, depths 0 to 3 are allowed and any deeper node fails the parse.
                String[] depthElement = new String[(Math.min(maxDepth, nodeCt) + 1)];
                nodes = new Vector(nodeCt);
                int i = 0;
                while (true) {
                    if (i >= nodeCt) {
                        break;
                    } else if (!readNumberBE(dlen, inStream)) {
                        failed = true;
                        break;
                    } else {
                        int depth = this.mLastNumber;
                        if (depth < 0 || depth >= depthElement.length) {
                            failed = true;
                            break;
                        }
                        if (!readStringN(1, inStream)) {
                            failed = true;
                            break;
                        }
                        String name = this.mLastString;
                        if (!readStringN(vlen, inStream)) {
                            failed = true;
                            break;
                        }
                        String val = this.mLastString;
                        // Above depth 0, a node with empty name and value takes the name of the
                        // last named node at the same depth, which is kept in slot depth-1, and a
                        // named node updates that slot. Clearing slot depth drops the name
                        // remembered for the level below, so children under a new parent do not
                        // inherit it.
                        if (depth > 0) {
                            if (isBlankElement(name, val)) {
                                name = depthElement[depth - 1];
                            } else {
                                depthElement[depth - 1] = name;
                            }
                            if (depthElement[depth] != null) {
                                depthElement[depth] = null;
                            }
                        }
                        // A node with both a name and a value is stored as an attribute, so name
                        // id with value 7 becomes @id. Empty strings are then stored as null.
                        if (isAttribute(name, val)) {
                            name = "@" + name;
                        }
                        if (name != null && name.length() == 0) {
                            name = null;
                        }
                        if (val != null && val.length() == 0) {
                            val = null;
                        }
                        nodes.addElement(xml.new Node(depth, name, val));
                        i++;
                    }
                }
            }
            // A null from createInstance counts as a failure.
            if (xml == null) {
                failed = true;
            } else {
                xml.init(nodes, id);
            }
        } catch (Exception e) {
            failed = true;
        }
        // Every failure path, exceptions included, ends here, so the partly built document is
        // released.
        if (failed && xml != null) {
            getServices().releaseInstance(xml);
            xml = null;
        }
        // Close errors are ignored because the result is already decided.
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Throwable th) {
            }
        }
        return xml;
    }
}
