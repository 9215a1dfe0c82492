/*
 * Accumulates bytes from text, single integers or other byte-holding components into a growable
 * array, and hands them out as a new uie_Bytes component. The player reaches it through call,
 * which dispatches on the function index. The write cases funnel into the synchronized
 * appendLocal. createBytes passes the array to generateBytes and then starts the writer empty.
 * Text is encoded with the current encoding id, which setCharacterEncoding changes and
 * getEncodingString maps to a charset name, and an allocation failure puts the writer into a state
 * where later writes are dropped.
 */
package components.uie_BytesWriter;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import components.uie_Bytes.uie_Bytes;

import java.io.UnsupportedEncodingException;

public class uie_BytesWriter extends Component {

  // InterfaceId of the "uie_IBytesWriter" Interface.
  private static final int InterfaceId = 0;

  /**
   * Encoding ids accepted by setCharacterEncoding; ISO_8859_1 is an alias for the same id 2, and a
   * return value of 0 from that function marks a rejected request.
   */
  private static final int INVALID_CHARACTER_ENCODING    = 0;
  private static final int UTF_8_CHARACTER_ENCODING      = 1;
  private static final int ISO_LATIN_1_CHARACTER_ENCODING = 2;
  private static final int ISO_8859_1_CHARACTER_ENCODING  = ISO_LATIN_1_CHARACTER_ENCODING;
  private static final int DEFENCODING = UTF_8_CHARACTER_ENCODING;

  // Interface name
  private static final String InterfaceName = "uie_IBytesWriter";

  private static final int QUERY_CHARACTER_ENCODING = 0;
  private static final int DEFALLOCSIZE = 256;

  private static final int mMaxReallocHeadroom = 256;
  /**
   * Null before the first non-empty write, after createBytes and after an allocation failure;
   * after each growth its length equals the content length.
   */
  private byte[] mLocalByteBuffer = null;
  /**
   * Number of valid bytes at the start of mLocalByteBuffer.
   */
  private int mContentLength = 0;
  private int mEncoding = UTF_8_CHARACTER_ENCODING;
  /**
   * Set when growing the buffer runs out of memory; no method here clears it, so every later
   * appendLocal does nothing.
   */
  private boolean mOutOfMemory = false;

  public uie_BytesWriter(Object uieplayerImplementationDetails) {
    super(uieplayerImplementationDetails);
    // Internal fields
    mLocalByteBuffer = null;
    mContentLength = 0;
    mEncoding = DEFENCODING;
  }

	/**
	 * Maps an encoding id to a charset name for String.getBytes and new String; ids other than 1
	 * and 2 fall to the default branch and return the initial value.
	 */
	private String getEncodingString(int encoding_ID) {
		String result = "nul";
		switch (encoding_ID) {
		case UTF_8_CHARACTER_ENCODING:
			result = "UTF-8";
			break;
		case ISO_8859_1_CHARACTER_ENCODING:
			result = "ISO-8859-1";
			break;
		default:
			break;
		}
		return result;
	}
  
  /**
   * Appends the first bLen bytes of b, or all of b when bLen is -1. When the content would not
   * fit, a new array of exactly the new length is allocated and the old content copied, e.g. 10
   * bytes held plus 5 written gives a 15-byte array. Being synchronized, a grow and its copy are
   * not interleaved with another append or with generateBytes.
   */
  private synchronized void appendLocal(byte[] b, int bLen) {
    if (!mOutOfMemory) {
      if (-1 == bLen) {
        bLen = b.length;
      }

      int newContentLength = bLen + mContentLength;
      int bufferLength = ( mLocalByteBuffer == null ) ? 0 : mLocalByteBuffer.length;

      if ( newContentLength > bufferLength ) {
        if ( newContentLength <= bufferLength + mMaxReallocHeadroom ) {
          bufferLength += mMaxReallocHeadroom;
        }

        try {
          byte[] newbuf = new byte[newContentLength];

          if (mContentLength>0) {
            System.arraycopy(mLocalByteBuffer, 0, newbuf, 0, mContentLength);
          }

          mLocalByteBuffer = newbuf;
        } catch (OutOfMemoryError e) {
          // Dropping the content leaves the array and length consistent as null and 0, so
          // generateBytes later hands out no buffer.
          mOutOfMemory = true;
          mLocalByteBuffer = null;
          mContentLength = 0;

          return;
        }
      }

      // A zero length skips the copy, which also covers an array that is still null.
      if ( bLen > 0 ) {
        System.arraycopy(b, 0, mLocalByteBuffer, mContentLength, bLen);
        mContentLength += bLen;
      }
    }
  }

  /**
   * Creates a uie_Bytes through the player services and gives it the current array and length;
   * with no content it is returned without a buffer, and a null from createInstance is passed on.
   */
  private synchronized uie_Bytes generateBytes() {
    uie_Bytes comp = (uie_Bytes)getServices().createInstance("uie_Bytes");

    if (comp != null) {
      if (mLocalByteBuffer != null) {
        comp.setByteBuffer(mLocalByteBuffer, mContentLength);
      }
    }

    return comp;
  }

  /** 
   * Returns the id number of an interface
   */
  public int getInterfaceId( String ifxName )
  {
    // Only the exact name uie_IBytesWriter maps to id 0; any other name gives -1.
    return ( InterfaceName.compareTo(ifxName) == 0 ) ? InterfaceId : -1;
  }
  
  /** 
   * Function Call
   */
  public void call( int ifxId, int functionIndex, CallContext callContext )
  {
    // Indexes outside 0..4 reach the default branch and signal a UJML exception.
    switch ( functionIndex ) {
    case 0: { // void write(String)
        Object parameters[] = {TYPE_STRING};

        if (callContext.getParameters(parameters) && parameters[0] != null) {
          String newText = (String) parameters[0];
        	try {
        		// The current encoding names the charset; if the JVM rejects it, the platform
        		// default charset is used instead. A null string writes nothing.
        		appendLocal(newText.getBytes( getEncodingString(mEncoding) ), -1);
        	} catch (java.io.UnsupportedEncodingException e) {
        		appendLocal(newText.getBytes(), -1);
        	}
        }
      } break;
    case 1: { // void write( int )
           Object parameters[] = {TYPE_INTEGER};

           if (callContext.getParameters(parameters)) {
             Integer newByte = (Integer) parameters[0];
             byte b[] = new byte[1];
             // byteValue keeps the low 8 bits, so 300 is written as 44 and -1 as 0xFF.
             b[0] = newByte.byteValue();
             appendLocal(b, 1);
           }
    } break;
    case 2: { // void write( val )
      Object parameters[] = {TYPE_REFERENCE};

      if (callContext.getParameters(parameters)) {
        boolean ok = true;
        InterfaceReference ifx = (InterfaceReference) parameters[0]; 
        Component comp = ifx.getComponent();
        if ( comp == null ) {
          ok = false;
        } 
        else if ( comp instanceof uie_Bytes ) {
          uie_Bytes bytes = (uie_Bytes)comp;
          appendLocal(bytes.getByteBuffer(), bytes.count());
        }
        else {
          // Any other component must expose uie_IBytes; its function 2 supplies the loop bound,
          // and function 1, called with each index, supplies one value per index.
          int iid = comp.getInterfaceId( "uie_IBytes" );
          if (iid >= 0) {
            Object[] params = new Object[1];

            InterfaceReference ref = new InterfaceReference(comp, iid);
            Integer ct = (Integer)getServices().call(ref, 2, null, TYPE_INTEGER);
            for (int i=0; i<ct.intValue(); i++) {
              params[0] = new Integer(i);
              Integer byt = (Integer) getServices().call(ref, 1, params, TYPE_INTEGER);
              // Negative results are skipped, so only values 0 and up are appended.
              if (byt.intValue() >= 0) {
                byte b[] = new byte[1];
                b[0] = byt.byteValue();
                appendLocal(b, 1);
              }
            }
          }
          else {
            ok = false;
          }
        }
        // A null component, or one without uie_IBytes, signals a UJML exception.
        if (!ok) {
          callContext.signalUJMLException();
        }
      }
    } break;
    case 3: { // uie_IBytes createBytes()
           uie_Bytes newBytes = generateBytes();
           InterfaceReference ifx = new InterfaceReference(newBytes, newBytes.getInterfaceId("uie_IBytes"));

           // The writer forgets the array it just handed out, so the next write allocates a fresh
           // one instead of changing the returned bytes, and starts from empty.
           mLocalByteBuffer = null;
           mContentLength = 0;
           callContext.setReturnValue(ifx);
           getServices().releaseInstance(newBytes);
    } break;
	case 4: { // int setCharacterEncoding( int )
		Object parameters[] = { TYPE_INTEGER };

		if (callContext.getParameters(parameters)) {
	        // Returns the previous encoding id on success or 0 when the id is rejected; an
	        // argument of 0 changes nothing and returns the previous id.
	        int oldEncoding = mEncoding;
	        //  check value with call to getEncodingString
	        if (parameters[0] != null)
						try {
							switch ((Integer)parameters[0]) {
							case 0:
								break;
							case 1:
							case 2:
		            // Decoding a one-byte probe with the charset name checks that the JVM supports
		            // it before the id is stored; an UnsupportedEncodingException leaves mEncoding
		            // unchanged and returns 0.
		            byte [] test = new byte[1];
		            test[0] = 'X';
		        		new String(test, getEncodingString((Integer)parameters[0]));
		        		mEncoding = (Integer)parameters[0];
								break;
							default:
								// Ids other than 0, 1 and 2 are rejected with return value 0.
								oldEncoding = 0;
								break;
							}
						} catch (java.io.UnsupportedEncodingException e) {
							oldEncoding = 0;
						}
		            
	        callContext.setReturnValue(new Integer(oldEncoding));
		}
	} break;
	default:
		{
			callContext.signalUJMLException();
		}
	}
  }
}
