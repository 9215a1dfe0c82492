/*
 * Turns text into data components, either at once or after fetching bytes from a URL. On interface
 * 0, parse converts a string argument and parseBytes converts the buffer of a uie_IBytes
 * component, both through DataHelper.referenceFromString, and both return the reference directly.
 * parseUrl resolves a relative reference against the call context and asks the services to
 * retrieve the bytes. The result arrives later in byteArrayStatus, which decodes the bytes by
 * their byte-order mark and fires a success or failure event carrying the original relative
 * reference.
 */
package components.data;

import com.dalvavan.player.component.ByteArray;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import components.uie_Bytes.uie_Bytes;

import java.io.UnsupportedEncodingException;

public class DataParser extends Component {
    private static final int INTERFACE_ID = 0;
    private static final int DATAPARSER_parse = 0;
    private static final int DATAPARSER_parseBytes = 1;
    private static final int DATAPARSER_parseUrl = 2;
   	private static final int DATAPARSER_cancel = 3;
    
    String url;

    /**
     * Event numbers fired on interface 0 by byteArrayStatus; each event's parameters begin with
     * the relative reference that was given to parseUrl.
     */
    private final int EVENT_SUCCESS = 0;
    private final int EVENT_FAIL = 1;

    public DataParser(Object obj) {
        super(obj);
    }
    
    public void call(int ifxId, int functionIndex, CallContext callContext) {
    	if (ifxId == INTERFACE_ID) {
    		switch (functionIndex) {
    			case DATAPARSER_parse: {
                    Object[] params = { TYPE_STRING };					
					if (callContext.getParameters(params)) {
						callContext.setReturnValue(DataHelper.referenceFromString((String)params[0], getServices()));
					}
                    break;
    			}
    			case DATAPARSER_parseBytes: {
                    Object[] params = { TYPE_REFERENCE };
					if( callContext.getParameters(params) ) {
						InterfaceReference ref = (InterfaceReference)params[0];
						// A null component, or one that lacks the uie_IBytes interface, yields the
						// null reference instead of a parse result.
						if( ref.getComponent() != null ) {
							if(ref.getComponent().getInterfaceId("uie_IBytes") >= 0){
								Component c = ref.getComponent();
								// Here the buffer is decoded with the platform default charset,
								// whereas the parseUrl path honours a byte-order mark.
								byte[] buffer = ((uie_Bytes)c).getByteBuffer();
								callContext.setReturnValue(DataHelper.referenceFromString(new String(buffer), getServices()));
							} else {
								callContext.setReturnValue(InterfaceReference.NULL_INSTANCE);
							}
						} else {
							callContext.setReturnValue(InterfaceReference.NULL_INSTANCE);
						}
                    }                    				
                    break;
				}
    			case DATAPARSER_parseUrl: {
                    Object[] params = { TYPE_STRING };					
                    if (callContext.getParameters(params)) {
                    	// No return value is set; the outcome is delivered later through
                    	// byteArrayStatus.
                    	String url = callContext.urlFromRelativeReference((String)params[0]);
                    	getServices().retrieveByteArray(url, params[0]);	// the relative reference comes back as userDefined in byteArrayStatus
                    }                    				
                    break;
				}
    			case DATAPARSER_cancel: {
                    Object[] params = { TYPE_STRING };					
					if (callContext.getParameters(params)) {
                    	String url = callContext.urlFromRelativeReference((String)params[0]);
						getServices().cancelByteArrayRetrieval(url, params[0]);
					}
                    break;
    			}
    		}
    	}
    }
 
	/**
	 * A null or empty array counts as failure and fires EVENT_FAIL with {userDefined, -1};
	 * otherwise the decoded text is parsed and EVENT_SUCCESS carries {userDefined, reference}. In
	 * both cases a non-null array is handed back through releaseByteArray after the event.
	 */
	public void byteArrayStatus(Object userDefined, ByteArray byteArray) {
		if( byteArray == null || byteArray.length() == 0) {
	        Object[] retVal = new Object[] { userDefined, new Integer(-1)};
	        getServices().fireEvent(0, EVENT_FAIL, retVal);
	        if (byteArray != null) {
	            getServices().releaseByteArray(byteArray);
	        }
		} else {
			Object[] retVal = new Object[2];
			retVal[0] = userDefined;
			String data = getEncodedStringFromBytes(byteArray.data());
			retVal[1] = DataHelper.referenceFromString(data, getServices());
			
			getServices().fireEvent(0, EVENT_SUCCESS, retVal);
			
			//利用済みのbyte[]を開放する
			getServices().releaseByteArray(byteArray);
		}
	}
	
    /**
     * getCharsetFromBOM returns the charset and leaves the mark-stripped bytes in the wrapper; an
     * unsupported charset falls back to the platform default.
     */
    private static String getEncodedStringFromBytes(byte[] bytes){
		String data;
		BytesWrapper bw = new BytesWrapper();
		bw.bytes = bytes;
		String charSet = getCharsetFromBOM(bw);
		byte[] stripped = bw.bytes;
		if( charSet != null ){
			try{
				data = new String(stripped, charSet);
			}catch(UnsupportedEncodingException ue){
				data = new String(stripped);
			}
		} else {
			data = new String(stripped);
		}
    	return data;
    }
    
    private static class BytesWrapper{
    	byte[] bytes;
    }
    
	/**
	 * Checks the four-byte marks before the shorter ones, so a UTF-32LE mark is not taken for
	 * UTF-16LE, which begins with the same two bytes. Values are signed Java bytes, so -2 and -1
	 * stand for 0xFE and 0xFF. With no mark, UTF-8 is assumed and the bytes are left as they are.
	 */
	private static String getCharsetFromBOM(BytesWrapper bw){
		String charSet = null;
		byte[] bytes = bw.bytes;
		if( bytes.length >= 4 ){
			if( bytes[0] == 0 && bytes[1] == 0 && bytes[2] == -2 && bytes[3] == -1 ){
				// BOM UTF-32BE
				charSet = "UTF-32BE";
				bytes = copyBytes(bytes, 4);
			}
			else if( bytes[0] == -1 && bytes[1] == -2 && bytes[2] == 0 && bytes[3] == 0 ){
				// BOM UTF-32LE
				charSet = "UTF-32LE";
				bytes = copyBytes(bytes, 4);
			}
		}
		if( charSet == null ) {
			if( bytes.length >= 3 ){
				if( bytes[0] == -17 && bytes[1] == -69 && bytes[2] == -65 ){
					// BOM UTF-8
					charSet = "UTF-8";
					bytes = copyBytes(bytes, 3);
				}
			}
		}
		if( charSet == null ) {
			if( bytes.length >= 2 ) {
				if( bytes[0] == -2 && bytes[1] == -1 ) {
					// BOM UTF-16BE
					charSet = "UTF-16BE";
					bytes = copyBytes(bytes, 2);
				}
				else if( bytes[0] == -1 && bytes[1] == -2 ) {
					// BOM UTF-16LE
					charSet = "UTF-16LE";
					bytes = copyBytes(bytes, 2);
				}
			}
		}

		if( charSet == null ){
			charSet = "UTF-8";
		}
		
		bw.bytes = bytes;

		return charSet;
	}

	/**
	 * Returns src from index start onward; a start at or past the end gives an empty array, so
	 * input that is only a mark decodes to an empty string.
	 */
	private static byte[] copyBytes(byte[] src, int start){
		byte[] dest = new byte[0];
		if( src != null && src.length - start> 0 ){
			dest = new byte[src.length - start];
			int j = 0;
			for( int i = start; i < src.length; i ++){
				dest[j] = src[i];
				j++;
			}
		}
		return dest;
	}


	/**
	 * Gives 0 for the parser's own interface and -1 for any other name.
	 */
	public int getInterfaceId(String name) {
		return "DataParser".equals(name) ? INTERFACE_ID : -1;
	}
}
