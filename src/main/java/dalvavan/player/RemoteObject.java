package dalvavan.player;

import com.dalvavan.player.component.ByteArray;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.Image;

/**
*   <b>Player internal class</b>
*
**/
public final class RemoteObject implements Image, ByteArray {

  /**
   * This static Object will be used as object content when getting
   * the remote object is failed.
   **/
  public static final Object BROKEN_RES = new Object();


  /* internal identifier for new requests */
  static int _sidc = 100;

  /*  a decode indicator  */
  private final boolean _decodeRequired;
  
  /*  a URL  */
  private final String _url;

  /*  a content of the object  */
  private Object _content;


  /************/
  /* counters */
  /************/

  /*  a use count of the remote object  */
  private int _useCount;

  /*  a use count as a <View Resource>  */
  private int _resCount;


  /*********/
  /* flags */
  /*********/

  /* PCL cache use option for requesting. */
  private boolean _PCLFetchOnly = false;

  /* entry lock option in cache. */
  private boolean _lockInPersistentCache = false;



  /* for fetch request from internal function */
  private Component _fetchListener = null;

  /* internal identifier for requests */
  private int _id = 0;


  RemoteObject( String url, boolean decodeRequired )
  {
	_url            = url;
	_decodeRequired = decodeRequired;
  }


  /**
   * returns a string representation of the URL
   **/
  public String   getURL()            {  return _url;                 }

  /**
   * returns a content  as an object.
   *
   * <pre>
   * 1. if it failed to fetch it, returns BROKEN_RES.
   * 2. if it is not ready to return the content, returns null.
   * </pre>
   **/
  public Object getContent()          {  return _content;             }


  /**
   * This method returns a content as an object.
   * The feature is the same with <code>getContent()</code> except
   * when content is broken.
   *
   * @return content if content is not a broken resource.
   * @return <code>null</code> if content is null or a broken resource.
   **/
  public Object getAvailableContent() {
    // Both "not yet fetched" (null) and a failed fetch (BROKEN_RES) come back as null, so callers
    // cannot tell them apart here.
    return _content != BROKEN_RES ? _content : null;
  }


  /**
   * Sets the content.
   **/
  void setContent( Object content ) {
    _content = content;
  }

  /**
   * returns the use count of the remote object.
   **/
  int getCount()             {  return _useCount;            }

  /**
   * Increases the use count.
   * @param isResource sets true if this use of the remote object is based on View Resource.
   * @return the use count of the remote object before the increment.
   **/
  int incrCount( boolean isResource ) {
    if( isResource ) _resCount++;
    // Post-increment: a return of 0 tells the caller this was the first use.
    return _useCount++;
  }

  /**
   * Decreases the use count.
   * @param isResource sets true if this use of the remote object is based on View Resource.
   * @return the use count of the remote object after the decrement.
   **/
  int decrCount( boolean isResource ) {
    if( isResource ) _resCount--;
    // Pre-decrement: a return of 0 tells the caller the last use has been released.
    return --_useCount;
  }

  /**
   * returns true if the remote object is being used other than as a View Resource.
   **/
  boolean isActive()         {  return _useCount > _resCount;  }



  /**
   *   <p>
   *   returns true if this object is required to be decoded.
   *   </p>
   **/
  boolean isDecodeRequired() {  return _decodeRequired;  }


  public void   setPCLFetchOnly(boolean v)   {  _PCLFetchOnly = v;              }

  /* a negative ID takes the next internal identifier */
  public void   setID( int ID ) {
    // Negative IDs draw from a shared static counter starting at 100, so each call gets a distinct
    // value; zero and positive IDs are kept as given.
    if( ID < 0 ) {
      ID  = _sidc;
      _sidc++;
    }
    _id = ID;
  }
  public int    getID()         {  return _id;     }
  public Integer getIntegerID()  {  return new Integer(_id); }


  public void  setLockInPersistentCache(boolean v)   {  _lockInPersistentCache = v;   }
  public void  setFetchListener(Component v)   {  _fetchListener = v;     }


  /**
   * returns the PCL fetch-only flag.
   **/
  public boolean getPCLFetchOnly() {  return _PCLFetchOnly;   }


  /**
   * returns the lock flag of the Remote Object in the persistent cache.
   **/
  public boolean getLockInPersistentCache() {  return _lockInPersistentCache;  }


  /**
   * returns a listener Component for inside use.
   **/
  public Component getFetchListener() {  return _fetchListener;   }


  /************/
  /* implements com.dalvavan.player.component.ByteArray */
  /************/

  public int length() { return ((byte[])_content).length; }

  /**
   * Only valid once the content is a byte array; null content, BROKEN_RES or another type makes
   * the cast or length call throw.
   */
  public byte[] data(){ return (byte[])_content;         }


}
