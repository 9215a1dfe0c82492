package components.uie_Recordset;

import com.dalvavan.player.component.ByteArray;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

/**
 * Reads a binary recordset retrieved by URL. The header holds a 2-byte signature, a 2-byte format
 * version and a 4-byte row count; at byte 8 sits a 4-byte offset of the first block, and at byte
 * 12 an encoded id string. Blocks are chained through a 4-byte next-block offset, and each block
 * holds a row count and a list of row offsets.
 */
public class uie_Recordset extends Component
{
	
	// constants
	private static final String	VersionInterfaceName	= "uie_IVersion";		// identifies the Version Interface
	private static final int   VersionInterfaceId	        = 3;
	
	private static final String	interfaceRsName		= "uie_IRecordset";	// identifies the Recordset Interface
	private static final int   interfaceRsId	        = 0;
	
	private static final String ComponentVersion	= "1.03_recordset";			// component version identifier		
	
	private final int DATA_READFAILED           = 0;
	private final int DATA_INVALIDCONTENT       = 1;
	private final int DATA_BADREQUEST           = 2;
	
	private final int EVENT_SUCCESS             = 0;
    private final int EVENT_FAIL                = 1;
	
	/**
	 * The first 2-byte word must equal this value exactly, or the retrieved data is rejected.
	 */
	private static final	int	sigMask				= 0xA700;				//constant used to determine file signature within 2-byte word
	
	/**
	 * Only this format version is accepted; the value getters return defaults for any other.
	 */
	private static final int FmtTypeIndByte     = 0x0100;				//value of file format field indicating byte format
	
	private static final int type_unknown       = 0;	//invalid or uninitialized data
	private static final int type_integer       = 1;	//integer type
	private static final int type_string        = 2;	//string type
	private static final int type_boolean       = 4;	//boolean type
	
    private static final int NUMSIZE4           = 4;
    private static final int NUMSIZE2           = 2;
    private static final int FLAGSIZE           = 1;
    private static final int IdOffset           = 12;
    /**
     * Format bytes with special meaning. 0x80 marks a null column, and 0x82 and 0x83 are boolean
     * false and true. None of them matches the string or int patterns below.
     */
    private static final int EncodedNULL        = 0x80;
    private static final int FMT_BOOLFALSE      = 0x82;
    private static final int FMT_BOOLTRUE       = 0x83;
	
	
	String                      mUrl;
	String                      mUrlFixup;
	private int                 mFileFmt;
	byte[]                      mByteBuffer;
	int                         mContentLength;
	private int                 mCurrentRow;
	private int                 mCurrentRowOfs;
	private int                 mNextRowOfs;
	private int                 mRowCtSize; // size of row count field in current block
	private int                 mColCtSize;	// size of column count field in current row
	private int                 mColOfsSize;// size of column offset field in current row
	private int                 mRowCount;
	private int                 mColCount;
	private int                 mCurrentBlockOfs;
	private int                 mOffsetOfInitialBlock;
	private String              mId;
	private int                 mFirstRowNumInCurrentBlock;
	private int                 mRowCtInCurrentBlock;
	private int                 mNextBlockOfs;
	private int                 mStartOfRowOfsList;
	private int                 mRowOfsSize; // size of row offset field in current block

	public uie_Recordset(Object uieplayerImplementationDetails) 
	{
		super(uieplayerImplementationDetails);
		// initialize members that are ready to be initialized at construction
		mByteBuffer               = null;
		mContentLength            = 0; 
		mCurrentRow               = 0;
		mCurrentRowOfs            = 0;
		mNextRowOfs               = 0;
		mRowCtSize                = NUMSIZE2; 
		mColCtSize                = NUMSIZE2;	
		mColOfsSize               = NUMSIZE2;
		mRowCount                 = 0;
		mColCount                 = 0;
		mCurrentBlockOfs          = 0;
		// -1 tells getBlockInfo to read the first-block offset from the header instead of using a
		// given offset.
		mOffsetOfInitialBlock     = -1;
		mId                       = "";
		mFirstRowNumInCurrentBlock= 0;
		mRowCtInCurrentBlock      = 0;
		mNextBlockOfs             = 0;
		mRowOfsSize               = NUMSIZE2; 
	}
	
	///////////////////////////////////////////////////////////////////////
		
	int count()
	{
		return 0;
	}

	///////////////////////////////////////////////////////////////////////
	
	// Return an integer value stored in a field in the file, based on the 
	// index at which it appears in the field of a set of similar values, 
	// back-to-back in the file.
	// e.g., if base is a pointer to a field that has four, 2-byte offset 
	// values stored in it, and index is 2, this method will interpret and 
	// return the third 2-byte offset in that field.
	
	int getNumber(int base, int size, int index)
	{
		int val = 0;
		int ofs = base;
		
		if (index > 0)
		{
			// For example, base 20, size 2 and index 2 read bytes 24 and 25.
			ofs += (index * size);
		}
		
		// The check keeps the whole size-byte read inside the content, so a partial read at the
		// end also yields 0. A result of 0 is indistinguishable from a stored zero.
		if ((ofs < 0) || (ofs > (mContentLength - size)))
		{
			// out of range: return 0 rather than fail
		}
		else
		{
			// values are read unsigned, high-order byte first
			for (int i = ofs; i < ofs + size; i++)
			{
				val <<= 8;
				// A 4-byte value with the top bit set comes out negative, because int is 32-bit
				// signed.
				val |= (mByteBuffer[i] & 0xff);
			}
		}
		
		return (val);
	}

	///////////////////////////////////////////////////////////////////////
	
	@Override
	public int getInterfaceId(String name)
	{
		// Note: there is no check for the License Interface.
		if (interfaceRsName.compareTo(name) == 0)
		{	// this is the recordset interface
			return interfaceRsId;
		}
		else if (VersionInterfaceName.compareTo(name) == 0)
		{	// this is the Version interface
			return VersionInterfaceId;
		}
		else
		{
			return -1;
		}
	}

	///////////////////////////////////////////////////////////////////////
	int rowcount()
	{
		// A header row count of 0 means the count is unknown, so it is summed by walking the block
		// chain once and the result is cached.
		if (0 == mRowCount)  // overall row count not known yet
		{
			// figure the overall row count
			int row = mCurrentRow;

			if (mCurrentRow != 0)
			{
				moveTo(0);
			}
			
			int rc = mRowCtInCurrentBlock;
			// This caps the walk so a cyclic next-block chain cannot loop forever.
			int blocksVisited = 1;	// a file cannot hold more blocks than it has bytes
			
			while ((mNextBlockOfs > 0) && (mNextBlockOfs < mContentLength) && (blocksVisited < mContentLength))
			{
				if (getBlockInfo(mNextBlockOfs))
				{
					rc += mRowCtInCurrentBlock;
					blocksVisited++;
				}
				else
				{	// getBlockInfo failed, stop counting
					break;
				}
			}
				
			mRowCount = rc;
			// Counting moves the block cursor, so the caller's row is restored afterwards.
			moveTo(row);
		}		
		
		// When the walk summed to 0, the current block's count is returned instead.
		return (mRowCount == 0 ? mRowCtInCurrentBlock : mRowCount);	// if file has one block, our counting code emits 0.
	}

	///////////////////////////////////////////////////////////////////////
	
	int colcount()
	{
		return mColCount;
	}

	///////////////////////////////////////////////////////////////////////

	Boolean isNull(int idx)
	{
		boolean result = true;
		
		// With no current row, or an index beyond the column count, the column counts as null. A
		// negative idx is not rejected here.
		if (mCurrentRowOfs >= mNextRowOfs || mColCount <= 0 || idx >= mColCount)
		{
			// no such column: treated as null
		}	
		else
		{
			boolean emptyCol = true;
			int fmtByte;
			int colOfsBegin = getNumber(mCurrentRowOfs + FLAGSIZE + mColCtSize, mColOfsSize, idx);
			// A column's extent runs to the next column's offset. An end offset not greater than
			// the start means the column has no bytes and is null.
			int colOfsEnd = getNumber(mCurrentRowOfs + FLAGSIZE + mColCtSize, mColOfsSize, idx + 1);
			
			if (!(colOfsEnd > colOfsBegin))
			{
				emptyCol = true;
			}
			else
			{
				emptyCol = false;
			}
			
			if (emptyCol == false)
			{
				fmtByte = getFmtByte(idx);
			
				if (fmtByte == EncodedNULL)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		}
	
		return new Boolean(result);
	}

	/////////////////////////////////////////////////////////////////////////

	boolean rewind()
	{
		mRowCtInCurrentBlock = 0;
		mFirstRowNumInCurrentBlock = 0;
		return getBlockInfo(mOffsetOfInitialBlock);
	}

	/////////////////////////////////////////////////////////////////////////

	boolean inCurrentBlock(int rowNum)
	{
		return ((rowNum >= mFirstRowNumInCurrentBlock) && (rowNum < (mFirstRowNumInCurrentBlock + mRowCtInCurrentBlock)));
	}

	///////////////////////////////////////////////////////////////////////

	Boolean moveTo(int row)
	{
		boolean result = true;

		// Rows past the end are rejected only when the total row count is known (nonzero).
		if ((row < 0) || ((mRowCount > 0) && (row >= mRowCount)))
		{
			result = false;
		}
		else if (!inCurrentBlock((row)))
		{
			// Blocks chain forward only, so reaching a row before the current block means starting
			// again from the first block.
			if (row < mFirstRowNumInCurrentBlock)
			{
				rewind();
			}
			int blocksVisited = 0;	// a file cannot hold more blocks than it has bytes
			while ((result == true) && !inCurrentBlock((row)))
			{
				if ((mNextBlockOfs > 0) && (mNextBlockOfs < mContentLength) && (blocksVisited < mContentLength))
				{
					result = getBlockInfo(mNextBlockOfs);
					blocksVisited++;
				}
				else
				{	// no further block to move to
					result = false;
				}
			}
		}	
		if (result == true)
		{
			// The row offset list follows the block header: a 4-byte next offset, a flag byte, and
			// a row count field of mRowCtSize bytes.
			int rowOfsList = (mCurrentBlockOfs + NUMSIZE4 + FLAGSIZE + mRowCtSize);
			mCurrentRowOfs = getNumber(rowOfsList, mRowOfsSize, (row - mFirstRowNumInCurrentBlock));
			// The next row's offset bounds the current row; isNull uses it to detect that no row
			// is loaded.
			mNextRowOfs = getNumber(rowOfsList, mRowOfsSize, (row - mFirstRowNumInCurrentBlock) + 1);
		
			int colFlags = getNumber(mCurrentRowOfs, FLAGSIZE, 0);
			// Size codes 1 to 3 are byte widths, and code 0 means 4 bytes. For example, flags 0x06
			// give a 1-byte column count and 2-byte column offsets.
			mColCtSize = (colFlags >> 2) & 0x03;
			if (mColCtSize == 0)
			{
				mColCtSize = 4;
			}
			mColOfsSize = (colFlags & 0x03);
			if (mColOfsSize	== 0)
			{
				mColOfsSize	= 4;
			}
			mColCount = getNumber(mCurrentRowOfs + FLAGSIZE, mColCtSize, 0);
			
			mCurrentRow = row;			
		}
		else
		{	// move failed. no good.
			// After a failed move no row is current, so column getters see zero columns.
			mCurrentRow = 0;
			mColCount = 0;
			mCurrentRowOfs = 0;
			mNextRowOfs = 0;
		}
		
		return (new Boolean(result));
	}
	
	///////////////////////////////////////////////////////////////////////
	
	int getFmtByteOfs(int idx)
	{
		// Column offsets are relative to the start of the current row.
		return getNumber((mCurrentRowOfs + FLAGSIZE + mColCtSize), mColOfsSize, idx);
	}
	
	///////////////////////////////////////////////////////////////////////
	
	int getFmtByte(int idx)
	{
		int fmtByteOfs = getFmtByteOfs(idx);
		return getNumber(mCurrentRowOfs + fmtByteOfs, 1, 0);
	}
	
	///////////////////////////////////////////////////////////////////////
	
	private boolean isTinyString(int fmtByte)
	{ // TINY STRING: .0.1; .1.1.1; .x.x.x X >= 0, X <= 2^5-1, X = max string length in bytes.
		// Pattern 101xxxxx: the low 5 bits are the length itself, so at most 31 bytes, and the
		// text starts right after the format byte.
		return (fmtByte & 0xE0) == 0xA0;
	}
	
	///////////////////////////////////////////////////////////////////////
	
	private boolean isShortString(int fmtByte)
	{ // SHORT STRING: .0 ... ; .X X>= 0, X <= 2^15-1 = max string length in bytes stored as 2 bytes high-order first 15 bits.
		// Any byte below 0x80 is a short string. Its low 7 bits and the next byte form a 15-bit
		// length; for example 0x01 0x02 gives 258.
		return (fmtByte & 0x80) == 0x00;
	}	
	
	///////////////////////////////////////////////////////////////////////
	
	private boolean isLongString(int fmtByte)
	{ // LONG STRING: .1.0 00. 0 <= X <= 3 = number of byte in string length.  
		// Pattern 100010xx: the low 2 bits give the width of the length field, with 0 meaning 4
		// bytes.
		return (fmtByte & 0xFC) == 0x88;
	}	
	
	///////////////////////////////////////////////////////////////////////
	
	private boolean isString(int fmtByte)
	{
		return (isTinyString(fmtByte) || isShortString(fmtByte) || isLongString(fmtByte));
	}
	
	///////////////////////////////////////////////////////////////////////
	
	private boolean isTinyInt(int fmtByte)
	{ // TINY INT: .1.1 .x X >= 0, X <= 2^6-1. 
		// Pattern 11xxxxxx: the value 0 to 63 is held in the format byte itself.
		return (fmtByte & 0xC0) == 0xC0;
	}
	
	///////////////////////////////////////////////////////////////////////
	
	private boolean isLongInt(int fmtByte)
	{ // LONG INT: .1.0.0 1. 0 <= X <= 3 = length of encoded value. 
		// Pattern 100011xx: the low 2 bits give the value width, with 0 meaning 4 bytes.
		return (fmtByte & 0xFC) == 0x8C;
	}
	
	///////////////////////////////////////////////////////////////////////
	
	private boolean isInt(int fmtByte)
	{
		return (isTinyInt(fmtByte) || isLongInt(fmtByte));
	}
	
	///////////////////////////////////////////////////////////////////////
	
	private class StringNumPair
	{
		public String str;
		public int num;
		public StringNumPair(String theStr, int theNum)
		{
			this.str = theStr;
			this.num = theNum;
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	
	private StringNumPair getString(int offset)
	{
		int strLenBytes;
		int strLen;
		String str = "";
		int num = -1;
		int fmtByte = getNumber(offset, 1, 0);				
		
		if (isShortString(fmtByte))
		{
			int byte2 = getNumber(offset + 1, 1, 0);
			strLen = byte2 | ((fmtByte & 0x7F) << 8);
			
			try 
			{
				str = new String(mByteBuffer, offset + 2, strLen, "UTF-8");
				// The end offset is set only after decoding succeeds, so -1 survives an
				// out-of-range length.
				num = offset + 2 + strLen;							
			} 
			catch (Exception e) 
			{
				// whew. not much to do about catching errors, right there.
			}					
		}
		else if (isTinyString(fmtByte))
		{
			strLen = (fmtByte & 0x1F);
			
			try 
			{
				str = new String(mByteBuffer, offset + 1, strLen, "UTF-8");
				num = offset + 1 + strLen;								
			}
			catch (Exception e) 
			{
				// whew. not much to do about catching errors, right there.
			}				
		}
		else if (isLongString(fmtByte))
		{
			strLenBytes = fmtByte & 0x03;									
			
			if (strLenBytes == 0)
			{
				strLenBytes = 4;	
			}
			strLen = getNumber(offset + 1, strLenBytes, 0);
			
			try 
			{
				str = new String(mByteBuffer, offset + 1 + strLenBytes, strLen, "UTF-8");
				num = offset + 1 + strLen + strLenBytes;								
			}
			catch (Exception e) 
			{
				// whew. not much to do about catching errors, right there.
			}				
		}		

		return (new StringNumPair(str, num));		
	}
	
	///////////////////////////////////////////////////////////////////////
	
	String getValue(int idx, boolean enforceType)
	{
		int strOfs;
		int strLen = 0;
		String theValue = "<err>";
		boolean status = true;	
		
		// Without loaded data of the accepted format the result is the "<err>" marker.
		if ((mByteBuffer == null) || (mFileFmt != FmtTypeIndByte))
		{
			status = false;
		}
		
		if (status == true)
		{
			int strLenBytes;
			int fmtByte = getFmtByte(idx);				
			
			if (isString(fmtByte))
			{
				if (isShortString(fmtByte))
				{
					strLen = 2;
					try
					{
						int colOfs = getNumber(mCurrentRowOfs + FLAGSIZE + mColCtSize, mColOfsSize, idx);						

						// The short-string length is read as the two bytes starting at the format
						// byte. A set top bit of the second byte is part of the length.
						int strLenOfs = getNumber((mCurrentRowOfs + colOfs), strLen, 0);
						
						strOfs = mCurrentRowOfs + colOfs + strLen;
						theValue = new String(mByteBuffer, strOfs, strLenOfs, "UTF-8");		
					}
					catch (Exception e) 
					{
						status = false;
						// whew. not much to do about catching errors, right there.
					}					
				}
				else if (isTinyString(fmtByte))
				{
					strLen = (fmtByte & 0x1F);
					try 
					{
						int colOfs = getNumber(mCurrentRowOfs + FLAGSIZE + mColCtSize, mColOfsSize, idx);
						strOfs = mCurrentRowOfs + colOfs + 1;
						theValue = new String(mByteBuffer, strOfs, strLen, "UTF-8");								
					}
					catch (Exception e) 
					{
						status = false;
						// whew. not much to do about catching errors, right there.
					}				
				}
				else if (isLongString(fmtByte))
				{
					strLenBytes = fmtByte & 0x03;									
					
					if (strLenBytes == 0)
					{
						strLenBytes = 4;	
					}
					strLen = strLenBytes;
					try 
					{
						int colOfs = (mCurrentRowOfs + FLAGSIZE + getFmtByteOfs(idx));
						
						strLen = getNumber(colOfs, strLenBytes, 0);

						strOfs = colOfs + strLenBytes;
						
						theValue = new String(mByteBuffer, strOfs, strLen, "UTF-8");								
					}
					catch (Exception e) 
					{
						status = false;
						// whew. not much to do about catching errors, right there.
					}				
				}					
			}
			else
			{
				// In enforceType mode (stGetSafeValue), non-string columns keep the "<err>" marker
				// instead of being converted to text.
				if (enforceType == false)
				{
					if (isInt(fmtByte))
					{
						Integer tmpInt = getIntegerValue(idx);
					
						theValue = Integer.toString(tmpInt.intValue());	
					}
					else if (fmtByte == FMT_BOOLFALSE)
					{
						theValue = "false";
					}
					else if (fmtByte == FMT_BOOLTRUE)
					{
						theValue = "true";	
					}					
				}
			}		
		}

		return (theValue);		
	}
	///////////////////////////////////////////////////////////////////////
	
	@Override
	public void call(int iid, int fid, CallContext callContext) 
	{
		switch (iid)
		{	// interface IDs
		case interfaceRsId:
			switch (fid)
			{	// function IDs
		    	case 0: // rowcount
		    		{
		    			Integer rc = new Integer(rowcount());
		    			callContext.setReturnValue(rc);	
		    		}
		    		break;
		
				case 1: // colcount
		    		{
		    			Integer cc = new Integer(colcount());
		    			callContext.setReturnValue(cc);	
		    		}
		    		break;
		    		
		    	case 2: // moveTo
		    		{
		    			Object[] parameters = new Object[1];
		    			// Each parameter slot is preset with the expected type before
		    			// getParameters fills it with the value.
		    			parameters[0] = Component.TYPE_INTEGER; 	// row position to move to
		    		    if(callContext.getParameters(parameters)) 
		    		    {
		    		    	callContext.setReturnValue(moveTo(((Integer)parameters[0]).intValue()));
		    		    }
		    		}
		    		break;
		    		
		    	case 3: // getValue
	    			{
	    			    Object[] parameters = new Object[1];
	    			    parameters[0] = Component.TYPE_INTEGER; 	// index of column we want the value for
	    			    if(callContext.getParameters(parameters)) 
	    			    {
	    			    	callContext.setReturnValue(getValue(((Integer)parameters[0]).intValue(), false));
	    			    }
	    			}
		    		break;

		    	case 4: // isNull
	    			{
	    			    Object[] parameters = new Object[1];
	    			    parameters[0] = Component.TYPE_INTEGER; 	// index of column we want the value for
	    			    if(callContext.getParameters(parameters)) 
	    			    {
	    			    	callContext.setReturnValue(isNull(((Integer)parameters[0]).intValue()));
	    			    }
	    			}
		    		break;

		    	case 5: // getCurrentRow
	    			{
	    			    callContext.setReturnValue(new Integer(mCurrentRow));
	    			}
		    		break;
		    		
		    	case 6: // retrieve(url) 
	    			{
		    			Object[] parameters = new Object[1];
		    			parameters[0] = Component.TYPE_STRING; 	// byte array URL
		    			
					    if(callContext.getParameters(parameters)) 
	    			    {
						    // Any earlier retrieval is cancelled and its data dropped before the
						    // new one starts.
						    cancel();
						    
	    			    	// byteArrayStatus later accepts only a reply whose user data equals
	    			    	// this URL.
	    			    	mUrl = (String)parameters[0];	// also passed as the user data of the retrieval
		    			    mUrlFixup = null;

		    			    try
		    			    {
		    			    	mUrlFixup = callContext.urlFromRelativeReference(mUrl);
		    			    	// When the reference cannot be resolved as relative, the URL is
		    			    	// used as given.
		    			    	if (mUrlFixup == null)
		    			    	{
		    			    		mUrlFixup = mUrl;
		    			    	}
		    			    	getServices().retrieveByteArray(mUrlFixup, mUrl);
		    			    }
		    			    catch (Exception e)
		    			    {
		    			    	Object[] parm = new Object[2];
		    			    	parm[0] = mUrl;
		    			    	parm[1] = DATA_BADREQUEST;
		    			    	getServices().fireEvent(interfaceRsId, EVENT_FAIL, parm);
		    			    }
	    			    }	
		    		}
		    		break;		    		

		    		
		    	case 7: // cancel 
	    			{
	    			    cancel();
	    			}
		    		break;	
		    		
		    	case 8: // moveNext
	    			{
	    			    // moveNext past the last row fails and resets the cursor to row 0.
	    			    callContext.setReturnValue(moveTo(this.mCurrentRow + 1));
	    			}
		    		break;	
		    		
		    	case 9: // getIntegerValue
	    			{
	    			    Object[] parameters = new Object[1];
		    			parameters[0] = Component.TYPE_INTEGER; 	// index of column we want the value for
	    			    
		    			if(callContext.getParameters(parameters)) 
	    			    {
		    				Integer colIndex = (Integer)parameters[0];
		    				callContext.setReturnValue(getIntegerValue(colIndex));
	    			    }
	    			}
		    		break;		    		

		    	case 10: // getBooleanValue
	    			{
	    			    Object[] parameters = new Object[1];
		    			parameters[0] = Component.TYPE_INTEGER; 	// index of column we want the value for
	    			    
		    			if(callContext.getParameters(parameters)) 
	    			    {
		    				Integer colIndex = (Integer)parameters[0];
		    				callContext.setReturnValue(getBooleanValue(colIndex));
	    			    }
	    			}
		    		break;	  
		    		
		    	case 11: // typeOf
	    			{
	    			    Object[] parameters = new Object[1];
		    			parameters[0] = Component.TYPE_INTEGER; 	// index of column we want the value for
	    			    
		    			if(callContext.getParameters(parameters)) 
	    			    {
		    				Integer colIndex = (Integer)parameters[0];
		    				callContext.setReturnValue(new Integer(typeOf(colIndex.intValue())));
	    			    }
	    			}
		    		break;	
		    		
		    	case 12: // getId
	    			{
	    			    callContext.setReturnValue(mId);
	    			}
		    		break;	
		    		
		    	case 13: // stGetSafeValue
	    			{
	    			    Object[] parameters = new Object[1];
	    			    parameters[0] = Component.TYPE_INTEGER; 	// index of column we want the value for
	    			    if(callContext.getParameters(parameters)) 
	    			    {
	    			    	callContext.setReturnValue(getValue(((Integer)parameters[0]).intValue(), true));
	    			    }
	    			}
		    		break;		    		

					default:
						callContext.signalUJMLException();		
				}
			break;

		case VersionInterfaceId:
			switch (fid)
			{	// function IDs
			case 0: // getVersion()
	    		{
					callContext.setReturnValue(ComponentVersion);
	    		}
				break;

			default:
				callContext.signalUJMLException();
				break;
			}
			
			break;
			
		default:
			callContext.signalUJMLException();
		}
	}

	////////////////////////////////////////////////////////////////////////
	
	Integer getIntegerValue(int idx)
	{
		int intLenBytes;
		int iVal = 0;
		int iOfs;
		boolean status = true;
		
		// Columns that are not integer-typed give 0.
		if ((mFileFmt != FmtTypeIndByte) || (type_integer != typeOf(idx)))
		{
			status = false;
		}
		
		iVal = 0;
		
		if (status == true)
		{
			int fmtByte = getFmtByte(idx);						

			if (isTinyInt(fmtByte))
			{
				iVal = (fmtByte & 0x3F);
			}
			else if (isLongInt(fmtByte))
			{
				iOfs = mCurrentRowOfs + FLAGSIZE + getFmtByteOfs(idx);									

				intLenBytes = fmtByte & 0x03;									
				
				if (intLenBytes == 0)
				{
					intLenBytes = 4;	
				}
				
				try 
				{
					iVal = getNumber(iOfs, intLenBytes, 0);

					if (intLenBytes < 4)
					{	// sign-extend values shorter than 4 bytes
						// Shifting left and then arithmetic-shifting right sign-extends the value.
						// For example, the 1-byte value 0xFF becomes -1.
						iVal <<= ((4 - intLenBytes) * 8);
						iVal >>= ((4 - intLenBytes) * 8);
					}
				}
				catch (Exception e) 
				{
					// whew. not much to do about catching errors, right there.
				}				
			}
		}
		return new Integer(iVal);
	}

	////////////////////////////////////////////////////////////////////////
	
	Boolean getBooleanValue(int idx)
	{
		boolean val = false;
		boolean status = true;
		
		if ((mFileFmt != FmtTypeIndByte))
		{
			status = false;
		}
		
		if (status == true)
		{
			// Any other format byte gives false.
			int fmtByte = getFmtByte(idx);						

			if (fmtByte == FMT_BOOLFALSE)
			{
				val = false;
			}
			else if (fmtByte == FMT_BOOLTRUE)
			{
				val = true;
			}
		}
		return new Boolean(val);
	}

	////////////////////////////////////////////////////////////////////////
	
	int typeOf(int idx) 
	{
		int val = type_unknown;
		boolean status = true;
		
		if ((mFileFmt != FmtTypeIndByte))
		{
			status = false;
		}
		
		if (status == true)
		{
			int fmtByte = getFmtByte(idx);						

			if ((fmtByte == FMT_BOOLFALSE) || (fmtByte == FMT_BOOLTRUE))
			{
				val = type_boolean;
			}
			else if (isString(fmtByte))
			{
				val = type_string;
			}
			else if (isInt(fmtByte))
			{
				val = type_integer;
			}
		}
		return val;
	}
		
	///////////////////////////////////////////////////////////////////
	
	void cancel()
	{	// cancels any pending retrieval
		// Only a retrieval still pending (mUrl set) is cancelled in the player; the data is
		// cleared either way.
		if ((mUrl != null) && (mUrl.length() > 0))
		{
			getServices().cancelByteArrayRetrieval(mUrlFixup, mUrl);
			mUrl = null;
		}
		// reset everything to clean state
		mUrlFixup = null;
		mByteBuffer = null;
		mOffsetOfInitialBlock = -1;
		mId = "";
		mRowCtInCurrentBlock = 0;
		mNextBlockOfs = 0;
		mRowCount = 0;
		mCurrentRowOfs = 0;
		mNextRowOfs = 0;
		mCurrentRow = 0;
		mColCount = 0;
		mContentLength = 0;
	}

	///////////////////////////////////////////////////////////////////
	
	boolean getBlockInfo(int blockOfs)
	{// take an offset to the header of a block. set the block info. return false if couldn't for whatever reason.
		boolean result = true;
		int curOfsIntoBlock = 0;
		
		if (blockOfs < 0)
		{	// first block. let's find out the offset.
			blockOfs = getNumber(NUMSIZE4 * 2, NUMSIZE4, 0);
			mOffsetOfInitialBlock = blockOfs;
			
			StringNumPair IdInfo = getString(IdOffset);
			
			if (IdInfo.num > 0)
			{
				mId = IdInfo.str;
			}
		}
		
		// get the pointer to the next block
		mNextBlockOfs = getNumber(blockOfs + curOfsIntoBlock, NUMSIZE4, 0);

		// A next-block offset of 0 ends the chain; an offset beyond the content is invalid.
		if ((mNextBlockOfs < 0) || (mNextBlockOfs > mContentLength))
		{
			result = false;
		}
		else
		{
			curOfsIntoBlock += NUMSIZE4; 	// ptr to next block is at first offset in the header.	
			
			int blockFlags = getNumber(blockOfs + curOfsIntoBlock, FLAGSIZE, 0);
			curOfsIntoBlock += FLAGSIZE;
			
			mRowOfsSize = blockFlags & 3;
			
			if (mRowOfsSize == 0)
			{
				mRowOfsSize = 4;
			}
			
			mRowCtSize = (blockFlags >> 2) & 3;
			
			if (mRowCtSize == 0)
			{
				mRowCtSize = 4;
			}
	
			// Row numbering continues from the previous block, so rewind must zero both fields
			// before reading the first block.
			mFirstRowNumInCurrentBlock += mRowCtInCurrentBlock;

			mRowCtInCurrentBlock = getNumber(blockOfs + curOfsIntoBlock, mRowCtSize, 0);
			curOfsIntoBlock += mRowCtSize;
			
			mStartOfRowOfsList = blockOfs + curOfsIntoBlock;

			// A block with zero rows is treated as unreadable.
			if (mRowCtInCurrentBlock > 0)
			{
				mCurrentRowOfs = getNumber(mStartOfRowOfsList, mRowOfsSize, 0);					
				mCurrentRow = mFirstRowNumInCurrentBlock;			
			}
			else
			{	// bad block. get outta here.
				result = false;
			}
			
			mCurrentBlockOfs = blockOfs;
		}
	
		return result;
	}
		
	/**
	 * Notifies the DalvaVan Player of the result of an attempt to
	 * retrieve a byte array resource.
	 *
	 * @param userDefined
	 *        the value of userDefined that was passed to
     *        <code>Services.retrieveByteArray()</code>
	 * @param byteArray
	 *        byteArray if successful or <code>null</code> on failure
	 */
	@Override
	public void byteArrayStatus(Object userDefined, ByteArray byteArray) 
	{
		boolean errorEncountered = false;
		
		// Replies to a cancelled or superseded request are rejected here.
		if ((mUrl == null) || (mUrl.equals(userDefined) == false)) // if we weren't expecting to hear back from this url, or it doesn't match our url, it's an error
		{
			errorEncountered = true;
		}
		else if (byteArray == null)
		{
			errorEncountered = true;
		}
		else if (byteArray.length() < 14) // shorter than the minimum recordset size
		{
			errorEncountered = true;
		}
		
		if (!errorEncountered)
		{
			// let's record what was passed in.
			mByteBuffer = byteArray.data();
			mContentLength = byteArray.length();						
			
			int sig = getNumber(0, NUMSIZE2, 0);
			int fmtVer = getNumber(NUMSIZE2, NUMSIZE2, 0);
			mRowCount = getNumber(NUMSIZE2 * 2, NUMSIZE4, 0);
			mFileFmt = fmtVer;
			mFirstRowNumInCurrentBlock = 0;
			mRowCtInCurrentBlock = 0;

			if (sig != sigMask)
			{				
				errorEncountered = true;
			}
			else
			{ 
			    if (fmtVer != FmtTypeIndByte)  
				{
					errorEncountered = true;
				}
			    else
			    {
			    	// rewind reads the first block, so mContentLength and the reset row fields
			    	// must already be set.
			    	if (!rewind()) // set us up for action.
		    	    {// the initial block couldn't be read. terminate processing, reset everything.
			    		errorEncountered = true;  
		    	    }				    	
			    }
			}
		}

		if (errorEncountered)
		{
			// reset all our data since it's not valid.
			mByteBuffer = null;
			mRowCount = 0;
			mCurrentRowOfs = 0;
			mNextRowOfs = 0;
			mCurrentRow = 0;
			mColCount = 0;
			mContentLength = 0;
			mOffsetOfInitialBlock = -1;
			// so fire off an error.
		    Object[] parameters = new Object[2];
		    parameters[0] = mUrl;
		    
			// An empty or absent array is reported as a read failure; anything else as invalid
			// content.
			if ((byteArray == null) || (byteArray.length() == 0))
			{ // couldn't read file
				parameters[1] = DATA_READFAILED;
			}
			else
			{ // file format issues
				parameters[1] = DATA_INVALIDCONTENT;
			}
			
			getServices().fireEvent(interfaceRsId, EVENT_FAIL, parameters);
		}
		else
		{// fire off a "load succeeded" event.
			Object[] parameters = new Object[1];
			parameters[0] = mUrl;
			getServices().fireEvent(interfaceRsId, EVENT_SUCCESS, parameters);
		}

		mUrl = null;
		mUrlFixup = null;
		// The player's array is released in every outcome, after its data has been taken.
		if (byteArray != null) // the byte array has to be released
		{
			getServices().releaseByteArray(byteArray);
		}
		
	}
}
