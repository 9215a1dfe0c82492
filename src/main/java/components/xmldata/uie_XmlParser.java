/*
 * Downloads an XML document by URL on request, parses it into a uie_XmlData object and reports the
 * outcome as an event. call() handles open and cancel requests and starts a byte retrieval keyed
 * by the requested URL. byteArrayStatus() receives the bytes, runs read(), and fires either a
 * success event carrying the data object or a fail event with a reason code. read() drives a pull
 * scanner built into the same class: open() picks a character decoder from the first bytes, each
 * next() call moves a state machine to the next start tag, attribute, text, end tag, processing
 * instruction or doctype, and close() resets it. All scanner state lives in instance fields shared
 * by these methods, so one read must finish before another begins.
 */
package components.xmldata;

import com.dalvavan.player.component.ByteArray;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import java.util.Stack;

/**
 * Component serving one interface, named uie_IXmlParser with id 0, and holding at most one pending
 * download: url and mUrlFixup are set by an open request and cleared when the matching status
 * callback arrives or the request is cancelled.
 */
class uie_XmlParser extends Component{
 
   /**
    * Function ids dispatched by call(): 0 starts a download of the URL passed as the single string
    * parameter and 1 cancels the pending one; any other id signals an exception to the caller.
    */
   private final int FUNCTION_OPEN      = 0;
   private final int FUNCTION_CANCEL    = 1;  
   /**
    * Event ids fired back to the caller; both events carry two parameters, the requested URL and
    * then either an interface reference to the parsed data or one of the failure codes below.
    */
   private final int EVENT_SUCCESS      = 0;
   private final int EVENT_FAIL      = 1;
   
   /**
    * Failure codes sent as the second fail-event parameter: READFAILED when no bytes arrived or
    * the array was empty, BADXML when bytes arrived but read() returned null, BADREQUEST when
    * starting the retrieval threw.
    */
   private final int  PARSER_READFAILED    = 0;
   private final int  PARSER_BADXML        = 1;
   private final int  PARSER_BADREQUEST    = 2;

   /**
    * Id returned by getInterfaceId for an exact name match; byteArrayStatus also fires its events
    * under this id.
    */
   private final static int InterfaceId = 0;
   private final static String InterfaceName = "uie_IXmlParser";

   
   public uie_XmlParser(Object uieplayerImplementationDetails){
      super(uieplayerImplementationDetails);
   }

   /**
    * Dispatches on functionId only; ifxId is passed on unchanged to the fail event of a request
    * that cannot be started.
    */
   public void call(int ifxId, int functionId, CallContext callContext) {    
      switch (functionId) {
      case FUNCTION_OPEN:
         // getParameters fills params in place with the call's single string argument, and the
         // open runs only when it reports success.
         Object[] params = {TYPE_STRING};
         if (callContext.getParameters(params)) {
            // A new open replaces any pending request: the earlier retrieval is cancelled with the
            // same address and key it was started with, so only the newest response can match url
            // later.
            if (mUrlFixup != null) getServices().cancelByteArrayRetrieval(mUrlFixup, url);
            url= (String)params[0];            
            try{
                // A relative reference is resolved against the calling context; when no resolution
                // comes back, the URL is used as given. url keeps the unresolved string because it
                // is the key byteArrayStatus compares against.
                mUrlFixup = callContext.urlFromRelativeReference(url);
               if (mUrlFixup == null){
                  mUrlFixup = url;
               }
               // The unresolved url is handed over as the user-defined value; it comes back in
               // byteArrayStatus and identifies which request the bytes belong to.
               getServices().retrieveByteArray(mUrlFixup, url);
            }
            catch (Exception e){
               Object[] obj = new Object[2];
               obj[0] = url;
               // Any exception while resolving or starting the retrieval is reported at once as a
               // bad request, with the requested URL as the first event parameter.
               obj[1] = new Integer(PARSER_BADREQUEST);
               getServices().fireEvent(ifxId,EVENT_FAIL, obj);
            }
         }
         break;
      case FUNCTION_CANCEL:
         // Cancel only acts when a request is pending. Clearing url afterwards also makes
         // byteArrayStatus ignore a response that still arrives for the cancelled request.
         if (url != null && url.length() > 0){
            getServices().cancelByteArrayRetrieval(mUrlFixup, url);
            url = null;
            mUrlFixup = null;
         }
         break;
      default:
         // Unknown function ids are reported to the caller through the context instead of being
         // ignored.
         callContext.signalUJMLException();
      }
   }

   /**
    * Exact, case-sensitive name match; any other name gives -1.
    */
   public int getInterfaceId(String ifxName) {
      if (InterfaceName.compareTo(ifxName)==0) return InterfaceId;
      return -1;
   }

   /**
    * Callback for a finished retrieval. A response whose user-defined key differs from the current
    * url, or that arrives after a cancel, falls outside this block and is ignored.
    */
   public void byteArrayStatus(Object userDefined, ByteArray byteArray) {
      if (url != null && url.equals(userDefined)) {
         uie_XmlData xd = null;
         // A null or empty array skips parsing and leaves xd null; the fail code chosen below
         // tells this case apart from a parse failure.
         if(byteArray != null && byteArray.length() != 0){
            xd = read (byteArray.data());
         }
         Object[]fireParms = new Object[2];
         fireParms[0] = url;
         if(xd != null){
            // The data object is tagged with the requested URL before it is passed out, and this
            // method's own instance is released right after the event is fired.
            xd.setId(url);
            fireParms[1] = new InterfaceReference(xd,0);
            getServices().fireEvent(InterfaceId, EVENT_SUCCESS, fireParms);
            getServices().releaseInstance(xd);
         }
         else{//failed...either read() failed or bytes = null
            // Example: a zero-length array gives PARSER_READFAILED (0), while bytes that read()
            // rejects give PARSER_BADXML (1).
            fireParms[1] = new Integer((byteArray != null && byteArray.length() != 0) ? PARSER_BADXML : PARSER_READFAILED);
            getServices().fireEvent(InterfaceId, EVENT_FAIL, fireParms); 
         }
         // The request is finished either way, so the pending state is cleared and a later open
         // will not try to cancel it; the byte array is released only after parsing is done with
         // it.
         url = null;
         mUrlFixup = null;
         getServices().releaseByteArray(byteArray);      
      }  
    } 
      
   /**
    * Parses a whole byte buffer in one call and returns a filled uie_XmlData, or null on any
    * error. It pulls states from next() and feeds each to the data object: START_ELEMENT pushes an
    * element, ATTRIBUTE adds to it, CHARACTERS adds text, END_ELEMENT closes one; processing
    * instructions and doctypes are passed over. A stack of open tag names makes each end tag match
    * the latest start tag. Example: "<a><b/></a>" yields START a, START b, END b, END a,
    * END_DOCUMENT and returns the object, while "<a></b>" fails at the end tag.
    */
   public uie_XmlData read(byte[] b){
       // open() resets the scanner and sets START_DOCUMENT, or ERROR for empty input, in which
       // case the loop below never runs and null is returned.
       open(b); //set up parser state to read the stream...
       uie_XmlData xml = null; 
       Stack<String> startedElements = new Stack<String>(); //we'll need this stack to make sure all the start/end tags match within this xml.
    
       try{
            // The data object is created through the services so it can be released through them
            // on failure; if creation throws, the catch sets ERROR and xml stays null.
            xml = (uie_XmlData) getServices().createInstance("uie_XmlData");       
            
            // Each pass handles the state the scanner is in, then advances. START_DOCUMENT,
            // PROCESSING_INSTRUCTION and DOCTYPE reach the default branch and only advance.
            while (getState()!=UIE_XMLSCANNER_STATE_ERROR && getState()!=UIE_XMLSCANNER_STATE_END_DOCUMENT){
                 switch (getState()){
                 case UIE_XMLSCANNER_STATE_START_ELEMENT:
                    // An empty name comes from a tag such as "<>" or "< >", where the identifier
                    // scan stops at once on the '>'.
                    if(getName() != null && getName().length() > 0){
                        // check for invalid characters in element (we do this for attributes already below)
                        String sTmp = getName();
                        // The identifier scan stops only at whitespace, '=', '>' and '/', so
                        // characters such as '<' and '&' can end up inside a name and are rejected
                        // here.
                        if((-1 != sTmp.indexOf('<')) || (-1 != sTmp.indexOf('&'))) {
                           setExternalState(UIE_XMLSCANNER_STATE_ERROR); // non-allowable chars found in Element - can't push this to here (broken xml)
                        }
                        else{
                           // The name goes onto the local stack for the nesting checks and onto
                           // the data object as its new current element.
                           startedElements.push(sTmp);
                           xml.pushElement(getName());
                        }
                    }
                    else{
                       setExternalState(UIE_XMLSCANNER_STATE_ERROR); // we got no element name
                    }
                       break;
                 case UIE_XMLSCANNER_STATE_ATTRIBUTE:
                    // consumeAttribute publishes the name first and the value later, and the state
                    // only stays ATTRIBUTE once the value and closing quote were read too. An
                    // empty value, as in a="", arrives as an empty string and passes.
                    if(getName() != null && getValue() != null){ 
                      if((-1 == getName().indexOf('<')) && (-1 == getName().indexOf('&'))){
                        xml.pushAttribute(getName(),getValue()); // Value is already in unicode, not byte
                      }
                      else{
                        setExternalState(UIE_XMLSCANNER_STATE_ERROR); // no '<' or '&' allowed in attribute names.
                      }
                    }
                    else {
                       setExternalState(UIE_XMLSCANNER_STATE_ERROR); // we got no attribute name or value
                    }
                    break;
                 // Text arrives with references expanded, comments removed, CDATA copied and CR
                 // line breaks turned into LF, and it keeps any leading and trailing whitespace up
                 // to the next '<'.
                 case UIE_XMLSCANNER_STATE_CHARACTERS:
                    xml.pushValue(getCharacters());
                     break;
                 case UIE_XMLSCANNER_STATE_END_ELEMENT:
                    // An end tag with nothing open, such as "</a>" at top level or a second root
                    // closing, makes the document malformed.
                    if(startedElements.empty()){ //can't close when nothing is open
                       setExternalState(UIE_XMLSCANNER_STATE_ERROR);
                    }
                    else{
                       // Self-closing tags arrive here too, named after their start tag, so they
                       // pop the entry their START_ELEMENT pushed.
                       if (getName() != null && getName().length() > 0) {
                           String sclose = getName();
                           String sopen =(String)startedElements.pop();
                           if(!sopen.equals(sclose)){
                              setExternalState(UIE_XMLSCANNER_STATE_ERROR);
                           }
                       }else{ 
                           // An end tag without a name, such as "</>", closes whatever element is
                           // innermost.
                           startedElements.pop(); // were good enough anyway - it's ok to blindly close
                       }
                    }
                    // The data object's current element is closed for each END_ELEMENT state,
                    // mirroring the pushElement above.
                    xml.popElement();                      
                    break;
                 default:
                    break;
                 }
               // Once ERROR is set, by the scanner or by the checks above, the loop ends without
               // advancing, so the state stays ERROR for the checks that follow.
               if (getState()!=UIE_XMLSCANNER_STATE_ERROR) next();
            }
            // done() runs on both the success and the failure path; on failure the object is
            // released just after.
            xml.done();
            // Elements still open at END_DOCUMENT, as in "<a><b></b>", make the document malformed
            // even though every tag scanned cleanly.
            if(getState() != UIE_XMLSCANNER_STATE_ERROR && !startedElements.empty()){
               setExternalState(UIE_XMLSCANNER_STATE_ERROR); // if stack isn't empty, we found bad xml.
            }
        }
        catch(java.lang.Exception e){
            // Any exception while scanning or filling the data object is turned into the ERROR
            // state so the normal failure path below runs.
            setExternalState(UIE_XMLSCANNER_STATE_ERROR);
        }
        // On failure the partly filled object is released and null returned, which byteArrayStatus
        // reports as PARSER_BADXML.
        if (getState()==UIE_XMLSCANNER_STATE_ERROR && xml != null){
          getServices().releaseInstance(xml);
          xml = null;
        }
        startedElements.removeAllElements();
        // close() sets END_DOCUMENT and drops the byte array, decoder and every name and text
        // field, so nothing from this document survives the call.
        close();
        return xml;
    }      
       
    //this code is ONLY used to decide if an XML document is valid.  Everything else should
    //be done in the calling function.
  private static final int UIE_XMLSCANNER_STATE_ERROR = 0;
  /**
   * Scanner states held in mExternalState. next() moves between them; read() stops at ERROR or
   * END_DOCUMENT, and setExternalState clears the current name, value and text on every change.
   */
  private static final int UIE_XMLSCANNER_STATE_START_DOCUMENT = 1;
  private static final int UIE_XMLSCANNER_STATE_PROCESSING_INSTRUCTION = 2;
  private static final int UIE_XMLSCANNER_STATE_DOCTYPE = 3;
  private static final int UIE_XMLSCANNER_STATE_START_ELEMENT = 4;
  private static final int UIE_XMLSCANNER_STATE_ATTRIBUTE = 5;
  private static final int UIE_XMLSCANNER_STATE_CHARACTERS = 6;
  private static final int UIE_XMLSCANNER_STATE_END_ELEMENT = 7;
  private static final int UIE_XMLSCANNER_STATE_END_DOCUMENT = 8;

  /**
   * Current scanner state, read through getState() and assigned only inside setExternalState().
   */
  int mExternalState;
  /**
   * Input buffer of the current document; null after close().
   */
  byte[] mBytes;
  /**
   * Byte offset where the next scanning step begins; each consume method moves it past what it
   * read, but only when that step succeeds.
   */
  int mNextByteIndex;
  /**
   * Payload of the current state: the tag or attribute name, the attribute value, and the text of
   * a CHARACTERS, PROCESSING_INSTRUCTION or DOCTYPE state. Each is null in states that do not set
   * it.
   */
  String mName;
  String mValue;
  String mCharacters;

  /**
   * Prepares the scanner for a new buffer and sets the start state; no scanning happens until
   * next() is called. The decoder is chosen once for the whole buffer, and mNextByteIndex starts
   * at 0 so a decoder's byte-order-mark skip applies on the first read.
   */
  public void open(byte[] b)
  {
      mBytes = b;

      if ( b==null || b.length<=0 )
      {
          // No input. 
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_ERROR );
      }
      else
      {
          mCharacterIterator = makeCharacterIterator( b, b.length );

          if ( mCharacterIterator==null )
          {
              // Input has unsupported text encoding format.
              setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_ERROR );
          }
          else
          {
              mNextByteIndex = 0;

              setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_START_DOCUMENT );
          }
      }
  }

  public String getName()
  {
      return mName;
  }

  public String getValue()
  {
      return mValue;
  }

  public String getCharacters()
  {
      return mCharacters;
  }

  public int getState()
  {
      return mExternalState;
  }

  /**
   * Resets every scanner field, including mCurElementTagName, so no tag name from this document
   * carries into the next open().
   */
  private void close()
  {
      setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_END_DOCUMENT );

      if ( mBytes!=null )
          mBytes = null;

      mCharacterIterator = null;

      mNextByteIndex = 0;
      mName = null;
      mCurElementTagName = null;
      mValue = null;
      mCharacters = null;
  }


  //
  //  Converts a unicode UTF-32 code point into a UTF-16 surrogate pair and
  //  appends it to the string buffer provided.
  //
  //  Unicode code points between dec 65,536-1,114,111 (hex 0x00010000-0x0010FFFF)
  //  are encoded into UTF-16 surrogate pairs, from the range:
  //        dec 55,296 - 57,343 (hex 0x0000D800 - 0x0000DFFF).
  //

  void encodeUTF32InUTF16( int utf32Char, StringBuffer appendToStringBuffer_out )
  {
      // Worked example for 0x1F600: the plane bits (0x1F600 & 0x1F0000) >>> 16 give 1, minus 1
      // gives 0, shifted left 6 gives 0; the next six bits (0x1F600 & 0xFC00) >>> 10 give 0x3D, so
      // the first unit is 0xD83D; the low ten bits give 0x200, so the second unit is 0xDE00. Shift
      // binds looser than minus, so the subtraction happens before the shift. Every caller passes
      // only code points above 0xFFFF.
      int wwww000000 = ((0x00001F0000&(int)utf32Char)>>>16)-1<<6;
      int top6xxxxxx = (0x00000FC00&(int)utf32Char)>>>10;
      int utf16SurrogatePairPart1 = 0xD800|wwww000000|top6xxxxxx;
      int last10xxxxxxxxxx = (0x000003FF&(int)utf32Char);
      int utf16SurrogatePairPart2 = 0xDC00|last10xxxxxxxxxx;
      appendToStringBuffer_out.append((char)utf16SurrogatePairPart1);
      appendToStringBuffer_out.append((char)utf16SurrogatePairPart2);
  }

  ///////////////////////////////////////////////////////////////////////////
  // The character iterator code is here.
  ///////////////////////////////////////////////////////////////////////////

  abstract class CharacterIterator {
      /**
       * Shared decoding state: after a successful next(i), mLastUTF32CharRead holds the code point
       * that starts at byte i and mNextStartByteIndex the byte just after it. Callers read these
       * fields directly instead of a return value, and several methods overwrite
       * mNextStartByteIndex to hand a position back to their caller.
       */
      public byte[] mByteArray;
      public int mNextStartByteIndex;
      public int mLastUTF32CharRead;
      /**
       * Number of signature bytes jumped over when reading starts at byte 0: 3 for a UTF-8
       * byte-order mark, 2 for the UTF-16 ones, otherwise 0.
       */
      int mHeaderSkipCt;

      CharacterIterator( byte[] byteArray, int headerSkipCt )
      {
          mByteArray = byteArray;
          mHeaderSkipCt = headerSkipCt;
      }

      /**
       * True once an index reaches or passes the array end; it is the end-of-input test used by
       * the scanning loops.
       */
      boolean complete( int startByteIndex )
      {
          boolean is_complete = false;

          if ( startByteIndex>=mByteArray.length )
          {
              is_complete = true;
          }

          return is_complete;
      }

      /**
       * Decodes one character starting at the given byte and fills the two shared fields; returns
       * false at or past the end or on bytes it cannot decode.
       */
      abstract boolean next( int startByteIndex );
  };

  /**
   * Decoder chosen by open() for the current buffer; every consume method reads through it, and
   * close() drops it.
   */
  CharacterIterator mCharacterIterator = null;
 
  /**
   * Chooses the decoder from the bytes: a two-byte UTF-16 byte-order mark on an even-length buffer
   * longer than two bytes picks the matching UTF-16 decoder, a buffer that decodes fully as UTF-8
   * picks UTF-8, and anything else is read as ISO-8859-1. Example: the bytes 63 61 66 E9 fail the
   * UTF-8 check, because E9 opens a three-byte sequence with no continuation bytes after it, so
   * each byte is read as one character.
   */
  private CharacterIterator makeCharacterIterator(byte[] b, int len)
  {
      CharacterIterator result = null;

      if ( b!=null && len>0 )
      {
          byte[] data = b;
          int arrayLength = len;

          // 0xFF then 0xFE, written as the signed Java bytes -1 and -2, picks little-endian
          // UTF-16; the reverse order in the next test picks big-endian.
          if ( arrayLength>2 && arrayLength%2==0 && -1==data[0] && -2==data[1] )
          {
              result = new UTF16LEBOMIterator(data);
          }
          else if ( arrayLength>2 && arrayLength%2==0 && -2==data[0] && -1==data[1] )
          {
              result = new UTF16BEBOMIterator(data);
          }
          else if ( isValidUTF8(data) )
          {
              int sigByteCt = 0;
              // -17, -69 and -65 are the signed forms of 0xEF 0xBB 0xBF, the UTF-8 byte-order
              // mark; when present, the decoder jumps over these three bytes at the start.
              if ( -17==data[0] && -69==data[1] && -65==data[2] )
                  sigByteCt = 3;
              result = new UTF8Iterator( data, sigByteCt );
          }
          else
          {
              result = new ISOLatin1Iterator( data );
          }
      }

      return result;
  }

  /**
   * Maps every byte to the code point of the same value, one byte per character, so it fails only
   * for an index outside the array.
   */
  class ISOLatin1Iterator extends CharacterIterator {

      ISOLatin1Iterator( byte[] byteArray )
      {
          super(byteArray,0);
      }

      boolean next( int startByteIndex )
      {
          boolean found_next;

          if ( startByteIndex<mByteArray.length && startByteIndex>=0 )
          {
              found_next = true;
              // the byte is unsigned: Latin-1 letters such as 0xE9 are characters, not whitespace
              mLastUTF32CharRead = mByteArray[startByteIndex] & 0xFF;
              // A NUL byte is reported as a space, so the scanning methods treat it as whitespace.
              if ( 0==mLastUTF32CharRead )
                  mLastUTF32CharRead = 32;
              mNextStartByteIndex = startByteIndex+1;
          }
          else
          {
              found_next = false;
          }

          return found_next;
      }
  };

  /**
   * Chosen for buffers starting with 0xFF 0xFE; the two mark bytes are jumped over when reading
   * starts at byte 0.
   */
  class UTF16LEBOMIterator extends CharacterIterator {

      UTF16LEBOMIterator( byte[] byteArray )
      {
          super(byteArray,2);
      }

      boolean next( int startByteIndex )
      {
          boolean found_next;

          if ( 0==startByteIndex )
              startByteIndex += mHeaderSkipCt;
              
          if ( startByteIndex<mByteArray.length && startByteIndex>=0 )
          {
              found_next = false;
              // TODO: write me
          }
          else
          {
              found_next = false;
          }

          return found_next;
      }
  };

  /**
   * Chosen for buffers starting with 0xFE 0xFF; the two mark bytes are jumped over when reading
   * starts at byte 0.
   */
  class UTF16BEBOMIterator extends CharacterIterator {

      UTF16BEBOMIterator( byte[] byteArray )
      {
          super(byteArray,2);
      }

      boolean next( int startByteIndex )
      {
          boolean found_next;

          if ( 0==startByteIndex )
              startByteIndex += mHeaderSkipCt;

          if ( startByteIndex<mByteArray.length && startByteIndex>=0 )
          {
              found_next = false;
              // TODO: write me
          }
          else
          {
              found_next = false;
          }

          return found_next;
      }
  };

  /**
   * Decodes one UTF-8 sequence of one to four bytes per call. The masks are small positive ints,
   * so the sign extension when a byte widens to int does not affect the tests. Example: C3 A9
   * gives ((0xC3 & 0x1F) << 6) | (0xA9 & 0x3F) = 0xC0 | 0x29 = 0xE9, with the next start two bytes
   * later.
   */
  class UTF8Iterator extends CharacterIterator {

      UTF8Iterator( byte[] byteArray, int nHeaderSkipCt )
      {
          super( byteArray, nHeaderSkipCt );
      }

      boolean next( int startByteIndex )
      {
          boolean found_next;

          // The mark skip is tied to index 0, so each document must be scanned from byte 0 for it
          // to apply.
          if ( 0==startByteIndex && mHeaderSkipCt>0 )
              startByteIndex += mHeaderSkipCt;

          if ( startByteIndex<mByteArray.length && startByteIndex>=0 )
          {
              found_next = true;

              int currentByteIndex = startByteIndex;
              int utf32Char = 0;

              if ( 0==(mByteArray[currentByteIndex] & 0x80) ) // bit 8 not set?
              {
                  // 00000000000000000000000001111111
                  utf32Char = 0x0000007f & (int)mByteArray[ currentByteIndex ];
                  currentByteIndex++;
              }
              else if (  0xc0 == (mByteArray[currentByteIndex] & 0xE0) ) // 11100000
              {
                  // 00000000000000000000011111000000
                  utf32Char = (0x0000001f & (int)mByteArray[ currentByteIndex ]) << 6;
                  currentByteIndex++;

                  if (  currentByteIndex<mByteArray.length && 0x80 == (mByteArray[ currentByteIndex ] & 0xC0) ) // 11000000
                  {
                      // 00000000000000000000000000111111
                      utf32Char |= (0x0000003f & (int)mByteArray[ currentByteIndex ]);
                      currentByteIndex++;
                  }
                  else
                  {
                      // On a truncated sequence the partial value and position are still stored
                      // below; the false return is what callers act on.
                      found_next = false; // found truncated UTF-8 sequence
                  }
              }
              else if (  0xE0 == (mByteArray[currentByteIndex] & 0xF0) ) // 11110000
              {
                  // 00000000000000001111000000000000
                  utf32Char = (0x0000000f & (int)mByteArray[ currentByteIndex ]) << 12;
                  currentByteIndex++;

                  if (  currentByteIndex<mByteArray.length && 0x80 == (mByteArray[ currentByteIndex ] & 0xC0) ) // 11000000
                  {
                      // 00000000000000000000111111000000
                      utf32Char |= (0x0000003f & (int)mByteArray[ currentByteIndex ]) << 6;
                      currentByteIndex++;

                      if (  currentByteIndex<mByteArray.length && 0x80 == (mByteArray[ currentByteIndex ] & 0xC0) ) // 11000000
                      {
                          // 00000000000000000000000000111111
                          utf32Char |= (0x0000003f & (int)mByteArray[ currentByteIndex ]);
                          currentByteIndex++;
                      }
                      else
                      {
                          found_next = false; // found truncated UTF-8 sequence
                      }
                  }
                  else
                  {
                      found_next = false; // found truncated UTF-8 sequence
                  }
              }
              else if (  0xF0 == (mByteArray[currentByteIndex] & 0xF8) ) // 11111000
              {
                  // 00000000000111000000000000000000
                  utf32Char |= (0x00000007 & (int)mByteArray[ currentByteIndex ]) << 18;
                  currentByteIndex++;

                  if (  currentByteIndex<mByteArray.length && 0x80 == (mByteArray[ currentByteIndex ] & 0xC0) ) // 11000000
                  {
                      // 00000000000000111111000000000000
                      utf32Char |= (0x0000003f & (int)mByteArray[ currentByteIndex ]) << 12;
                      currentByteIndex++;

                      if (  currentByteIndex<mByteArray.length && 0x80 == (mByteArray[ currentByteIndex ] & 0xC0) ) // 11000000
                      {
                          // 00000000000000000000111111000000
                          utf32Char |= (0x0000003f & (int)mByteArray[ currentByteIndex ]) << 6;
                          currentByteIndex++;

                          if (  currentByteIndex<mByteArray.length && 0x80 == (mByteArray[ currentByteIndex ] & 0xC0) ) // 11000000
                          {
                              // 00000000000000000000000000111111
                              utf32Char |= (0x0000003f & (int)mByteArray[ currentByteIndex ]);
                              currentByteIndex++;
                          }
                          else
                          {
                              found_next = false; // found truncated UTF-8 sequence
                          }
                      }
                      else
                      {
                          found_next = false; // found truncated UTF-8 sequence
                      }
                  }
                  else
                  {
                      found_next = false; // found truncated UTF-8 sequence
                  }
              }
              else
              {
                  // Not a valid UTF-8 lead byte.
                  found_next = false;
              }

              // A decoded NUL is reported as a space, matching the Latin-1 decoder, so the
              // scanners treat it as whitespace.
              if ( 0==utf32Char )
                  utf32Char = 32;
              mLastUTF32CharRead = utf32Char;
              mNextStartByteIndex = currentByteIndex;
          }
          else
          {
              found_next = false;
          }

          return found_next;
      }
  };

  /**
   * Walks the whole buffer with a fresh UTF-8 decoder that skips no byte-order mark; the buffer
   * counts as UTF-8 only if every step decodes and the walk reaches the array end. Pure ASCII
   * therefore takes the UTF-8 path, and a leading mark decodes as one three-byte sequence, so a
   * marked buffer passes as well.
   */
  private boolean isValidUTF8( byte[] data )
  {
      boolean bIsValidUTF8 = false;

      if ( data!=null && data.length>0 )
      {
          int nextByteIndex = 0;
          UTF8Iterator utf8Iterator = new UTF8Iterator(data,0);

          while ( !utf8Iterator.complete(nextByteIndex) && utf8Iterator.next(nextByteIndex) )
          {
              nextByteIndex = utf8Iterator.mNextStartByteIndex;
              // Do nothing with the unicode code point of the most recently read UTF-8 character.
          }

          if ( utf8Iterator.complete(nextByteIndex) )
              bIsValidUTF8 = true;
      }

      return bIsValidUTF8;
  }

  //
  //  Skips whitespace and comments.
  //
  //  @return boolean
  //

  boolean consumeOptionalWhitespace( int startByteIndex )
  {
      // mLastUTF32CharRead == most recent unicode character consumed.

      boolean succeeding = true;
      // Any code point up to 32 counts as whitespace, which covers tabs, line breaks, other
      // control characters and NULs mapped to spaces. A "<!--...-->" comment is skipped like
      // whitespace; a '<' that starts anything else stops the scan on the '<'. Returns false only
      // when a character cannot be decoded or a comment is not closed.
      boolean consuming = true;
      int currentByte = startByteIndex;

      while ( !mCharacterIterator.complete(currentByte) && consuming && succeeding )
      {
          succeeding = mCharacterIterator.next(currentByte);

          if ( succeeding )
          {
              int nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
              int nextByte = mCharacterIterator.mNextStartByteIndex;

              if ( nextUTF32Char<=32 )
              {
                  currentByte = nextByte;
                  continue; // Consume the white space.
              }
              else if ( 60==nextUTF32Char ) // Is XML comment?
              {
                  int bangByte = nextByte;
                  if ( mCharacterIterator.next(bangByte) )
                  {
                      nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
                      if ( -1!=nextUTF32Char )
                      {
                          int dash1Byte = mCharacterIterator.mNextStartByteIndex;

                          if ( dash1Byte>0 && 33==nextUTF32Char )
                          {
                              if ( mCharacterIterator.next(dash1Byte) )
                              {
                                  nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
                                  if ( -1!=nextUTF32Char )
                                  {
                                      int dash2Byte = mCharacterIterator.mNextStartByteIndex;

                                      if ( dash2Byte>0 && 45==nextUTF32Char )
                                      {
                                          if ( mCharacterIterator.next(dash2Byte) )
                                          {
                                              nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
                                              if ( -1!=nextUTF32Char )
                                              {
                                                  int afterDash2Byte = mCharacterIterator.mNextStartByteIndex;

                                                  if ( afterDash2Byte>0 && 45==nextUTF32Char )
                                                  {
                                                      currentByte = afterDash2Byte;
                                                      // consumeComment starts after the two dashes and
                                                      // leaves the decoder after "-->"; its result becomes
                                                      // this method's result, and a false one ends the
                                                      // loop.
                                                      succeeding = consumeComment(currentByte);
                                                      currentByte = mCharacterIterator.mNextStartByteIndex;

                                                      // Consume the comment.

                                                      continue;
                                                  }
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                      }
                  }
              }
          }
          // Reached for any character that is neither whitespace nor a complete comment opener;
          // currentByte still points at that character.
          consuming = false;
      }

      // Callers read the first non-whitespace position from here; next() had moved this field past
      // the characters it peeked at, so it is reset. Example: for "  <a>" starting at 0 it ends as
      // 2.
      mCharacterIterator.mNextStartByteIndex = currentByte;
      return succeeding;
  }

  //
  //  Processing instructions supported include this:
  //
  //    <?...?>
  //
  //  For example:
  //
  //    <?sample?>
  //
  //  @return void
  //

  void consumeProcessingInstruction()
  {
      // Called with mNextByteIndex just after "<?". The body is read up to the first '?', which
      // must be followed by '>', so "<?xml version='1.0'?>" yields the text "xml version='1.0'"
      // while a '?' inside the body that is not part of "?>" makes the document malformed. The
      // body passes through consumeLiteralText, so references in it are expanded.
      boolean succeeding = true;

      StringBuffer characters = new StringBuffer();

      if ( succeeding )
      {
          succeeding = consumeLiteralText( 63, mNextByteIndex, mCharacterIterator.mByteArray.length, characters );
      }

      // consumeLiteralText leaves the decoder on the '?' it stopped at, not after it.
      int byteAfterPICharacters = mCharacterIterator.mNextStartByteIndex;
      int byteAfterPI = 0;
      int shouldBeHook;
      int byteAfterHook;
      int shouldBeCloseAngleBracket;

      // Is closing '?>' sequence present?

      if ( succeeding )
      {
          // The chain reads the two closing characters in order and records each value and
          // position as it goes; any failed read, wrong character or non-positive position fails
          // the instruction.
          if (    !mCharacterIterator.next(byteAfterPICharacters)
                  || -1==(shouldBeHook=mCharacterIterator.mLastUTF32CharRead)
                  || (byteAfterHook=mCharacterIterator.mNextStartByteIndex)<=0
                  || 63!=shouldBeHook
                  || !mCharacterIterator.next(byteAfterHook)
                  || -1==(shouldBeCloseAngleBracket=mCharacterIterator.mLastUTF32CharRead)
                  || (byteAfterPI=mCharacterIterator.mNextStartByteIndex)<=0
                  || 62!=shouldBeCloseAngleBracket )
          {
              succeeding = false;
          }
      }

      if ( succeeding )
      {
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_PROCESSING_INSTRUCTION );
          mCharacters = characters.toString();
      }

      if ( succeeding )
      {
          // Scanning resumes right after the "?>".
          mNextByteIndex = byteAfterPI;
      }
      else
      {
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_ERROR );
      }
  }

  //
  //  Doctype nodes supported include this:
  //
  //    <!...>
  //    <!... [ ... ]>
  //
  //  @return void
  //

  void consumeDoctypeNode()
  {
      // Called with mNextByteIndex just after "<!". The node ends at the first '>' unless a '['
      // comes before it, in which case it ends at the first '>' after the next ']'. Example:
      // "<!DOCTYPE r [<!ENTITY e 'x'>]>" has a '>' inside the brackets, so the end is found after
      // the ']' and the reported text is "DOCTYPE r [<!ENTITY e 'x'>]".
      boolean succeeding = true;

      if ( succeeding )
      {
          succeeding = consumeLiteralText( '>', mNextByteIndex, mCharacterIterator.mByteArray.length, null );
      }

      // The search stops on the '>' itself, so this is the byte of the first '>', or the array end
      // when there is none.
      int byteOfFirstCloseAngleBracket = mCharacterIterator.mNextStartByteIndex;

      // Are brackets present?

      if ( succeeding )
      {
          // The '[' search is bounded by that first '>', so a bracket after the node's end is not
          // seen; with no '[' the scan stops at the bound itself.
          succeeding = consumeLiteralText( '[', mNextByteIndex, byteOfFirstCloseAngleBracket, null );
      }

      int byteOfOpenSquareBracket = mCharacterIterator.mNextStartByteIndex;
      int byteOfFinalCloseAngleBracket = 0;

      if ( succeeding )
      {
          // A '[' before the first '>' opens an internal subset whose contents may hold '>'
          // characters, so the end is looked for after the matching ']' instead.
          if ( byteOfOpenSquareBracket<byteOfFirstCloseAngleBracket )
          {
              // Is closing ']' followed by '>' present?

              succeeding = consumeLiteralText( ']', byteOfOpenSquareBracket, mCharacterIterator.mByteArray.length, null );
              int byteOfCloseSquareBracket = mCharacterIterator.mNextStartByteIndex;

              if ( succeeding )
              {
                  // Reads the character at the found position again to confirm the search stopped
                  // on a ']' rather than at the end of input.
                  if ( mCharacterIterator.next(byteOfCloseSquareBracket) )
                  {
                      int shouldBeCloseSquareBracket = mCharacterIterator.mLastUTF32CharRead;
                      if ( -1!=shouldBeCloseSquareBracket )
                      {
                          if ( ']'!=shouldBeCloseSquareBracket )
                              succeeding = false;
                      }
                      else
                      {
                          succeeding = false;
                      }
                  }
                  else
                  {
                      succeeding = false;
                  }
              }

              if ( succeeding )
              {
                  succeeding = consumeLiteralText( '>', byteOfCloseSquareBracket, mCharacterIterator.mByteArray.length, null );
              }

              int byteOfLastCloseAngleBracket = mCharacterIterator.mNextStartByteIndex;

              if ( succeeding )
              {
                  byteOfFinalCloseAngleBracket = byteOfLastCloseAngleBracket;
              }
          }
          else
          {
              byteOfFinalCloseAngleBracket = byteOfFirstCloseAngleBracket;
          }
      }

      int byteAfterDoctypeNode = 0;

      // Is closing '>' present?

      if ( succeeding )
      {
          // The chosen end must really be a '>'; this fails when a search ran off the end of the
          // buffer.
          if (    !mCharacterIterator.next(byteOfFinalCloseAngleBracket)
                  || -1==mCharacterIterator.mLastUTF32CharRead
                  || mCharacterIterator.mNextStartByteIndex<=0
                  || 62!=mCharacterIterator.mLastUTF32CharRead )
          {
              succeeding = false;
          }
          else
          {
              byteAfterDoctypeNode = mCharacterIterator.mNextStartByteIndex;
          }
      }

      StringBuffer characters = new StringBuffer();

      if ( succeeding )
      {
          // With -1 as the stop character the copy ends only at the bound, so the text is
          // everything between "<!" and the final '>', with references expanded and CR line breaks
          // normalised.
          succeeding = consumeLiteralText( -1, mNextByteIndex, byteOfFinalCloseAngleBracket, characters );
      }

      if ( succeeding )
      {
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_DOCTYPE );
          mCharacters = characters.toString();
      }

      if ( succeeding )
      {
          mNextByteIndex = byteAfterDoctypeNode;
      }
      else
      {
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_ERROR );
      }
  }

  /**
   * Name of the most recent start tag; it survives the attribute states, which clear mName, so a
   * later "/>" can report it as the END_ELEMENT name. It is cleared when an END_ELEMENT state is
   * set and by close().
   */
  String mCurElementTagName;

  //
  //  Start element tags supported include this:
  //
  //    <name ...>
  //
  //  mNextByteIndex points just after the '<'.
  //
  //  @return void
  //

  void consumeStartElementTag()
  {
      // Called with mNextByteIndex just after the '<'. Whitespace there is allowed, so "< a>"
      // gives the name "a". Only the name is read here; attributes and the closing '>' or "/>" are
      // left for nextAttribute on the following next() calls.
      boolean succeeding = consumeOptionalWhitespace(mNextByteIndex);

      int byteAfterLeadingWhitespace = mCharacterIterator.mNextStartByteIndex;

      StringBuffer tagName = new StringBuffer();

      if ( succeeding )
      {
          succeeding = consumeIdentifier(byteAfterLeadingWhitespace, tagName);
      }

      // The identifier scan leaves the decoder on the character that ended the name, such as a
      // space, '>' or '/'.
      int byteAfterTagName = mCharacterIterator.mNextStartByteIndex;

      if ( succeeding )
      {
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_START_ELEMENT );
          mName = tagName.toString();
          mCurElementTagName = mName;
      }

      if ( succeeding )
      {
          // mNextByteIndex now points at that terminator, which nextAttribute reads next.
          mNextByteIndex = byteAfterTagName;
      }
      else
      {
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_ERROR );
      }
  }

  //
  //  Attributes supported include this:
  //
  //    name="value"
  //    name='value'
  //
  //  @return void
  //

  void consumeAttribute()
  {
      // Reads a name, optional whitespace, '=', optional whitespace, and a value quoted with ' or
      // "; the value ends at the next unescaped copy of the opening quote. Example: id = 'a&amp;b'
      // gives name "id" and value "a&b", and t="say &quot;hi&quot;" keeps its inner quotes because
      // references are decoded before the stop character is compared.
      boolean succeeding = consumeOptionalWhitespace(mNextByteIndex);

      int byteAfterLeadingWhitespace = mCharacterIterator.mNextStartByteIndex;

      StringBuffer attributeName = new StringBuffer();

      if ( succeeding )
      {
          succeeding = consumeIdentifier(byteAfterLeadingWhitespace, attributeName);
      }

      int byteAfterAttributeName = mCharacterIterator.mNextStartByteIndex;

      if ( succeeding )
      {
          // The name is published before the rest is read; any later failure switches to ERROR,
          // which clears it again.
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_ATTRIBUTE );
          mName = attributeName.toString();
      }

      if ( succeeding )
      {
          succeeding = consumeOptionalWhitespace(byteAfterAttributeName);
      }

      // Is '=' present?

      int byteOfShouldBeEquals = mCharacterIterator.mNextStartByteIndex;
      int shouldBeEquals;
      int byteAfterEquals = 0;

      if ( succeeding )
      {
          // Reads the character after the whitespace and requires '=' (61); an attribute without a
          // value, such as a lone "checked" before '>', fails here.
          if (    !mCharacterIterator.next(byteOfShouldBeEquals)
                  || -1==(shouldBeEquals=mCharacterIterator.mLastUTF32CharRead)
                  || (byteAfterEquals=mCharacterIterator.mNextStartByteIndex)<=0
                  || 61!=shouldBeEquals )
          {
              succeeding = false;
          }
      }

      if ( succeeding )
      {
          succeeding = consumeOptionalWhitespace(byteAfterEquals);
      }

      // Is begin text delimiter present?

      int byteOfShouldBeOpenQuoteOrApos = mCharacterIterator.mNextStartByteIndex;
      int valueOpeningCharacter = 0;
      int byteAfterOpenQuoteOrApos = 0;
      int shouldBeOpenQuoteOrApos;

      if ( succeeding )
      {
          // Accepts ' (39) or " (34) and remembers which one, so the value must end with the same
          // kind.
          if (    !mCharacterIterator.next(byteOfShouldBeOpenQuoteOrApos)
                  || -1==(shouldBeOpenQuoteOrApos=mCharacterIterator.mLastUTF32CharRead)
                  || (byteAfterOpenQuoteOrApos=mCharacterIterator.mNextStartByteIndex)<=0
                  || (39!=shouldBeOpenQuoteOrApos && 34!=shouldBeOpenQuoteOrApos) )
          {
              succeeding = false;
          }
          else
          {
              valueOpeningCharacter = shouldBeOpenQuoteOrApos;
          }
      }

      int byteAfterLiteralText = 0;

      if ( succeeding )
      {
          StringBuffer attributeValue = new StringBuffer();
          // The copy may run to the array end, so an unclosed quote is caught by the closing-quote
          // check below, where the read past the end fails.
          succeeding = consumeLiteralText( valueOpeningCharacter, byteAfterOpenQuoteOrApos, mCharacterIterator.mByteArray.length, attributeValue );

          if ( succeeding )
          {
              byteAfterLiteralText = mCharacterIterator.mNextStartByteIndex;
              mValue = attributeValue.toString();
          }
      }

      // Is end text delimiter present?

      int shouldBeCloseQuoteOrApos;
      int byteAfterCloseQuoteOrApos = 0;
      int byteAfterAttribute = 0;

      if ( succeeding )
      {
          if (    !mCharacterIterator.next(byteAfterLiteralText)
                  || -1==(shouldBeCloseQuoteOrApos=mCharacterIterator.mLastUTF32CharRead)
                  || (byteAfterCloseQuoteOrApos=mCharacterIterator.mNextStartByteIndex)<=0
                  || valueOpeningCharacter!=shouldBeCloseQuoteOrApos )
          {
              succeeding = false;
          }
          else
          {
              byteAfterAttribute = byteAfterCloseQuoteOrApos;
          }
      }

      if ( succeeding )
      {
          // Scanning resumes after the closing quote, where the next nextAttribute call looks for
          // another attribute or the end of the tag.
          mNextByteIndex = byteAfterAttribute;
      }
      else
      {
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_ERROR );
      }
  }

  //
  //  End element tags supported include this:
  //
  //    </name>
  //
  //  mNextByteIndex points just after the '</'.
  //
  //  @return void
  //

  void consumeEndElementTag()
  {
      // Called with mNextByteIndex just after "</". Whitespace is allowed around the name, as in
      // "</ a >", and the tag must end with '>'. An empty name, as in "</>", still succeeds here
      // and is handled by read().
      boolean succeeding = consumeOptionalWhitespace(mNextByteIndex);

      int byteAfterLeadingWhitespace = mCharacterIterator.mNextStartByteIndex;

      StringBuffer tagName = new StringBuffer();

      if ( succeeding )
      {
          succeeding = consumeIdentifier(byteAfterLeadingWhitespace, tagName);
      }

      int byteAfterTagName = mCharacterIterator.mNextStartByteIndex;

      if ( succeeding )
      {
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_END_ELEMENT );
          mName = tagName.toString();
      }

      if ( succeeding )
      {
          succeeding = consumeOptionalWhitespace(byteAfterTagName);
      }

      int byteAfterTrailingWhitespace = mCharacterIterator.mNextStartByteIndex;
      int byteAfterClosingAngleBracket = 0;
      int shouldBeClosingAngleBracket;

      if ( succeeding )
      {
          // A '/' or '=' that ended the name is not skipped by the whitespace step, so "</a/>"
          // fails on this check.
          if (    !mCharacterIterator.next(byteAfterTrailingWhitespace)
                  || -1==(shouldBeClosingAngleBracket=mCharacterIterator.mLastUTF32CharRead)
                  || (byteAfterClosingAngleBracket=mCharacterIterator.mNextStartByteIndex)<=0
                  || 62!=shouldBeClosingAngleBracket )
          {
              succeeding = false;
          }
      }

      if ( succeeding )
      {
          mNextByteIndex = byteAfterClosingAngleBracket;
      }
      else
      {
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_ERROR );
      }
  }

  // Returns the digit value, or -1 if the character is not a digit.

  int digitValue( int character, int radix )
  {
      // Only radix 10 and 16 produce digits; any radix under 10 makes every character a non-digit.
      // Example: digitValue('b', 16) gives (10 + 98) - 97 = 11, while digitValue('b', 10) gives
      // -1.
      int result = -1;

      if ( radix>=10 && -1!= "0123456789".indexOf(character) )
      {
          result = character-'0';
      }

      if ( -1==result && 16==radix )
      {
          if ( -1!="ABCDEF".indexOf(character) )
              result = (10+character)-'A';
          else if ( -1!="abcdef".indexOf(character) )
              result = (10+character)-'a';
      }

      return result;
  }

  //
  //  Decodes a reference starting at the '&' most recently read. Supported are
  //  the predefined entities:
  //
  //    &amp;
  //    &apos;
  //    &gt;
  //    &lt;
  //    &quot;
  //
  //  and decimal or hex character references such as &#123; and &#x5B;.
  //
  //  If the sequence following the "&" does not match, "&" itself is returned
  //  and the iterator is reset to startByteIndex.
  //
  //  @return int -1 if the last character read was not "&" or the input ended
  //  after it, otherwise the decoded character.
  //

  int decodeDefinedReference( int startByteIndex )
  {
      // Process entity if present.

      int result = -1;

      // Expects the decoder to hold the character just read and the position after it, as
      // consumeLiteralText leaves it; startByteIndex is that same position, just after the '&'.
      int UTF32Char = mCharacterIterator.mLastUTF32CharRead;
      int currentByte = mCharacterIterator.mNextStartByteIndex;

      if ( '&'==UTF32Char )
      {
          int UTF32Char2 = 0;
          int UTF32Char3 = 0;

          // Is entity present?

          boolean succeeding = mCharacterIterator.next(currentByte);

          // Three characters after the '&' are read before any test, enough to tell the five names
          // and the '#' forms apart; longer names read their remaining characters in their own
          // branch below.
          if ( succeeding )
          {
              UTF32Char = mCharacterIterator.mLastUTF32CharRead;
              currentByte = mCharacterIterator.mNextStartByteIndex;
              succeeding = mCharacterIterator.next(currentByte);
          }

          if ( succeeding )
          {
              UTF32Char2 = mCharacterIterator.mLastUTF32CharRead;
              currentByte = mCharacterIterator.mNextStartByteIndex;
              succeeding = mCharacterIterator.next(currentByte);
          }

          if ( succeeding )
          {
              UTF32Char3 = mCharacterIterator.mLastUTF32CharRead;
              currentByte = mCharacterIterator.mNextStartByteIndex;
          }

          // Each matching branch leaves the decoder just after the closing ';', which is where
          // consumeLiteralText resumes.
          if ( succeeding )
          {
              // check for &lt; (less than) &gt; > (greater than)
              // check for &apos; '
              // check for &quot; "
              // check for &amp; &

              switch ( UTF32Char )
              {
                  case 'l': // &lt; (less than)
                  case 'g': // &gt; > (greater than)
                      // &lt; and &gt; share the tail "t;", so only the first letter picks the
                      // result.
                      if ( 't'!=UTF32Char2 || ';'!=UTF32Char3 )
                      {
                          // Encountered invalid entity.
                      }
                      else
                      {
                          result = 'g'==UTF32Char ? '>'/*62*/ :
                                  '<'/*60*/;
                      }
                      break;

                  case 'a': // &apos; '
                      // &amp; and &apos; both start with 'a'. The second and third letters pick
                      // which one it is.
                      if ( 'm'==UTF32Char2 && 'p'==UTF32Char3 ) // &amp; &
                      {
                          // The fourth character of "amp;" must be ';'.
                          succeeding = mCharacterIterator.next(currentByte);

                          if ( !succeeding || ';'!=mCharacterIterator.mLastUTF32CharRead )
                          {
                              // Encountered invalid entity.
                          }
                          else
                          {
                              result = '&';
                          }
                          break;
                      }
                      else if ( 'p'==UTF32Char2 && 'o'==UTF32Char3 ) // &apos; '
                      {
                          // "apos;" needs two more characters, 's' and then ';'.
                          succeeding = mCharacterIterator.next(currentByte);
                          if ( succeeding )
                          {
                              UTF32Char = mCharacterIterator.mLastUTF32CharRead;
                              currentByte = mCharacterIterator.mNextStartByteIndex;
                              succeeding = mCharacterIterator.next(currentByte);
                          }

                          if ( succeeding )
                          {
                              UTF32Char2 = mCharacterIterator.mLastUTF32CharRead;

                              if ( 's'!=UTF32Char || ';'!=UTF32Char2 )
                              {
                                  // Encountered invalid entity.
                              }
                              else
                              {
                                  result = '\'';
                              }
                          }
                      }
                      break;

                  case 'q': // &quot; "
                      if ( 'u'==UTF32Char2 && 'o'==UTF32Char3 ) // &quot; "
                      {
                          succeeding = mCharacterIterator.next(currentByte);
                          if ( succeeding )
                          {
                              UTF32Char = mCharacterIterator.mLastUTF32CharRead;
                              currentByte = mCharacterIterator.mNextStartByteIndex;
                              succeeding = mCharacterIterator.next(currentByte);
                          }

                          if ( succeeding )
                          {
                              UTF32Char2 = mCharacterIterator.mLastUTF32CharRead;

                              if ( 't'!=UTF32Char || ';'!=UTF32Char2 )
                              {
                                  // Encountered invalid entity.
                              }
                              else
                              {
                                  result = '\"';
                              }
                          }
                      }
                      break;

                  case '#':
                      {
                          // check for &#123; &#x5B;
                          // decimal and hex

                          int base = 10;
                          if ( 'x'==UTF32Char2 )
                          {
                              base = 16;
                              // After 'x' the digits start one character later, so everything
                              // shifts down one place. Example: "&#x41;" leaves 4 in UTF32Char2
                              // and 1 in UTF32Char3, and gives 0x41.
                              UTF32Char2 = UTF32Char3;
                              succeeding = mCharacterIterator.next(currentByte);
                              UTF32Char3 = mCharacterIterator.mLastUTF32CharRead;
                              currentByte = mCharacterIterator.mNextStartByteIndex;
                          }

                          char c = (char)UTF32Char2;

                          // The first digit must be valid in the chosen base, so "&#;" or "&#xZ;"
                          // fall back to a plain '&'.
                          int cvalue = digitValue(c,base);
                          if ( !succeeding || -1 == cvalue )
                          {
                              // Encountered invalid entity.
                              break;
                          }

                          boolean done = false;

                          // Digits are added one at a time until ';'. Example: "&#65;" starts with
                          // 6 from the second character, takes 5 from the third to make 65, then
                          // reads ';' and returns 65. Running out of input or meeting a non-digit
                          // before ';' leaves the result at -1, so the '&' is kept as text.
                          while ( !done )
                          {
                              if ( ';'==UTF32Char3 )
                              {
                                  // End of entity reference.
                                  // cvalue is ready for use.

                                  result = cvalue;
                                  done = true;
                              }
                              else if ( -1==digitValue(UTF32Char3,base) )
                              {
                                  // Encountered invalid entity.
                                  done = true;
                              }
                              else
                              {
                                  // Wait for reference to end.

                                  int newCValue = cvalue*base+digitValue(UTF32Char3,base);

                                  if ( newCValue<cvalue )
                                  {
                                      // Encountered entity overflow.
                                      done = true;
                                  }
                                  else
                                  {
                                      cvalue = newCValue;
                                      done = !mCharacterIterator.next(currentByte);
                                      UTF32Char3 = mCharacterIterator.mLastUTF32CharRead;
                                      currentByte = mCharacterIterator.mNextStartByteIndex;
                                  }
                              }
                          }
                      }
                      break;
              }

              // An unmatched reference yields a literal '&' and moves the resume position back to
              // just after it, so the characters that were peeked are scanned again as text.
              // Example: "a & b" keeps "& b" in the output.
              if ( -1==result )
              {
                  // Didn't find entity.  Use value of ampersand.

                  result = '&';
                  mCharacterIterator.mNextStartByteIndex = startByteIndex;
              }
          }
      }

      if ( -1==result )
      {
          mCharacterIterator.next(startByteIndex);
      }

      return result;
  }

  //
  //  Consumes text up to (not including) upToCharacter or afterLastByteIndex,
  //  expanding references, normalizing line breaks, skipping comments and
  //  copying CDATA sections. Converted text is appended to the optional buffer.
  //
  //  @return boolean
  //

  boolean consumeLiteralText(    int upToCharacter,
                                 int startByteIndex,
                                 int afterLastByteIndex,
                                 StringBuffer convertedCharacters_optional_out )
  {
      // succeeding == true, if previous character iteration was successful.

      boolean succeeding = true;
      // Each pass decodes one character and offers it, in order, to line-break handling, reference
      // decoding, comment skipping, CDATA copying and the stop test; the first that takes it marks
      // it handled, and an unhandled character is appended as is. The stop character is left
      // unconsumed, with the position on it. The loop also ends at afterLastByteIndex or the array
      // end. Returns false when a character cannot be decoded or a comment or CDATA section is
      // unclosed.
      boolean consuming = true;

      int currentByte = startByteIndex;

      while ( consuming && succeeding && currentByte<afterLastByteIndex )
      {
          succeeding = mCharacterIterator.next(currentByte);
          int nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
          int nextByte = mCharacterIterator.mNextStartByteIndex;

          if ( succeeding )
          {
              boolean nextUTF32CharHandled = false;

              // [Accept and convert to #xA the two-character sequence #xD #xA or any #xD   that is not immediately
              // followed by #xA.] If we found #xD, then consume follow-up #xA.
              if ( succeeding && !nextUTF32CharHandled && 13==nextUTF32Char )
              {
                  // Example: "a\r\nb" and "a\rb" both give "a\nb"; an LF right after a CR is
                  // passed over by moving currentByte beyond it.
                  currentByte = nextByte;
                  if ( mCharacterIterator.next(nextByte) && 10==mCharacterIterator.mLastUTF32CharRead )
                  {
                      currentByte = mCharacterIterator.mNextStartByteIndex;
                  }
                  nextUTF32CharHandled = true;
                  if ( null!=convertedCharacters_optional_out )
                      convertedCharacters_optional_out.append('\n');
              }

              // Check for defined reference.

              if ( succeeding && !nextUTF32CharHandled )
              {
                  // nextByte is the position right after this character; the decoder returns -1
                  // for anything but '&', so other characters go on to the later checks.
                  int entChar = decodeDefinedReference(nextByte);
                  if ( -1 != entChar )
                  {
                      if ( null!=convertedCharacters_optional_out )
                          convertedCharacters_optional_out.append((char)entChar);
                      // After a reference, scanning resumes where the decoder left the position:
                      // after the ';', or just after the '&' when no reference matched.
                      currentByte = mCharacterIterator.mNextStartByteIndex;
                      nextUTF32CharHandled = true;
                  }
              }

              // Comments are checked before the stop test so that a "<!--" inside text is skipped
              // instead of ending the text at its '<'.
              if ( succeeding && !nextUTF32CharHandled )
              {
                  // XML comment check, roll over ...
                  int maybeBangByte = nextByte;

                  if ( 60==nextUTF32Char && mCharacterIterator.next(maybeBangByte) )
                  {
                      int maybeBangUTF32Char = mCharacterIterator.mLastUTF32CharRead;

                      if ( -1!=maybeBangUTF32Char )
                      {
                          int maybeDash1Byte = mCharacterIterator.mNextStartByteIndex;

                          if ( maybeDash1Byte>0 && 33==maybeBangUTF32Char )
                          {
                              if ( mCharacterIterator.next(maybeDash1Byte) )
                              {
                                  int maybeDash1UTF32Char = mCharacterIterator.mLastUTF32CharRead;
                                  if ( -1!=maybeDash1UTF32Char )
                                  {
                                      int maybeDash2Byte = mCharacterIterator.mNextStartByteIndex;

                                      if ( maybeDash2Byte>0 && 45==maybeDash1UTF32Char )
                                      {
                                          if ( mCharacterIterator.next(maybeDash2Byte) )
                                          {
                                              int maybeDash2UTF32Char = mCharacterIterator.mLastUTF32CharRead;
                                              if ( -1!=maybeDash2UTF32Char )
                                              {
                                                  int afterMaybeDash2Byte = mCharacterIterator.mNextStartByteIndex;

                                                  if ( afterMaybeDash2Byte>0 && 45==maybeDash2UTF32Char )
                                                  {
                                                      currentByte = afterMaybeDash2Byte;
                                                      // A comment adds nothing to the output; an unclosed
                                                      // one makes the whole call fail.
                                                      succeeding = consumeComment(currentByte);
                                                      if ( succeeding )
                                                      {
                                                          currentByte = mCharacterIterator.mNextStartByteIndex;
                                                          nextUTF32CharHandled = true;
                                                      }
                                                  }
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                      }
                  }
              }

              // A "<![CDATA[" opener is matched one character at a time; on a full match the
              // section body is copied without reference decoding or line-break handling, and the
              // text continues after "]]>". A partial match leaves the '<' to the stop test.
              if ( succeeding && !nextUTF32CharHandled )
              {
                  // CDATA check, roll over ...
                  int maybeBang_Byte = nextByte;

                  if ( 60==nextUTF32Char && mCharacterIterator.next(maybeBang_Byte) )
                  {
                      int maybeBang_UTF32Char = mCharacterIterator.mLastUTF32CharRead;

                      if ( -1!=maybeBang_UTF32Char )
                      {
                          int maybe1stOpenSquareBracket_Byte = mCharacterIterator.mNextStartByteIndex;

                          if ( maybe1stOpenSquareBracket_Byte>0 && 33==maybeBang_UTF32Char )
                          {
                              if ( mCharacterIterator.next(maybe1stOpenSquareBracket_Byte) )
                              {
                                  int maybe1stOpenSquareBracket_UTF32Char = mCharacterIterator.mLastUTF32CharRead;

                                  if ( -1!=maybe1stOpenSquareBracket_UTF32Char )
                                  {
                                      int maybeC_Byte = mCharacterIterator.mNextStartByteIndex;

                                      if ( maybeC_Byte>0 && 91==maybe1stOpenSquareBracket_UTF32Char )
                                      {
                                          if ( mCharacterIterator.next(maybeC_Byte) )
                                          {
                                              int maybeC_UTF32Char = mCharacterIterator.mLastUTF32CharRead;

                                              if ( -1!=maybeC_UTF32Char )
                                              {
                                                  int maybeD_Byte = mCharacterIterator.mNextStartByteIndex;

                                                  if ( maybeD_Byte>0 && 'C'==maybeC_UTF32Char )
                                                  {
                                                      if ( mCharacterIterator.next(maybeD_Byte) )
                                                      {
                                                          int maybeD_UTF32Char = mCharacterIterator.mLastUTF32CharRead;

                                                          if ( -1!=maybeD_UTF32Char )
                                                          {
                                                              int maybe1stA_Byte = mCharacterIterator.mNextStartByteIndex;

                                                              if ( maybe1stA_Byte>0 && 'D'==maybeD_UTF32Char )
                                                              {
                                                                  if ( mCharacterIterator.next(maybe1stA_Byte) )
                                                                  {
                                                                      int maybe1stA_UTF32Char = mCharacterIterator.mLastUTF32CharRead;

                                                                      if ( -1!=maybe1stA_UTF32Char )
                                                                      {
                                                                          int maybeT_Byte = mCharacterIterator.mNextStartByteIndex;

                                                                          if ( maybeT_Byte>0 && 'A'==maybe1stA_UTF32Char )
                                                                          {
                                                                              if ( mCharacterIterator.next(maybeT_Byte) )
                                                                              {
                                                                                  int maybeT_UTF32Char = mCharacterIterator.mLastUTF32CharRead;

                                                                                  if ( -1!=maybeT_UTF32Char )
                                                                                  {
                                                                                      int maybe2ndA_Byte = mCharacterIterator.mNextStartByteIndex;

                                                                                      if ( maybe2ndA_Byte>0 && 'T'==maybeT_UTF32Char )
                                                                                      {
                                                                                          if ( mCharacterIterator.next(maybe2ndA_Byte) )
                                                                                          {
                                                                                              int maybe2ndA_UTF32Char = mCharacterIterator.mLastUTF32CharRead;

                                                                                              if ( -1!=maybe2ndA_UTF32Char )
                                                                                              {
                                                                                                  int maybe2ndOpenSquareBracket_Byte = mCharacterIterator.mNextStartByteIndex;

                                                                                                  if ( maybe2ndOpenSquareBracket_Byte>0 && 'A'==maybe2ndA_UTF32Char )
                                                                                                  {
                                                                                                      if ( mCharacterIterator.next(maybe2ndOpenSquareBracket_Byte) )
                                                                                                      {
                                                                                                          int maybe2ndOpenSquareBracket_UTF32Char = mCharacterIterator.mLastUTF32CharRead;

                                                                                                          if ( -1!=maybe2ndOpenSquareBracket_UTF32Char )
                                                                                                          {
                                                                                                              int afterMaybeCDATACharacters_Byte = mCharacterIterator.mNextStartByteIndex;

                                                                                                              if ( afterMaybeCDATACharacters_Byte>0 && 91==maybe2ndOpenSquareBracket_UTF32Char )
                                                                                                              {
                                                                                                                  currentByte = afterMaybeCDATACharacters_Byte;
                                                                                                                  succeeding = consumeCDATA( currentByte, convertedCharacters_optional_out );

                                                                                                                  if ( succeeding )
                                                                                                                  {
                                                                                                                      int afterCDATA = mCharacterIterator.mNextStartByteIndex;
                                                                                                                      currentByte = afterCDATA;
                                                                                                                      nextUTF32CharHandled = true;
                                                                                                                  }
                                                                                                              }
                                                                                                          }
                                                                                                      }
                                                                                                  }
                                                                                              }
                                                                                          }
                                                                                      }
                                                                                  }
                                                                              }
                                                                          }
                                                                      }
                                                                  }
                                                              }
                                                          }
                                                      }
                                                  }
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                      }
                  }
              }

              // check for the end character
              if ( succeeding && !nextUTF32CharHandled && upToCharacter==nextUTF32Char )
              {
                  // The stop character is not added and currentByte is not advanced, so the
                  // caller's next read starts on it.
                  consuming = false;
                  nextUTF32CharHandled = true;
              }

              if ( succeeding && !nextUTF32CharHandled )
              {
                  currentByte = nextByte;

                  // Code points that fit in 16 bits are appended as one char; larger ones go
                  // through encodeUTF32InUTF16 as a surrogate pair.
                  if ( 0==((~0x0000ffff)&nextUTF32Char) )
                  {
                      if ( null!=convertedCharacters_optional_out )
                          convertedCharacters_optional_out.append((char)((0x0000ffff)&nextUTF32Char));
                  }
                  else
                  {
                      if ( null!=convertedCharacters_optional_out )
                          encodeUTF32InUTF16(nextUTF32Char,convertedCharacters_optional_out);
                  }

                  if ( succeeding )
                      currentByte = nextByte;
              }
          }

          if ( mCharacterIterator.complete(currentByte) )
              consuming = false;
      }

      // Hands the end position back through the decoder: the stop character, the bound, or the
      // array end.
      mCharacterIterator.mNextStartByteIndex = currentByte;
      return succeeding;
  }

  //
  //  Consumes an identifier, which ends at whitespace, '=', '>' or '/'.
  //
  //  @return boolean
  //

  boolean consumeIdentifier( int startByteIndex, StringBuffer convertedCharacters_optional_out )
  {
      // Collects characters until whitespace (any code point up to 32), '=', '>' or '/', leaving
      // the decoder on that terminator; the array end also ends the name. No XML name rules are
      // checked, so a name can be empty or hold characters such as '<' or '&', which read() checks
      // afterwards.
      boolean succeeding = true;
      boolean consuming = true;

      int currentByte = startByteIndex;

      while ( consuming && succeeding )
      {
          succeeding = mCharacterIterator.next(currentByte);

          if ( succeeding )
          {
              int nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
              int nextByte = mCharacterIterator.mNextStartByteIndex;

              if ( nextUTF32Char<=32 || '='==nextUTF32Char || '>'==nextUTF32Char || '/'==nextUTF32Char )
              {
                  consuming = false;
              }
              else
              {
                  currentByte = nextByte;

                  if ( 0==((~0x0000ffff)&nextUTF32Char) )
                  {
                      if ( null!=convertedCharacters_optional_out )
                          convertedCharacters_optional_out.append((char)((0x0000ffff)&nextUTF32Char));
                  }
                  else
                  {
                      if ( null!=convertedCharacters_optional_out )
                          encodeUTF32InUTF16(nextUTF32Char,convertedCharacters_optional_out);
                  }

                  if ( succeeding )
                      currentByte = nextByte;
              }
          }

          if ( mCharacterIterator.complete(currentByte) )
              consuming = false;
      }

      mCharacterIterator.mNextStartByteIndex = currentByte;
      return succeeding;
  }

  //
  //  Skips a comment body up to and including the closing "-->".
  //
  //  @return boolean
  //

  boolean consumeComment( int startByteIndex )
  {
      // Starts just after "<!--" and skips characters until "-->", leaving the decoder after the
      // '>'. A dash not followed by "->" moves the scan on by one character, so "a--b-->" ends at
      // the final "-->". Returns false when the input ends first, since the read at the array end
      // fails.
      boolean succeeding = true;
      boolean consuming = true;

      int currentByte = startByteIndex;

      while ( consuming && succeeding )
      {
          succeeding = mCharacterIterator.next(currentByte);

          if ( succeeding )
          {
              int nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
              int nextByte = mCharacterIterator.mNextStartByteIndex;

              if ( 45==nextUTF32Char )
              {
                  // check for end "-->"
                  currentByte = nextByte;

                  int dash2Byte = currentByte;

                  if ( mCharacterIterator.next(dash2Byte) )
                  {
                      nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
                      if ( -1!=nextUTF32Char )
                      {
                          int closeAngleBracketByte = mCharacterIterator.mNextStartByteIndex;

                          if ( closeAngleBracketByte>0 && 45==nextUTF32Char )
                          {
                              if ( mCharacterIterator.next(closeAngleBracketByte) )
                              {
                                  nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
                                  if ( -1!=nextUTF32Char )
                                  {
                                      int afterCloseAngleBracketByte = mCharacterIterator.mNextStartByteIndex;

                                      if ( afterCloseAngleBracketByte>0 && '>'==nextUTF32Char )
                                      {
                                          currentByte = afterCloseAngleBracketByte;
                                          consuming = false;
                                      }
                                  }
                              }
                          }
                      }
                  }
              }
              else
              {
                  currentByte = nextByte;
              }
          }
      }

      mCharacterIterator.mNextStartByteIndex = currentByte;
      return succeeding;
  }

  //
  //  Copies a CDATA section body up to the closing "]]>", which is consumed.
  //
  //  @return boolean
  //

  boolean consumeCDATA( int startByteIndex, StringBuffer convertedCharacters_optional_out )
  {
      // Starts just after "<![CDATA[" and copies every character to the optional buffer until
      // "]]>", which is consumed but not copied. Example: "a<b]]>" copies "a<b". A ']' not
      // followed by "]>" is copied like any other character. Returns false when the input ends
      // first.
      boolean succeeding = true;
      boolean consuming = true;

      int currentByte = startByteIndex;

      while ( consuming && succeeding )
      {
          succeeding = mCharacterIterator.next(currentByte);

          if ( succeeding )
          {
              int nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
              int nextByte = mCharacterIterator.mNextStartByteIndex;

              int closeSquareBracket2Byte = nextByte;

              if ( 93==nextUTF32Char && mCharacterIterator.next(closeSquareBracket2Byte) )
              {
                  int maybe2ndCloseSquareBracket = mCharacterIterator.mLastUTF32CharRead;

                  if ( -1!=maybe2ndCloseSquareBracket )
                  {
                      int closeAngleBracketByte = mCharacterIterator.mNextStartByteIndex;

                      if ( closeAngleBracketByte>0 && 93==maybe2ndCloseSquareBracket )
                      {
                          if ( mCharacterIterator.next(closeAngleBracketByte) )
                          {
                              int maybeCloseAngleBracket = mCharacterIterator.mLastUTF32CharRead;

                              if ( -1!=maybeCloseAngleBracket )
                              {
                                  int afterCloseAngleBracketByte = mCharacterIterator.mNextStartByteIndex;

                                  if ( afterCloseAngleBracketByte>0 && 62==maybeCloseAngleBracket )
                                  {
                                      currentByte = afterCloseAngleBracketByte;
                                      consuming = false;
                                      // continue passes over the append below, and the loop then
                                      // ends because consuming is false.
                                      continue;
                                  }
                              }
                          }
                      }
                  }
              }

              if ( 0==((~0x0000ffff)&nextUTF32Char) )
              {
                  if ( null!=convertedCharacters_optional_out )
                      convertedCharacters_optional_out.append((char)((0x0000ffff)&nextUTF32Char));
              }
              else
              {
                  if ( null!=convertedCharacters_optional_out )
                      encodeUTF32InUTF16(nextUTF32Char,convertedCharacters_optional_out);
              }

              if ( succeeding )
                  currentByte = nextByte;
          }
      }

      mCharacterIterator.mNextStartByteIndex = currentByte;
      return succeeding;
  }

  //
  //  Sets the scanner state and clears the name, value and characters.
  //
  //  @return void
  //

  void setExternalState( int newState )
  {
      // Clear the name, value, characters.

      mName = null;
      // Every state change starts from empty payload fields, so callers set mName, mValue or
      // mCharacters after calling this, never before.
      mValue = null;
      mCharacters = null;

      mExternalState = newState;

      // Leaving a start tag through END_ELEMENT also forgets its name, so a later "/>" cannot
      // reuse it.
      if ( newState==UIE_XMLSCANNER_STATE_END_ELEMENT )
      {
          mCurElementTagName = null;
      }
  }

  /**
   * Advances the scanner to the next attribute or node.
   */
  void next() // This is the FSM entry point.
  {
      // Picks the step from the current state: inside a start tag (after START_ELEMENT or
      // ATTRIBUTE) it reads that tag's next attribute or its end, and in every other state it
      // reads the next node. read() stops calling it once ERROR or END_DOCUMENT is reached.
      if ( null==mCharacterIterator )
      {
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_ERROR );
      }
      else if ( uie_XmlParser.UIE_XMLSCANNER_STATE_ATTRIBUTE==mExternalState || uie_XmlParser.UIE_XMLSCANNER_STATE_START_ELEMENT==mExternalState )
      {
          nextAttribute();
      }
      else
      {
          nextNode();
      }
  }

  //
  //  Reads the next attribute of the current start tag, or the end of that
  //  tag ('>' or a self-closing "/>").
  //
  //  @return void
  //

  void nextAttribute()
  {
      // Whitespace and comments inside the tag are skipped first, then one character picks the
      // step: '>' ends the tag and goes straight on to the next node, so the closing '>' has no
      // state of its own; "/>" produces END_ELEMENT for the open tag; anything else starts an
      // attribute.
      boolean succeeding = consumeOptionalWhitespace(mNextByteIndex);

      int byteAfterLeadingWhitespace = mCharacterIterator.mNextStartByteIndex;

      if ( succeeding )
          succeeding = mCharacterIterator.next(byteAfterLeadingWhitespace);

      if ( succeeding )
      {
          int nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
          int byteAfterNextUTF32Char = mCharacterIterator.mNextStartByteIndex;

          if ( '>'==nextUTF32Char )
          {
              mNextByteIndex = byteAfterNextUTF32Char;
              // Example: after START_ELEMENT for "<a>hi<", this one call moves to CHARACTERS with
              // the text "hi".
              nextNode();
          }
          else if ( '/'==nextUTF32Char )
          {
              if ( !mCharacterIterator.next(byteAfterNextUTF32Char) )
              {
                  succeeding = false;
              }
              else
              {
                  int shouldBeClosingAngleBracket = mCharacterIterator.mLastUTF32CharRead;

                  if ( -1!=shouldBeClosingAngleBracket )
                  {
                      int byteAfterClosingAngleBracket = mCharacterIterator.mNextStartByteIndex;

                      if ( 0!=byteAfterClosingAngleBracket && '>'==shouldBeClosingAngleBracket )
                      {
                          // process "/>" self close tag
                          String elName = mCurElementTagName;
                          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_END_ELEMENT );
                          mName = elName;

                          mNextByteIndex = byteAfterClosingAngleBracket;
                      }
                      else
                      {
                          succeeding = false;
                      }
                  }
                  else
                  {
                      succeeding = false;
                  }
              }
          }
          else // unique character token sequence
          {
              // consumeAttribute sets ATTRIBUTE or ERROR itself, so succeeding stays true on this
              // path.
              consumeAttribute();
          }
      }

      if ( !succeeding )
      {
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_ERROR );
      }
  }

  //
  //  Reads the next node: processing instruction, doctype, start or end
  //  element tag, or character data.
  //
  //  @return void
  //

  void nextNode()
  {
      // nextNodeStartByte keeps the position before the whitespace skip, so character data starts
      // from there and keeps its leading whitespace.
      int nextNodeStartByte = mNextByteIndex;

      boolean succeeding = consumeOptionalWhitespace(mNextByteIndex);

      int byteAfterWhitespace = mCharacterIterator.mNextStartByteIndex;

      // Only whitespace and comments remained, so the document ends here.
      if ( mCharacterIterator.complete(byteAfterWhitespace) )
      {
          setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_END_DOCUMENT );
      }
      else
      {

          if ( succeeding )
              succeeding = mCharacterIterator.next(byteAfterWhitespace);

          int byteAfterCharAfterWhitespace = mCharacterIterator.mNextStartByteIndex;

          int charAfterWhitespace = mCharacterIterator.mLastUTF32CharRead;

          if ( succeeding )
          {
              boolean isMarkup = false;
              int charAfterOpenAngleBracket = -1;
              int byteAfterCharAfterOpenAngleBracket = 0;

              // Looks one character past a '<' to classify it; '?', '!', '/' and anything else
              // pick a processing instruction, doctype, end tag or start tag.
              if ( '<'==charAfterWhitespace && mCharacterIterator.next(byteAfterCharAfterWhitespace) )
              {
                  charAfterOpenAngleBracket = mCharacterIterator.mLastUTF32CharRead;
                  byteAfterCharAfterOpenAngleBracket = mCharacterIterator.mNextStartByteIndex;

                  if ( -1!=charAfterOpenAngleBracket && byteAfterCharAfterOpenAngleBracket>0 )
                  {
                      isMarkup = true;

                      // "<!-" and "<![" (comments and CDATA sections) are read as character data.
                      if ( '!'==charAfterOpenAngleBracket )
                      {
                          // A "<!" at the very end of input, or followed by '-' or '[', is not
                          // markup; a "<![" then reaches consumeLiteralText, which copies the
                          // CDATA section, and a full "<!--" comment never gets here because the
                          // whitespace step already skipped it.
                          if ( !mCharacterIterator.next(byteAfterCharAfterOpenAngleBracket) )
                          {
                              isMarkup = false;
                          }
                          else
                          {
                              int charAfterBang = mCharacterIterator.mLastUTF32CharRead;
                              if ( -1==charAfterBang || '-'==charAfterBang || '['==charAfterBang )
                                  isMarkup = false;
                          }
                      }
                  }
              }

              if ( isMarkup )
              {
                  if ( '?'==charAfterOpenAngleBracket )
                  {
                      // We have found the processing instruction to process.

                      mNextByteIndex = byteAfterCharAfterOpenAngleBracket;
                      consumeProcessingInstruction();
                  }
                  else if ( '!'==charAfterOpenAngleBracket )
                  {
                      // We have found the doctype node to process.

                      mNextByteIndex = byteAfterCharAfterOpenAngleBracket;
                      consumeDoctypeNode();
                  }
                  else if ( '/'==charAfterOpenAngleBracket )
                  {
                      // We have found the end element tag to process.

                      mNextByteIndex = byteAfterCharAfterOpenAngleBracket;
                      consumeEndElementTag();
                  }
                  else
                  {
                      // We have found the start element tag to process.

                      mNextByteIndex = byteAfterCharAfterWhitespace;
                      // For a start tag the position goes back to just after the '<', because the
                      // character read after it belongs to the name or to whitespace before it.
                      consumeStartElementTag();
                  }
              }
              else
              {
                  // Otherwise this is character data.

                  StringBuffer characters = new StringBuffer();

                  // Text is copied from before the skipped whitespace up to the next '<' that
                  // opens no comment or CDATA section. Example: "  hi &amp; bye<" gives "  hi &
                  // bye". Whitespace that only separates tags never becomes a CHARACTERS state,
                  // because the markup branch above drops it.
                  succeeding = consumeLiteralText( '<', nextNodeStartByte, mCharacterIterator.mByteArray.length, characters );

                  // A '<' that opens no markup, comment or CDATA section stops the text where it
                  // began, and would stop every next node there: the document is malformed.
                  if ( succeeding && '<'==charAfterWhitespace
                          && mCharacterIterator.mNextStartByteIndex==byteAfterWhitespace )
                      succeeding = false;

                  if ( succeeding )
                  {
                      setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_CHARACTERS );
                      // Scanning resumes on the '<' that ended the text, or at the array end.
                      mNextByteIndex = mCharacterIterator.mNextStartByteIndex;
                      mCharacters = characters.toString();
                  }
              }
          }

          if ( !succeeding )
          {
              setExternalState( uie_XmlParser.UIE_XMLSCANNER_STATE_ERROR );
          }
      }
  }

   /**
    * Key of the pending request as passed to open, compared with the user-defined value in
    * byteArrayStatus; mUrlFixup is the address the retrieval was started with. Both are null when
    * no request is pending.
    */
   String url;
   String mUrlFixup;

}
