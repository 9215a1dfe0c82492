/*
 * Component that holds a byte array and a content length and offers them to scripts as the
 * "uie_IBytes" interface: method 0 decodes the bytes as text, 1 returns one unsigned byte, and 2
 * returns the length. createInstance wraps a Java array in a new component created through
 * Services, and toBytes converts back. toBytes copies straight from a uie_Bytes, or for any other
 * component reads byte by byte through that component's uie_IBytes methods. The content length,
 * not the array length, limits reads, copies and decoding.
 */
package components.uie_Bytes;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.Services;

import java.io.UnsupportedEncodingException;

public class uie_Bytes
    extends Component
{
    private static final String interfaceName = "uie_IBytes";
    private static final int interfaceId = 0;

    /**
     * Stored by reference from setByteBuffer, so later changes to the caller's array show here;
     * only the first mContentLength bytes count.
     */
    byte[] mByteBuffer = null;
    int mContentLength = 0;

    public final byte[] getByteBuffer()
    {
        return mByteBuffer;
    }

    /**
     * length is taken as given: at() indexes the array anywhere below it, so it should not exceed
     * b.length.
     */
    public void setByteBuffer( byte [] b, int length )
    {
        this.mContentLength = length;
        this.mByteBuffer = b;
    }

    /* (non-Javadoc)
     * @see com.dalvavan.player.component.Component#getInterfaceId(java.lang.String)
     */
    @Override
    public int getInterfaceId(String name) {
        if ( interfaceName.compareTo( name ) == 0 ) {
            return interfaceId;
        } else {
            return -1;
        }
    }


    /**
     * Masks to an unsigned value: byte 0xF0 (-16 as a signed byte) becomes 240.
     */
    public int at(int ofs) {
        int len = count();
        int result = -1;
        // Returns -1 when out of range, which call() turns into a script exception.
        if ( ( len > 0 ) && ( ofs >= 0 ) && ( ofs < len ) ) {
            result = this.mByteBuffer[ofs] & 0x00FF;
        }
        return result;
    }


    public int count() {
        return this.mContentLength;
    }


    public String bytesString()
    {
        return bytesToString();
    }


    @Override
    public void call( int ifxId, int methodId, CallContext ctx ) {
        switch (methodId) {
        case 0:
        // String bytesToString()
            ctx.setReturnValue( bytesToString() );
            break;

        case 1: {
        // int at(int)
            Object[] parms = { TYPE_INTEGER };
            if ( ctx.getParameters( parms ) ) {
                Integer ofs = (Integer) parms[0];
                int result = at( ofs.intValue() );
                if ( result < 0 ) {
                    ctx.signalUJMLException();
                } else {
                    ctx.setReturnValue( new Integer( result ) );
                }
            }
            break;
        }

        case 2: {
            // int count()
            Integer rtn = new Integer( count() );
            ctx.setReturnValue( rtn );
            break;
        }

        default:
            ctx.signalUJMLException();
            break;
        }

    }

    String bytesToString()
    {
        return convertCurrentByteArrayToString();
    }

    public uie_Bytes( Object details )
    {
        super( details );
    }

    /**
     * Returns NULL_INSTANCE when Services creates nothing or something that is not a uie_Bytes;
     * data is wrapped as it is, not copied.
     */
    static public InterfaceReference createInstance( Services s, byte[] data, int length )
    {
        InterfaceReference ret = InterfaceReference.NULL_INSTANCE;
        Component c = s.createInstance( "uie_Bytes" );

        if ( ( c != null ) && ( c instanceof uie_Bytes ) ) {
            uie_Bytes bytes = (uie_Bytes) c;
            bytes.setByteBuffer( data, length );
            ret = new InterfaceReference( bytes, interfaceId );
        }

        return ret;
    }
    
    /**
     * Returns null when the component neither is a uie_Bytes nor offers uie_IBytes.
     */
    static public byte[] toBytes( Services s, InterfaceReference ifx )
    {
        byte[] result = null; 
        Component c = ifx.getComponent();

        if ( c instanceof uie_Bytes ) {
            uie_Bytes bytes = (uie_Bytes) c;
            int count = bytes.count();
            byte[] data = bytes.getByteBuffer();
            // Example: a 10-byte buffer with count 4 is trimmed to a new 4-byte array; when the
            // sizes match, the component's own array is returned, so writes to it change the
            // component.
            if ( data.length != count ) {
                byte[] t = new byte[ count ];
                System.arraycopy( data, 0, t, 0, count );
                data = t;
            }
            result = data;
        } else {
            // Read the bytes one by one through the uie_IBytes interface
            int iid = c.getInterfaceId( interfaceName );
            if (iid >= 0 ) {
                Object[] params = new Object[1];              
                InterfaceReference i = new InterfaceReference( c, iid );
                // Method 2 gives the count and method 1 reads each byte; a negative result (out of
                // range) leaves that slot at 0.
                int count = ((Integer) s.call( i, 2, null, TYPE_INTEGER ) ).intValue();
                byte[] data = new byte[count];
                for ( int t = 0; t < count; t++ ) {
                    params[0] = new Integer(t);
                    int b = ( (Integer) s.call( i, 1, params, TYPE_INTEGER ) ).intValue();
                    if ( b >= 0 ) {
                        data[t] = (byte) b;
                    }
                }
                result = data;
            }            
        }

        return result;
    }
    
    // Decodes the buffer as text:
    //
    // - Bytes that begin with a byte order mark (FF FE or FE FF) are decoded as UTF-16
    // - Otherwise they are decoded as UTF-8, falling back to ISO-8859-1 if UTF-8 is unavailable
    // - All decoded '\0' characters are replaced by spaces
    String convertCurrentByteArrayToString()
    {
        String s = null;
        if ( mByteBuffer != null )
        {
            byte bytes[] = mByteBuffer;
            int arrayLength = mContentLength;
            try
            {
                // A BOM is only honoured when the length is even and above 2, so a 2-byte buffer
                // holding just FF FE goes down the UTF-8 path. In both UTF-16 branches, Java's
                // "UTF-16" decoder reads the BOM to pick the byte order and leaves it out of the
                // result.
                if ( ( arrayLength > 2 )
                        && ( arrayLength % 2 == 0 )
                        && ( 0xFF == ( bytes[ 0 ] & 0xFF ) )
                        && ( 0xFE == ( bytes[ 1 ] & 0xFF ) ) )
                {
                    s = new String( bytes, 0, arrayLength, "UTF-16" ).replace( '\0', ' ' );
                }
                else if ( ( arrayLength > 2 )
                        && ( arrayLength % 2 == 0 )
                        && ( 0xFE == ( bytes[ 0 ] & 0xFF ) )
                        && ( 0xFF == ( bytes[ 1 ] & 0xFF ) ) )
                {
                    s = new String( bytes, 0, arrayLength, "UTF-16" ).replace( '\0', ' ' );
                }
                else
                {
                    try
                    {
                        s = new String( bytes, 0, arrayLength, "UTF-8" );
                    }
                    catch ( UnsupportedEncodingException ignored )
                    {
                    }

                    if ( s != null )
                    {
                        s = s.replace( '\0', ' ' );
                    }
                    else
                    {
                        s = new String( bytes, 0, arrayLength, "ISO-8859-1" ).replace( '\0', ' ' );
                    }
                }
            }
            catch ( UnsupportedEncodingException ex )
            {
                s = null;
            }
            catch ( Throwable e )
            {
                s = null;
            }
        }

        // A null buffer or any failure while decoding gives an empty string instead of null.
        return s == null ? new String( "" ) : s;
    }
}
