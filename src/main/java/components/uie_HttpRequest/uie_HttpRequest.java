package components.uie_HttpRequest;

import android.util.Log;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import components.uie_Bytes.uie_Bytes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import dalvavan.player.android.AbstractWorker;

/**
 * Component behind the uie_IHttpRequest interface. Each instance performs at most one request:
 * once Send has created the worker, the setup functions and Send refuse until Reset or release()
 * clears it.
 */
public class uie_HttpRequest extends Component {
/**
 * Notes: A component implementing a HTTP CLIENT to make HTTP requests to a HTTP SERVER.
 *   Following the HTTP specifications, a client is a programme that
 * establishes a connection to a server to send one or more HTTP requests.
 *   A Request is comprised of:
 *     -method
 *     -URI
 *     -Request Headers
 *     -Entity
 *     
 *   A Request Message is constructed with
 *     -Request Line
 *     -General Headers
 *     -Request Headers
 *     -Entity Headers
 *     -Entity Body
 *     
 *   Requests can use either GET or POST methods.  POST's can send file data to the server.
 *  
 *   All or part of the following functions can be implemented:
 *     -SetRequestMethod: define what HTTP method will be used for the request
 *     -SetRequestProperty: set additional request headers
 *     -SetRequestcontent: set the content with a body such as Bytes.  
 *     -Send: send the request to the host server
 */
    
/**
 * Private constants and Member Variables    
 */
    private static final int INTERFACE_ID = 0,               // uie_IHttpRequest
                             METHOD_HTTP_POST = 0, 
                             METHOD_HTTP_GET = 1,
                             METHOD_HTTP_POSTMULTI = 2,
                             FUNCTION_SETREQUESTPROPERTY = 0,
                             FUNCTION_SETREQUESTCONTENT = 1,
                             FUNCTION_SETREQUESTMETHOD = 2,
                             FUNCTION_SEND = 3,
                             FUNCTION_CANCEL = 4,
                             FUNCTION_GETRESPONSECODE = 5,
                             FUNCTION_GETHEADERCOUNT = 6,
                             FUNCTION_GETHEADERNAME = 7,
                             FUNCTION_GETHEADERVALUE = 8,
                             FUNCTION_DETACHRESPONSECONTENT = 9,
                             FUNCTION_GETERRORCODE = 10,
                             FUNCTION_ADDREQUESTCONTENTPART = 12,
                             FUNCTION_RESET = 13;
    private static final String INTERFACE_NAME = "uie_IHttpRequest",
                                UIE_BYTES = "uie_Bytes",
                                UIE_IBYTES = "uie_IBytes"; 
    /**
     * Event ids fired with INTERFACE_ID when a request ends. Id 5 is the extra() id that
     * callback() accepts to run a Runnable on the player's main thread.
     */
    static final int EVENT_DONEFAIL = 0,     // uie_IHttpRequest Events
                     EVENT_DONESUCCESS = 1,
                     CALLBACK_ON_UIEPLAYER_MAIN_THREAD = 5;  // uie_Extra callbacks
    static final String LOGTAG = "uie_IHttpRequest";
    private int mRequestMethod = METHOD_HTTP_GET;
    /**
     * Re-putting an existing header name replaces its value but keeps its first position.
     */
    private Map<String, String> mRequestHeaders = new LinkedHashMap<String, String>(); // LinkedHashMap  keeps the order
    private Component mRequestContent;
    private Component mRequestAddContentPart;
    /**
     * Set only by requestDone(). The response getters return their "not done" values until it is
     * true.
     */
    private boolean mRequestDone;
    private int mResponseError;
    private int mResponseHttpStatus;
    private Map<String, String> mResponseHeaders;
    private byte[] mResponseContent;
    private HttpWorker mHttpWorker;
    File mAppendFile;
    String mFileName;
    private String mNewLine = "\r\n";
    /**
     * The Content-Type header carries this text with no leading dashes. In the body, each part is
     * preceded by mBoundaryDelimiter, and Send appends "--" after the last one.
     */
    private String mBoundaryText = "***Multi-part_boundary***";
    /**
     * CRLF + "--" + 25 boundary characters = 29 chars, all ASCII, so the char count equals the
     * byte count used for sizing.
     */
    private String mBoundaryDelimiter = mNewLine + "--" + mBoundaryText;
    /**
     * Length of the part being added, taken from the uie_Bytes count or the file length. It sizes
     * the buffer and is written as the part's Content-Length.
     */
    int mAddContentLength = 0;
    
    
    public uie_HttpRequest(Object details) {
        super(details);
    }
    
    /**
     * release() runs first: it drops the content, cancels the worker and clears mHttpWorker so
     * Send is allowed again. The defaults are then restored.
     */
    private void resetHttpRequestInstance() {
        
/**
 * Reset object
 */
       release();
       
       mRequestMethod = METHOD_HTTP_GET;
       mRequestHeaders = new LinkedHashMap<String, String>();
       mRequestDone = false;
       mResponseError = 0;
       mResponseHttpStatus = 0;
       mResponseHeaders = null;
    }

/**
 * Implementation of various methods required to run the component
 */    
    @Override
    public int getInterfaceId(String ifxName) {
        
        // Any other name gives -1. A negative id means "not implemented", as the >= 0 checks below
        // rely on.
        return INTERFACE_NAME.equals(ifxName) ? INTERFACE_ID : -1;
    }
    
    @Override
    public void call(int ifxId, int fnId, CallContext cc) {
        if (ifxId != INTERFACE_ID) {             // The first function parameter is 
            cc.signalUJMLException();            // the interface identifier  
            return;                              // that was just gotten     
        }
        
        // Null for functions without parameters, which skip getParameters(). If reading the
        // parameters fails, no return value is set.
        Object[] params = createParameters(fnId);
        if (null != params) {
            if (!cc.getParameters(params)) {
                return;
            }
        }
        
        switch(fnId) {
        case FUNCTION_SETREQUESTPROPERTY:        // uie_IHttpRequest.SetRequestProperty
        {
            String field = (String)params[0];
            String value = (String)params[1];
            
            assert null != field && null != value;
            
            if (null != mHttpWorker) {
                cc.signalUJMLException();        // The component was already used before
                return;                          // to perform a HTTP request.
            }
            
            // An empty value removes the header, so a header cannot be sent with an empty value.
            if (field.length() > 0) {            // Can't set a request header with an empty name
                if (value.length() > 0) {        // Setting the request header
                    mRequestHeaders.put(field, value);          
                } else {                         // Removing request header
                    mRequestHeaders.remove(field);
                }
                cc.setReturnValue(0);            // Field and value have been set
            } else {
                cc.signalUJMLException();        // A request header can't be named with an empty string
            }
        }
            break;
            
        case FUNCTION_SETREQUESTCONTENT:         // uie_IHttpRequest.SetRequestContent             
        {
            
            if (null != mHttpWorker) {           // The component was already used before
                cc.signalUJMLException();        // to perform a HTTP request.
                return;
            }
            
            InterfaceReference iref = (InterfaceReference)params[0];
            Component component = iref.getComponent();
            
            
            // Check if incoming component implements a uie_IBytes interface
            if (component != null &&
                   component.getInterfaceId("uie_IBytes") >= 0) {
            
                // If uie_IBytes buffer already exists, release it, before making new call
                if (mRequestContent != null) {
                    getServices().releaseInstance(mRequestContent);
                }
                            
                // The extra reference keeps the component alive while it is cached. release()
                // gives it back.
                getServices().addRefInstance(component);       // cache interface to grab later
                mRequestContent = component;
                cc.setReturnValue(0);                   // The content has been set

            } else {
                
                // A wrong type returns 1 rather than raising an exception.
                cc.setReturnValue(1);                   // Error, uie_Bytes not passed
                                                        // as input parameter
            }
        }
            break;
            
        case FUNCTION_SETREQUESTMETHOD:          // uie_IHttpRequest.SetRequestMethod
        {
        
            if (null != mHttpWorker) {          // The component was already used before
                cc.signalUJMLException();       // to perform a HTTP request.
                return;
            } 
            int method = (Integer) params[0];
                                                // Only POST and GET methods are supported
                                                //   POSTMULTI is intended for multi-part POST'S uploading files  
            switch(method) {
            case METHOD_HTTP_POST:
            case METHOD_HTTP_GET:
            case METHOD_HTTP_POSTMULTI:
                mRequestMethod = method;
                cc.setReturnValue(0);               // The method has been set

                break;
            default:
                cc.signalUJMLException();           // The specified method is invalid
                break;
            }   
        }
            break;
            
        case FUNCTION_SEND:                      // uie_IHttpRequest.Send
        {
            String relativeUrl = (String)params[0];
            // Relative references are resolved against the calling context before the used-check.
            String absoluteUrl = cc.urlFromRelativeReference(relativeUrl);
            
            if (null != mHttpWorker) {
                cc.signalUJMLException();        // The component has been used before
                return;                          // to perform a HTTP request.
            }
            // POSTMULTI goes out as a plain HTTP POST. Only its body and Content-Type differ.
            boolean isPost = mRequestMethod == METHOD_HTTP_POST ||
                             mRequestMethod == METHOD_HTTP_POSTMULTI;
            
            byte[] postBytes = null;
            
            if (isPost) {
                // Appends "--" after the last delimiter to complete the end string for 
                // multi-part forms. With no part added there is no content, as for a plain POST.
                if (mRequestMethod == METHOD_HTTP_POSTMULTI && mRequestContent != null) { 
                    // The closing "--" is written into mRequestContent itself, so the cached
                    // uie_Bytes grows by 2. For example, 238 bytes become 240 and end with
                    // "***Multi-part_boundary***--".
                    TempBuffer tBuf = new TempBuffer(((uie_Bytes)mRequestContent).count() + 2);
                    tBuf.appendContent(((uie_Bytes)mRequestContent).getByteBuffer()); 
                    tBuf.appendContent("--".getBytes());
                    
                    ((uie_Bytes)mRequestContent).setByteBuffer(tBuf.getContent(), tBuf.length());
                    
                    // Remove the content type defined by the user and replace it with the boundary defined
                    // in this component.
                    mRequestHeaders.remove("content-type");
                    // Map keys compare case-sensitively, so only the exact names "content-type"
                    // and "Content-Type" are replaced here.
                    mRequestHeaders.put("Content-Type", "multipart/form-data;boundary=" + mBoundaryText);
                }
                
                // The request content is sent to the server as a byte array.
                postBytes = readRequestContent();   
            }
            
            // Start the worker with requested URI, method and content
            mHttpWorker = new HttpWorker(
                absoluteUrl, isPost, postBytes, mRequestHeaders);
            // Failures before or during the request are reported through the done event, not
            // through this return value.
            mHttpWorker.start();
            
            cc.setReturnValue(0);      // The operation has been sent
        }
            break;
            
        case FUNCTION_CANCEL:                    // uie_IHttpRequest.Cancel
                                                 // No more events associated with this method call will be delivered.
            if (null != mHttpWorker)  {
                // mHttpWorker is kept, so setup functions and Send still refuse until Reset. 0 is
                // returned even when nothing was sent.
                mHttpWorker.cancel(true);
            }
            cc.setReturnValue(0);
            break;

        case FUNCTION_GETRESPONSECODE:           // uie_IHttpRequest.GetResponseCode
            
            // -1 before the request is done. After it is done, -1 remains when no response
            // arrived, since that is the worker's initial status.
            cc.setReturnValue(mRequestDone ? mResponseHttpStatus : -1);
            break;
            
        
        case FUNCTION_GETHEADERCOUNT:            // uie_IHttpRequest.GetHeaderCount
            
            // Headers stay null when no response was received, which gives 0.
            cc.setReturnValue(mRequestDone && mResponseHeaders != null ? mResponseHeaders.size() : 0);
            break;
            
        
        case FUNCTION_GETHEADERNAME:             // uie_IHttpRequest.GetHeaderName
        {
            int index = (Integer)params[0];
            String field = "";
            
            if (mRequestDone && mResponseHeaders != null) {
                // Keys and values of a LinkedHashMap iterate in the same order, so one index pairs
                // a name with its value. Repeated response header names keep only the last value,
                // at the first name's position, and count once.
                List<String> hfields = new ArrayList<String>(mResponseHeaders.keySet());
                if (index >= 0 && index < hfields.size()) {
                    field = hfields.get(index);
                }
            }
            // An out-of-range index or an unfinished request gives "".
            cc.setReturnValue(field);
        }
            break;
            
        case FUNCTION_GETHEADERVALUE:            // uie_IHttpRequest.GetHeaderValue
        {
            int index = (Integer)params[0];
            String value = "";
            
            if (mRequestDone && mResponseHeaders != null) {
                List<String> hfields = new ArrayList<String>(mResponseHeaders.values());
                if (index >= 0 && index < hfields.size()) {
                    value = hfields.get(index);
                }
            }
            cc.setReturnValue(value);
        }
            break;
            
        case FUNCTION_DETACHRESPONSECONTENT:     // uie_IHttpRequest.DetachResponseContent
        {
           uie_Bytes object = (uie_Bytes) getServices().createInstance(UIE_BYTES);
           
           // Not done, or content already detached, leaves the returned uie_Bytes empty.
           if (mRequestDone) {
               detachResponseContent(object);
           }              
           
           getServices().releaseInstance(object);
           InterfaceReference iref = new InterfaceReference(object, object.getInterfaceId(UIE_IBYTES));
           
           cc.setReturnValue(iref);
        }
            break;
        case FUNCTION_GETERRORCODE:               // uie_IHttpRequest.getErrorCode
        
            // 0 success, 3 POST without content, 7 client setup failed, 5 request or body read
            // failed, -1 not done yet.
            cc.setReturnValue(mRequestDone ? mResponseError : -1);
            break;
            
        case FUNCTION_ADDREQUESTCONTENTPART:      // uie_IHttpRequest.AddRequestContentPart
            
            // Returns 1 rather than raising an exception. SetRequestMethod(POSTMULTI) must come
            // before any part is added.
            if (null != mHttpWorker || mRequestMethod != METHOD_HTTP_POSTMULTI) {
                cc.setReturnValue(1);            // Setting a content part to a previously 
                break;                           // used component is not valid
            }
            
            String fieldName = (String)params[0];
            String contentType = (String)params[1];
            String filePath = (String)params[2];
            
            InterfaceReference iref = (InterfaceReference)params[3];
            mRequestAddContentPart = iref.getComponent();
            boolean appendFromFile = false;
                        
            // Check if incoming component implements a uie_IBytes interface
            if (mRequestAddContentPart != null &&
                   mRequestAddContentPart.getInterfaceId("uie_IBytes") >= 0) {
                
                // A uie_Bytes argument takes precedence over the file path. The path is then used
                // only as the filename= text.
                mAddContentLength = ((uie_Bytes)mRequestAddContentPart).count();
                mFileName = filePath;
                
            } else if (filePath != null && !filePath.equals("")) {
                
                // On success this sets mAppendFile and mAddContentLength.
                if (getAppendFile(filePath) == false) {
                    cc.setReturnValue(1);
                    break;
                }
                
                // Only the last path element goes into filename=, never the directory.
                mFileName = mAppendFile.getName();
                appendFromFile = true;    

            } else {
                
                Log.e(LOGTAG, "ADDREQUESTCONTENTPART must supply either uie_Bytes or file path");
                cc.setReturnValue(1);            // Error, uie_Bytes or file path not passed in
                                                 // as input parameter
                break;
            }
            
            // the buffer is sized by the encoded bytes, which are more than the characters of a
            // name that is not ASCII
            byte[] contentPartDescr = buildContentPartDescr(fieldName, contentType, mFileName,
                    mAddContentLength).getBytes();

            TempBuffer tBuf;
            
            // The first part opens the body with a delimiter. Later parts follow the previous
            // trailing delimiter, so each part is delimiter + description + data. For a first part
            // with an 80-byte description and 100 data bytes: 29 + 80 + 100 + 29 = 238.
            if (mRequestContent == null) {
                               
                mRequestContent = getServices().createInstance("uie_Bytes");
                
                tBuf = new TempBuffer(
                       mBoundaryDelimiter.length() + 
                       contentPartDescr.length + 
                       mAddContentLength + 
                       mBoundaryDelimiter.length());
                
                tBuf.appendContent(mBoundaryDelimiter.getBytes());  
                
            } else {
            
                tBuf = new TempBuffer(
                       ((uie_Bytes)mRequestContent).count() + 
                       contentPartDescr.length + 
                       mAddContentLength + 
                       mBoundaryDelimiter.length());
            
                tBuf.appendContent(((uie_Bytes)mRequestContent).getByteBuffer());  
            }
                     
            // Each part ends with a delimiter, so the body is always ready to be closed by Send.
            tBuf.appendContent(contentPartDescr);       
            
            if (appendFromFile) {
                
                if (!tBuf.appendContent(mAppendFile)) {
                    cc.setReturnValue(1);
                    break;
                }
                
            } else {
                
                tBuf.appendContent(((uie_Bytes)mRequestAddContentPart).getByteBuffer());
                getServices().releaseInstance(mRequestAddContentPart);
                mRequestAddContentPart = null;
            }
            
            tBuf.appendContent(mBoundaryDelimiter.getBytes());
            ((uie_Bytes)mRequestContent).setByteBuffer(tBuf.getContent(), tBuf.length());

            cc.setReturnValue(0);            // The content part has been set
            break;
 
        case FUNCTION_RESET:
        {
            // A component that never sent a request is reset only when inProgress is true.
            // Otherwise 1 is returned.
            boolean inProgress = (Boolean) params[0];
            
            if (inProgress || null != mHttpWorker) {
                resetHttpRequestInstance();  
                cc.setReturnValue(0);        // The component has been reset
                
            } else {
            
                cc.setReturnValue(1);        // The component cannot be reset
                break;
            }

        }
            
        break;       
                     
        default:
            cc.signalUJMLException();
        }
    }
    
    /**
     * Validates the file and records its length for sizing. Any failure is logged and gives false,
     * leaving mAddContentLength unchanged.
     */
    private boolean getAppendFile(String filePath) {
        
        // Create a new File based on the given path
        mAppendFile = new File(filePath);
        boolean retVal = true;
 
        try {  
        
            // The content length is kept as an int
            if (mAppendFile.length() < Integer.MIN_VALUE || 
                    mAppendFile.length() > Integer.MAX_VALUE) {
                throw new IllegalStateException(mAppendFile.length() + " is too large to work with.");
            }
        
            // length() is 0 for a missing file, so the size check passes and this check rejects
            // it.
            if (!mAppendFile.exists()) {
             throw new IllegalStateException(mAppendFile.getName() + " does not exist on this device.");
            }
        
            mAddContentLength = (int)mAppendFile.length();
              
        } catch (Exception e) { 
            
            Log.e(LOGTAG, e.getMessage());
            retVal = false;
        }
        return retVal;
    }
    
    /**
     * Part header block. For "f", "text/plain", "a.txt", 5 it gives CRLF, Content-Disposition:
     * form-data;name="f";filename="a.txt" CRLF, Content-Type: text/plain CRLF, Content-Length: 5
     * CRLF CRLF. Null or empty values and a zero length are left out.
     */
    private String buildContentPartDescr(String fieldName, String contentType, String fileName, int contentLength) {
        
        StringBuffer contentPartDescr = new StringBuffer(); 
        
        contentPartDescr.append(mNewLine);
        
        contentPartDescr.append("Content-Disposition: ");
        contentPartDescr.append("form-data");
        if (fieldName != null && !fieldName.equals("")) {
            contentPartDescr.append(";");
            contentPartDescr.append("name=");
            contentPartDescr.append("\"" + fieldName + "\"");
        }
        
        if (fileName != null && !fileName.equals("")) {
            contentPartDescr.append(";");
            contentPartDescr.append("filename=");
            contentPartDescr.append("\"" + fileName + "\"");
        }
        contentPartDescr.append(mNewLine); 
        
        if (contentType != null && !contentType.equals("")) {     
            contentPartDescr.append("Content-Type: ");
            contentPartDescr.append(contentType);
            contentPartDescr.append(mNewLine);
        }
        
        if (contentLength > 0) {
            contentPartDescr.append("Content-Length: ");
            contentPartDescr.append(contentLength);
            contentPartDescr.append(mNewLine);
        }
        
        // The blank line separates the part headers from the data.
        contentPartDescr.append(mNewLine);
        
        return contentPartDescr.toString();
    } 
            
    /**
     * The types are listed in parameter order for cc.getParameters(). Functions not listed return
     * null.
     */
    private static Object[] createParameters(int fnId) {
        Object[] params = null;

        switch (fnId) {
        case FUNCTION_GETHEADERNAME:
        case FUNCTION_GETHEADERVALUE:
            params = new Object[] { TYPE_INTEGER };
            break;
            
        case FUNCTION_SETREQUESTPROPERTY:
            params = new Object[] { TYPE_STRING, TYPE_STRING };
            break;
            
        case FUNCTION_SETREQUESTCONTENT:
            params = new Object[] { TYPE_REFERENCE };
            break;
   
        case FUNCTION_SEND:
            params = new Object[] { TYPE_STRING };
            break;
            
        case FUNCTION_SETREQUESTMETHOD:
            params = new Object[] { TYPE_INTEGER };
            break;
            
        case FUNCTION_ADDREQUESTCONTENTPART:
            params = new Object[] { TYPE_STRING, TYPE_STRING, TYPE_STRING, TYPE_REFERENCE };
            break;
            
        case FUNCTION_RESET:
            params = new Object[] { TYPE_BOOLEAN };
            break;

        }
        return params;
    }
   
/**
 * byte array representing request content.  This method is executed at the time of the send request
 * as opposed to SETREQUESTCONTENT which is called prior to the send request, so the bytes
 * present in the cached interface at the time of Send are used.
 */
    private byte[] readRequestContent() {
    
        byte[] content = null;
        
        if (mRequestContent != null) {
    
            int id = mRequestContent.getInterfaceId(UIE_IBYTES);
            InterfaceReference iref = new InterfaceReference(mRequestContent, id);
            content = uie_Bytes.toBytes(getServices(), iref);
            
        }
        return content;
    }
    
/** 
 * After a request operation has completed, move the byte array held in
 * mResponseContent into uie_Bytes for the UJML program to use
 * @param object uie_Bytes component referenced by the UJML program
 */
    private void detachResponseContent(uie_Bytes object) {
        
        // The byte array moves to the caller's uie_Bytes and is cleared here, so the content can
        // be detached only once.
        if (object != null && mResponseContent != null) {
            
            object.setByteBuffer(mResponseContent, mResponseContent.length);
            mResponseContent = null;
        }
    }
    
/**
 * Releases the request content, cancels any running request and drops the response content
 */
    @Override
    public void release() {
    
         // The content reference taken in SetRequestContent is given back here.
         if (mRequestContent != null) {
         
             getServices().releaseInstance(mRequestContent);
             mRequestContent = null;
         }
         
         if (null != mHttpWorker) {
             mHttpWorker.cancel(true);
             mHttpWorker = null;
         }
         
         mResponseContent = null;
         
    }
    
    @Override
    public int callback(int accessId, Object parameter) {
  
/**
 * Runs actions posted to the player's main thread (not available to the UJML interface)
 */        
        if (CALLBACK_ON_UIEPLAYER_MAIN_THREAD == accessId && parameter instanceof Runnable) {
            
            // Runs on the thread calling callback(), which is the player's main thread for posted
            // work. Returns 0 when handled and 1 otherwise.
            Runnable runnable = (Runnable)parameter;
            runnable.run();
            return 0;
        }

        return 1;             
    }
    
/**
 *  Called by HttpWorker when the request is completed.
 */
    void requestDone(int event, int error, int httpStatus, 
                     Map<String, String> headers, byte[] content) {
          
        // The results are stored before mRequestDone and the event, so handlers of the event see
        // them through the getters.
        mResponseError = error;
        mResponseHttpStatus = httpStatus;
        mResponseHeaders = headers;
        mResponseContent = content;
        mRequestDone = true;
        
        // Fire the "done" event with the success or fail
        getServices().fireEvent(INTERFACE_ID, event, null);

    }
    
    // Internal class to provide async operation, work done off the UIE Player thread
    private class HttpWorker extends AbstractWorker<byte[]> {
        /**
         * Milliseconds: 40 s to connect and 40 s between reads.
         */
        private static final int CONN_TIMEOUT = 40000;
        private static final int READ_TIMEOUT = 40000;
        
        private final HttpUriRequest request;
        private Map<String, String> headers;
        private int httpStatus = -1;
        private int error;
        
        public HttpWorker(String url, boolean isPost, byte[] postBytes, Map<String, String> headers) {
            
            if(!isPost) {
                request = new HttpGet(url);
            } else {
                HttpPost httpPost = new HttpPost(url);
                
                // POST without content records error 3, and construct() then returns null without
                // connecting.
                if (postBytes != null)
                    httpPost.setEntity(new ByteArrayEntity(postBytes));
                else 
                    error = 3;
                request = httpPost;
            }
            // Set custom headers specified by programmer in API call
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
        
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Aborting first unblocks an execute() in progress before the future is cancelled.
            request.abort();
            return super.cancel(mayInterruptIfRunning);
        }

        @Override
        protected byte[] construct() throws Exception {
            
            Log.i(LOGTAG, "HttpWorker " + request.getMethod() + " " + request.getURI());
            
            byte[] body = null;
            
            if (error != 0) {                            // The request could not be prepared
                return body;
            }
            
            // The error code is set per stage. An exception leaves the stage's value (7 for setup,
            // 5 for request or body), and finished() reports it. Only reaching the end gives 0.
            error = 7;                  // Error code in effect if the client setup fails
            HttpClient httpClient = new DefaultHttpClient();
            
            // Set timeout
            HttpParams params = httpClient.getParams();
            
            // Redirects are not followed, so a 3xx status is reported as received.
            HttpClientParams.setRedirecting(params, false);
            HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
            
            error = 5;                  // Error code in effect if the request fails
            
            HttpResponse httpResponse = httpClient.execute(request);
            StatusLine statusLine = httpResponse.getStatusLine();
            this.httpStatus = statusLine.getStatusCode();
            // Created only once a response arrives, so it stays null if execute() throws. Repeated
            // names keep the last value.
            this.headers = new LinkedHashMap<String, String>(); // Keeps the header order
            
            for (Header header : httpResponse.getAllHeaders()) {
                headers.put(header.getName(), header.getValue());
            }
            
            // The body is read for 2xx and for 4xx and above. 1xx and 3xx succeed with a null
            // body.
            boolean readableBody = (httpStatus >= 200 && httpStatus < 300) || httpStatus >= 400;
            
            if (readableBody) {
                HttpEntity responseEntity = httpResponse.getEntity();
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            
                try {
                    responseEntity.writeTo(byteStream);
                    body = byteStream.toByteArray();
                } finally {
                    responseEntity.consumeContent(); // release the content
                }
            } 
            error = 0;                  // The request and its body succeeded
            return body;

        }
        
        @Override
        protected void finished() {
        
            byte[] body = null;
            boolean cancelled = false;
            try {
                // An exception in construct() surfaces as ExecutionException, and the stage error
                // code is reported. Cancellation always produces the fail event.
                body = get();
            } catch (CancellationException e) {
                cancelled = true;
            } catch (ExecutionException e) {
                Log.e(LOGTAG, "HttpWorker", e.getCause());
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }

            int event;
            
            if (error != 0 || cancelled ) {
                event = EVENT_DONEFAIL;       
            } else {
                event = EVENT_DONESUCCESS;
            }
               
            requestDone(event, error, httpStatus, headers, body);
        }
        
        @Override
        protected final void invokeLater(Runnable aRunnable) {
            // Posts the completion work through the player, which returns it to callback() with
            // this id.
            uie_HttpRequest.this.getServices().extra(CALLBACK_ON_UIEPLAYER_MAIN_THREAD, aRunnable);
        }

    }
    
    /**
     * Fixed-size buffer allocated by the caller with the exact total. Appends do not grow it, and
     * length() returns the allocated size, not the filled size.
     */
    private class TempBuffer {
    
        byte tempBuffer[] = null;
        int appendPtr = 0;
        int length = 0;
        
        protected TempBuffer(int bufLen) {
            
            tempBuffer = new byte[bufLen];
            length = bufLen;
        }
        
        private int appendContent(uie_Bytes appendBytes) {
            
            System.arraycopy(appendBytes.getByteBuffer(), 0, tempBuffer, appendPtr, 
                             appendBytes.getByteBuffer().length);
            
            return appendPtr += appendBytes.getByteBuffer().length;
        }
        
        private int appendContent(byte[] appendBytes) {
            
            System.arraycopy(appendBytes, 0, tempBuffer, appendPtr, 
                             appendBytes.length);
            
            return appendPtr += appendBytes.length;
        }
        
        private boolean appendContent(File inFile) {
            
            FileInputStream fis = null;
            
            try {
                
                fis = new FileInputStream(inFile);
                
                // read file and append to data buffer
                fis.read(tempBuffer, appendPtr, (int)inFile.length());
                appendPtr += (int)inFile.length();
                

            } catch (FileNotFoundException e) {
                Log.e(LOGTAG, e.getMessage()); 
                return false;    
            } catch (IOException e) {
                Log.e(LOGTAG, e.getMessage()); 
                return false;
            } finally {
                // A failure to close also makes the append report false.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    Log.e(LOGTAG, e.getMessage());
                    return false;
                }
            }

          return(true);
        }
        
        private byte[] getContent() {
            return tempBuffer;
        }
        
        private int length() {
            return length;
        }
    }
}
