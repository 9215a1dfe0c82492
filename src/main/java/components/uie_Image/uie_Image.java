/*
 * Loads a bitmap, either from a byte container component or from a file path, subsampled toward a
 * display size, and draws it stretched to that size at the position last given to show. Script
 * calls arrive through call, which picks an operation by function index. It reads arguments
 * through paramsFromCallContext or CallContext.getParameters and writes results back into the call
 * context. The image, the display size and the error text are instance state shared by all
 * operations. Set the display size before loading, because the sample factor is computed from it,
 * and read the error message after a load reports false.
 */
package components.uie_Image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Image;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.PaintContext;

import components.uie_Bytes.uie_Bytes;

import dalvavan.player.android.PlayerApp;

/**
 * Holds at most one image at a time, and each load replaces it.
 */
public class uie_Image extends Component implements Image {
	
	/**
	 * The only interface this component answers to; getInterfaceId maps exactly this name to 0.
	 */
	private static final int interfaceId = 0;
	private static final String interfaceName = "uie_IImage";

	/**
	 * Function indices that call switches on; any index outside 0 to 8 signals a script exception.
	 */
	private static final int FUNCTION_setImageFromBytes = 0;
	private static final int FUNCTION_getHeight = 1;
	private static final int FUNCTION_getWidth = 2;
	private static final int FUNCTION_getErrorMessage = 3;
	private static final int FUNCTION_setDisplayHeight = 4;
	private static final int FUNCTION_setDisplayWidth = 5;
	private static final int FUNCTION_getDisplayHeight = 6;
	private static final int FUNCTION_getDisplayWidth = 7;
	private static final int FUNCTION_setImageFromFile = 8;
	
    /**
     * Type codes handed to paramsFromCallContext: one integer argument for the display-size
     * setters, and one string argument for the file path.
     */
    final char[] PARAM_INT = {'i'};
    final char[] PARAM_STRING = {'s'};
	
	/**
	 * Current decoded bitmap or null. It is returned by getAvailableContent, measured by getWidth
	 * and getHeight (0 when null) and drawn by paint.
	 */
	private Bitmap mImage;
	/**
	 * Last error text. It is null until the first failure and is reset to an empty string each
	 * time getErrorMessage reads it.
	 */
	private String mErrorMessage;
	/**
	 * Target size, used both as the sampling bound in the loads and as the drawn size in paint.
	 * The setters accept only positive values.
	 */
	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;
	private final PlayerApp mActivity;
	private final int mMaxDisplayHeight;
	private final int mMaxDisplayWidth;
		
	
	/**
	 * Absolute position recorded by show and used as the drawing origin in paint.
	 */
	private int mX, mY;

	public uie_Image(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
		
		// The display size starts at the player view size, so loading works without calling the
		// setters; the zero check in the loads fires only when that view size was itself 0.
		mActivity = (PlayerApp)uieInternal_getPlayer().getPlayerApp();
		mMaxDisplayHeight = PlayerApp.playerViewHeight;
		mDisplayHeight = mMaxDisplayHeight;
		mMaxDisplayWidth = PlayerApp.playerViewWidth;
		mDisplayWidth = mMaxDisplayWidth;
	}

	@Override
	public int getInterfaceId(String ifxName) {
		// compareTo returning 0 means an exact, case-sensitive match; any other name gives -1.
		return interfaceName.compareTo(ifxName) == 0 ? interfaceId : -1;
	}

	@Override
	public void call(int ifxId, int functionIndex, CallContext callContext) {
		// Dispatches on functionIndex alone; ifxId is not consulted.
		switch (functionIndex) {
		case FUNCTION_setImageFromBytes:
			// the display size is needed to compute the sample size
			if (mDisplayHeight ==0 || mDisplayWidth ==0)
			{
				mErrorMessage = "setImageFromBytes: display height or display width not set";
				callContext.setReturnValue(false);
				
			}
			else
			{
			    // The old image is dropped first, so after a failed parameter read or a thrown
			    // exception the component holds no image. A failed parameter read also sets no
			    // return value.
			    mImage = null;
			    Object[] parameters = {Component.TYPE_REFERENCE};
			    if (callContext.getParameters(parameters)){
			        
			        // The reference must point to a uie_Bytes component; anything else raises
			        // ClassCastException, which is caught below and reported as false.
			        InterfaceReference dataContainer = (InterfaceReference)(parameters[0]);
			        
			        
			        try {
		                BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
	                    // Bounds-only pass: BitmapFactory fills outWidth and outHeight without
	                    // allocating pixels, so mImage is null after this call.
	                    bmpOpts.inJustDecodeBounds = true;
	                    
	                    mImage = BitmapFactory.decodeByteArray(((uie_Bytes)dataContainer.getComponent()).getByteBuffer(), 0, ((uie_Bytes)dataContainer.getComponent()).count(), bmpOpts);
	                
	                
	                
	                    // Integer division tells how many times the source exceeds the display on
	                    // each axis. For example, a 3000x2000 source with an 800x600 display gives
	                    // widthRatio 3 and heightRatio 3, so inSampleSize is 3, which the decoder
	                    // rounds down to the power of two 2, giving 1500x1000. A source smaller
	                    // than the display gives 0, which the decoder treats as 1.
	                    int heightRatio = bmpOpts.outHeight / mDisplayHeight;
	                    int widthRatio = bmpOpts.outWidth / mDisplayWidth;
	                    bmpOpts.inSampleSize = Math.max(heightRatio, widthRatio);
	                    
	                    
	                    // The second pass reuses the same options to decode real pixels at the
	                    // chosen sample size, reading the buffer from offset 0 up to count().
	                    bmpOpts.inJustDecodeBounds = false;
	                    mImage = BitmapFactory.decodeByteArray(((uie_Bytes)dataContainer.getComponent()).getByteBuffer(),0,((uie_Bytes)dataContainer.getComponent()).count(), bmpOpts);
			        
	                    // True only if the decoder produced a bitmap; undecodable data yields
	                    // false and leaves mErrorMessage unchanged.
	                    callContext.setReturnValue(new Boolean(mImage!=null));
	                    
			        }
			        
			        catch (Exception ex)
			        {
			            // The exception text is kept for getErrorMessage, while the caller only
			            // sees false.
			            mErrorMessage = "setImageFromBytes:"+ex.toString();
			            
			            callContext.setReturnValue(false);

			        }
			    }
			}
		    break;

		case FUNCTION_getHeight:
		    // Reports the size of the decoded, subsampled bitmap rather than the source; 0 when no
		    // image is loaded.
		    int height = mImage!=null ? mImage.getHeight():0;
			callContext.setReturnValue(new Integer(height));
			break;

		case FUNCTION_getWidth:
		    int width = mImage!=null ? mImage.getWidth():0;
			callContext.setReturnValue(new Integer(width));
			break;
		case FUNCTION_getErrorMessage:
			// Returning and then clearing makes each error readable once; a second call returns an
			// empty string.
			callContext.setReturnValue(mErrorMessage);
			mErrorMessage = "";
			break;

		case FUNCTION_setDisplayHeight:
	        // Non-positive values are ignored silently and no return value is set, so the previous
	        // size stays in effect.
	        UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_INT);
	        if (fp.success)
	        {
	            if (fp.num[0] > 0)
	                mDisplayHeight = fp.num[0];
	        }
	        break;

		case FUNCTION_setDisplayWidth:
	        UJMLFunctionParams fpW = paramsFromCallContext(callContext, PARAM_INT);
	        if (fpW.success)
	        {
	            if (fpW.num[0] > 0)
	                mDisplayWidth = fpW.num[0];
	        }
		    break;

		case FUNCTION_getDisplayHeight:
		    callContext.setReturnValue(new Integer(mDisplayHeight));
		    break;
		case FUNCTION_getDisplayWidth:
		    callContext.setReturnValue(new Integer(mDisplayWidth));
		    break;
		case FUNCTION_setImageFromFile:
            // the display size is needed to compute the sample size
            if (mDisplayHeight ==0 || mDisplayWidth ==0)
            {
                mErrorMessage = "setImageFromBytes: display height or display width not set";
                callContext.setReturnValue(false);
                
            }
            else
            {
                // Same two-pass flow as loading from bytes, but the argument is a path string.
                // Here mImage is not cleared when the parameter read fails, so the previous image
                // stays.
                UJMLFunctionParams fpFile = paramsFromCallContext(callContext, PARAM_STRING);
                if (fpFile.success)
                {
                    String imagePath = fpFile.str[0];
                    
                    try {
                        BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
                        bmpOpts.inJustDecodeBounds = true;
                        
                        // Bounds-only decode of the file; with inJustDecodeBounds set it returns
                        // no bitmap and only fills outWidth and outHeight.
                        BitmapFactory.decodeFile(imagePath, bmpOpts);
                    
                    
                    
                        
                        // Still a bounds-only decode, so mImage stays null until the sampled
                        // decode below.
                        mImage = BitmapFactory.decodeFile(imagePath, bmpOpts);
    
                        
                        int heightRatio = bmpOpts.outHeight / mDisplayHeight;
                        int widthRatio = bmpOpts.outWidth / mDisplayWidth;
                        
                        bmpOpts.inSampleSize = Math.max(heightRatio, widthRatio);

                        
                        bmpOpts.inJustDecodeBounds = false;
                        
                        mImage = BitmapFactory.decodeFile(imagePath, bmpOpts);
                    
                        // A missing or undecodable file makes decodeFile return null, so the
                        // result is false.
                        callContext.setReturnValue(new Boolean(mImage!=null));
                        
                    }
                    
                    catch (Exception ex)
                    {
                        mErrorMessage = "setImageFromBytes:"+ex.toString();
                        
                        callContext.setReturnValue(false);

                    }
                
                }
            }
		    break;
		default:
			// Unknown function indices are reported to the player as a script exception.
			callContext.signalUJMLException();
		}
	}

	@Override
	public void show(int absoluteX, int absoluteY) {
		// The position is only stored here; it takes effect on the next paint.
		mX = absoluteX;
		mY = absoluteY;
	}

	@Override
	public void paint(PaintContext paintContext) {
		// The whole source bitmap is drawn stretched into the display width and height at the
		// shown position; with no image loaded nothing is drawn.
		if (mImage != null) {
			paintContext.image(this, 0, 0, mImage.getWidth(), mImage.getHeight(),
					mX, mY, mDisplayWidth, mDisplayHeight, 0xFF,
					true);
		}
	}

	@Override
	public Object getAvailableContent() {
		// Hands out the current bitmap, or null when nothing is loaded.
		return mImage;
	}
	
	  /**
     * Reads the call parameters using the types given in expectedTypes
     * ('s' string, 'i' integer, 'b' boolean, 'r' reference).
     */
    private UJMLFunctionParams paramsFromCallContext(CallContext context, char[] expectedTypes)
    {
        // Set up the parameters with the correct type.
        // We assume that value types in the expectedType array are in the same order as in the parameters array
        Object[] parameters = new Object[expectedTypes.length];
        
        // The per-type counts size the arrays in UJMLFunctionParams; only the string and integer
        // arrays are allocated from them.
        int strCount = 0;
        int intCount = 0;
        int boolCount = 0;
        int refCount = 0;
        for (int i=0;i<expectedTypes.length;i++)
        {
            // Each code becomes the type token that CallContext.getParameters expects. For
            // example, PARAM_INT gives parameters[0] = TYPE_INTEGER and intCount 1.
            if (expectedTypes[i] == 's'){ parameters[i] = TYPE_STRING;strCount++;}
            if (expectedTypes[i] == 'i'){ parameters[i] = TYPE_INTEGER;intCount++;}
            if (expectedTypes[i] == 'b'){ parameters[i] = TYPE_BOOLEAN;boolCount++;}
            if (expectedTypes[i] == 'r'){ parameters[i] = TYPE_REFERENCE;refCount++;}
        }
        
        
        UJMLFunctionParams ufp = new UJMLFunctionParams(strCount,intCount);
        
        //get the parameters
        
        if (context.getParameters(parameters))
        {
            // success is set as soon as the read succeeds. On a failed read it stays false and the
            // arrays stay unfilled, which callers check before reading them.
            ufp.success = true;
            // After a successful read, getParameters has replaced each type token with the
            // argument value. The loop sorts the values by runtime class into the typed arrays,
            // keeping call order within each type; for example, a single Integer 480 lands in
            // num[0].
            for (int i=0;i<parameters.length;i++)
            {
                Object o = parameters[i];
                
                if (o.getClass().equals(Integer.class)) 
                {
                     ufp.addInt(((Integer)o).intValue());
                }
                else
                    
                 if (o.getClass().equals(String.class))
                 {
                      ufp.addString((String)o.toString());
    
                 }
                 else
                     
                 if (o.getClass().equals(Boolean.class))
                 {
                      ufp.addBoolean(((Boolean)o).booleanValue());
                 }
                 else
                     
                 if (o instanceof Object)
                 {
                      ufp.addReference(o);
                 }
                 else
                 {
                     // unknown type
                     ufp.success = false;
                 }
            }
        }
        
        return ufp;
    }

	
    /**
     * Arrays holding the parameter values, grouped by type.
     * success is set when the parameters were read, e.g. in paramsFromCallContext.
     */
      private class UJMLFunctionParams
        {
            /**
             * Typed value arrays that callers read by position within each type, for example
             * num[0] for the first integer argument.
             */
            private String [] str = null; int [] num = null; boolean [] bool = null; Object [] ref = null;
            private boolean success = false;
            /**
             * Write cursors: strIndex for strings, and numIndex for each of the other kinds.
             */
            private int strIndex = 0;
            private int numIndex = 0;
            
            UJMLFunctionParams(int strCount, int intCount)
            {
                str = new String[strCount];
                num = new int[intCount];
            }
            private void addString(String strVal)
            {
                str[strIndex++] = strVal;
            }
            private void addInt(int intVal)
            {
                num[numIndex++] = intVal;
            }
            private void addBoolean(boolean boolVal)
            {
                bool[numIndex++] = boolVal;
            }
            private void addReference(Object refVal)
            {
                ref[numIndex++] = refVal;
            }

        }
}
