package components.xmldata;

import com.dalvavan.player.component.ByteArray;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

class XMLParser extends Component
{
	String url; // a member variable to hold the url of the ongoing retrieval, or null if no ongoing retrieval
	// Parsed data
	String mName; // name of current element or attribute 
	String mValue; // value of current attribute 
	String mCharacters; // characters following current element 

	private static final String InterfaceName = "XMLParser";

	private static final int InterfaceId = 0;

	private static final int UIE_XMLSCANNER_STATE_ERROR = 0;
	private static final int UIE_XMLSCANNER_STATE_START_DOCUMENT = 1;
	private static final int UIE_XMLSCANNER_STATE_PROCESSING_INSTRUCTION = 2;
	private static final int UIE_XMLSCANNER_STATE_DOCTYPE = 3;
	private static final int UIE_XMLSCANNER_STATE_START_ELEMENT = 4;
	private static final int UIE_XMLSCANNER_STATE_ATTRIBUTE = 5;
	private static final int UIE_XMLSCANNER_STATE_CHARACTERS = 6;
	private static final int UIE_XMLSCANNER_STATE_END_ELEMENT = 7;
	private static final int UIE_XMLSCANNER_STATE_END_DOCUMENT = 8;

	private final int FUNCTION_OPEN = 0;
	private final int FUNCTION_CANCEL = 1;

	private final int EVENT_SUCCESS = 0;
	private final int EVENT_FAIL = 1;

	int mExternalState = UIE_XMLSCANNER_STATE_ERROR;

	CharacterIterator mCharacterIterator = null;
	int mNextByteIndex; // byte index where the next node or attribute starts

	byte[] mBytes;

	String mCurElementTagName; // tag name of the element whose start tag is being read

	/**
	 * This is the constructor for the component. It is invoked internally by
	 * the player during start-up.
	 * 
	 * @param uieplayerImplementationDetails
	 *            Internal Player implementation details. Do not modify.
	 */
	public XMLParser(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
	}

	@Override
	public void call(int ifxId, int functionIndex, CallContext callContext)
	{
		switch (functionIndex) {
			case FUNCTION_OPEN:

				Object[] pOpen = new Object[] { Component.TYPE_STRING };
				if (callContext.getParameters(pOpen)) {
					// Only one retrieval is ongoing at a time; cancel an existing one.
					if(url != null) {
						getServices().cancelByteArrayRetrieval(this.url, this.url); // use the old service URL as Id
					}
					this.url = (String)pOpen[0];

					// Start the retrieval.
					getServices().retrieveByteArray(url, url);
				}

				break;
			case FUNCTION_CANCEL: // cancel
				// Only one retrieval is ongoing at a time, so this applies to it.
				if (url != null) {
					getServices().cancelByteArrayRetrieval(url, url); // Use the old service URL as Id
				}
				break;
			default:
				callContext.signalUJMLException();
				break;
		}
	}

	@Override
	public int getInterfaceId(String ifxName)
	{
		// Only the exact name "XMLParser" maps to interface 0. Any other name gives -1.
		return InterfaceName.compareTo(ifxName) == 0 ? InterfaceId : -1;
	}

	@Override
	public void byteArrayStatus(Object userDefined, ByteArray byteArray)
	{
		// A status for any retrieval other than the current one is ignored. This includes one that
		// was replaced by a later open.
		if (url != null && url.equals(userDefined)) {
			// This is the resource ByteArray. Parse it into an XMLData object if it was loaded.

			XMLData xd = (byteArray == null) ? null : read(byteArray.data());

			Object[] parameters = new Object[2];
			parameters[0] = url;

			if(xd != null) {
				xd.setId(this.url);
				parameters[1] = new InterfaceReference(xd, InterfaceId);
				getServices().fireEvent(InterfaceId, EVENT_SUCCESS, parameters);
			}
			else {
				parameters[1] = Integer.valueOf(0);
				getServices().fireEvent(InterfaceId, EVENT_FAIL, parameters);
			}
			// Cleanup
			url = null;
			getServices().releaseByteArray(byteArray);
		}
	}

	/**
	 * Runs the scanner over the bytes and builds an XMLData object. Returns null if any step
	 * reaches the error state or throws.
	 */
	public XMLData read(byte[] b) {
		// Initialize the state machine
		open(b);

		XMLData xml = null;
		try {
			// Create a new XML Data object as result.
			xml = (XMLData) getServices().createInstance("XMLData");

			// Loop through the XML document and fill up the XMLData object with its content
			while(getState() != UIE_XMLSCANNER_STATE_ERROR && getState() != UIE_XMLSCANNER_STATE_END_DOCUMENT) {
				// Start document, processing instruction and DOCTYPE states add nothing to the
				// result; they just advance.
				switch(getState()) {
				case UIE_XMLSCANNER_STATE_START_ELEMENT:
					xml.pushElement(getName());
					break;
				case UIE_XMLSCANNER_STATE_END_ELEMENT:
					xml.popElement();
					break;
				case UIE_XMLSCANNER_STATE_ATTRIBUTE:
					xml.pushAttribute(this.getName(), this.getValue());
					break;
				case UIE_XMLSCANNER_STATE_CHARACTERS:
					xml.pushValue(this.getCharacters());
					break;
				default:
					break;
				}
				next();
			}

			// Tell the XML Data object that parsing is done
			xml.done();
		} catch (Exception e) {
			xml = null;
		}

		// Return null if the parsing process ended with error.
		if(getState() == UIE_XMLSCANNER_STATE_ERROR) {
			xml = null;
		}

		// Free unused memory
		this.close();

		// Manually release the XML Data object.
		this.getServices().releaseInstance(xml);

		return xml;
	}

	// Called from read()
	public void open(byte[] b)
	{
		mBytes = b;

		// An empty or missing array leaves the state at ERROR, so read() skips its loop.
		if (b == null || b.length <= 0) {
			setExternalState(UIE_XMLSCANNER_STATE_ERROR);

			return;
		}

		// Make the character iterator.
		mCharacterIterator = makeCharacterIterator(b, b.length);
		if (mCharacterIterator != null) {
			mNextByteIndex = 0;
			setExternalState(UIE_XMLSCANNER_STATE_START_DOCUMENT);
		}
		else {
			setExternalState(UIE_XMLSCANNER_STATE_ERROR);
		}
		return;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public String getCharacters() {
		return mCharacters;
	}

	public int getState() {
		return mExternalState;
	}

	// Called from read()
	private void close()
	{
		setExternalState(UIE_XMLSCANNER_STATE_END_DOCUMENT);

		if (mBytes != null) {
			mBytes = null;
		}

		mCharacterIterator = null;
		mNextByteIndex = 0;
		mName = null;
		mCurElementTagName = null;
		mValue = null;
		mCharacters = null;

		return;
	}

	// Appends a code point above 0xFFFF as a UTF-16 surrogate pair.
	void encodeUTF32InUTF16(int utf32Char, StringBuffer appendToStringBuffer_out) {
		// plane number minus one, placed in bits 6..9 of the lead surrogate
		int wwww000000 = (((utf32Char & 0x1F0000) >>> 16 ) - 1) << 6;

		// top 6 bits of the low 16 bits
		int top6xxxxxx = (utf32Char & 0x0FC00) >>> 10;

		int utf16SurrogatePairPart1 = 0xD800 | wwww000000 | top6xxxxxx;

		// low 10 bits go into the trail surrogate
		int last10xxxxxxxxxx = utf32Char & 0x0003FF;
		int utf16SurrogatePairPart2 = 0xDC00 | last10xxxxxxxxxx;

		appendToStringBuffer_out.append((char) utf16SurrogatePairPart1);
		appendToStringBuffer_out.append((char) utf16SurrogatePairPart2);
	}

	/**
	 * Creates a character iterator suited to the encoding detected in the bytes.
	 *
	 * @param b the bytes to iterate through
	 * @param len the number of bytes
	 * @return the iterator, or null if there are no bytes
	 */
	private CharacterIterator makeCharacterIterator(byte[] b, int len) {
		CharacterIterator result = null;

		if (b != null && len > 0) {
			final byte[] data = b;

			final int arrayLength = len;
			// Java bytes are signed, so -1 and -2 are 0xFF and 0xFE. A UTF-16 byte order mark is
			// accepted only when the length is even and more than the mark itself.
			if (arrayLength > 2 && arrayLength % 2 == 0 && -1 == data[0] && -2 == data[1]) {
				result = new UTF16LEBOMIterator(data);
			} else if (arrayLength > 2 && arrayLength % 2 == 0 && -2 == data[0] && -1 == data[1]) {
				result = new UTF16BEBOMIterator(data);
			} else if (isValidUTF8(data)) {
				int sigByteCt = 0;
				// data[1] and data[2] are safe to read here. A leading 0xEF starts a three-byte
				// sequence, so isValidUTF8 passes only if at least three bytes exist.
				if (-17 == data[0] && -69 == data[1] && -65 == data[2] /* UTF-8 byte order mark */) {
					sigByteCt = 3;
				}

				result = new UTF8Iterator(data, sigByteCt);
			} else { // hope for the best with Latin-1
				result = new ISOLatin1Iterator(data);
			}
		}

		return result;
	}

	void next()
	{
		if (mCharacterIterator == null) {
			setExternalState(UIE_XMLSCANNER_STATE_ERROR);
			return;
		}

		// While the scanner sits on a start tag or one of its attributes, the next step continues
		// inside that tag rather than looking for a new node.
		if (UIE_XMLSCANNER_STATE_ATTRIBUTE == mExternalState || UIE_XMLSCANNER_STATE_START_ELEMENT == mExternalState) {
			nextAttribute();
		} else {
			nextNode();
		}

		return;
	}

	void nextAttribute()
	{
		int nextUTF32Char;
		int byteAfterNextChar;
		int char0;
		int byte0;

		boolean succeeding = true;

		succeeding = consumeOptionalWhitespace(mNextByteIndex);
		byte0 = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) {
			succeeding = mCharacterIterator.next(byte0);
		}

		if (succeeding) {
			nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
			byteAfterNextChar = mCharacterIterator.mNextStartByteIndex;

			// The end of the start tag produces no state of its own. Scanning moves straight on to
			// the next node, so read() never sees a separate "start tag finished" event.
			if (62 == nextUTF32Char) { // end of the start tag
				mNextByteIndex = byteAfterNextChar;
				nextNode();

			} else if (47 == nextUTF32Char) { // maybe end of empty element
				if (mCharacterIterator.next(byteAfterNextChar)) {
					char0 = mCharacterIterator.mLastUTF32CharRead;

					if (char0 != -1) {
						int char0ByteIndex = mCharacterIterator.mNextStartByteIndex;
						if (char0ByteIndex != 0 && 62 == char0) { // end of empty element
							// The tag name must be saved first, because
							// setExternalState(END_ELEMENT) clears both mName and
							// mCurElementTagName.
							String elName = mCurElementTagName;
							setExternalState(UIE_XMLSCANNER_STATE_END_ELEMENT);
							mName = elName;
							mNextByteIndex = char0ByteIndex;
						} else { // illegal slash
							succeeding = false;
						}
					} else {
						succeeding = false;
					}
				} else {
					succeeding = false;
				}

			} else { // beginning of an attribute
				// consumeAttribute() rescans from mNextByteIndex, so the character just read here
				// is read again as the first letter of the name.
				consumeAttribute();
			}
		}

		if (!succeeding) {
			setExternalState(UIE_XMLSCANNER_STATE_ERROR);
		}

		return;
	}

	void nextNode()
	{
		int nextNodeStartByte = mNextByteIndex;
		int char0;
		int char1;
		int char2;
		int byte0;
		int byte1;
		boolean succeeding = true;

		succeeding = consumeOptionalWhitespace(nextNodeStartByte); // skip over possible whitespace and comments
		byte0 = mCharacterIterator.mNextStartByteIndex;

		// test for end of document
		if (mCharacterIterator.complete(byte0)) {
			setExternalState(UIE_XMLSCANNER_STATE_END_DOCUMENT);
			return;
		}

		if (succeeding) {
			succeeding = mCharacterIterator.next(byte0);
		}

		byte0 = mCharacterIterator.mNextStartByteIndex;
		char0 = mCharacterIterator.mLastUTF32CharRead;

		if (succeeding) {
			boolean markupHandled = false;

			// mCharacterIterator.next(byte0) reads the character after '<'. byte0 was already
			// advanced past '<' above.
			if (60 == char0 && mCharacterIterator.next(byte0)) { // there is an opening angle bracket
				char1 = mCharacterIterator.mLastUTF32CharRead;
				if (char1 != -1) {
					byte1 = mCharacterIterator.mNextStartByteIndex;
					if (byte1 > 0) {
						// "<!--" and "<![" are read as text, which handles comments and CDATA sections
						boolean readAsText = false;
						if (33 == char1) {
							if (mCharacterIterator.next(byte1)) {
								char2 = mCharacterIterator.mLastUTF32CharRead;
								// A '!' followed by '-' or '[', or by nothing readable, is left to
								// consumeLiteralText. That path skips comments and unpacks CDATA
								// sections as character data.
								if (char2 == -1 || 45 == char2 || 91 == char2) {
									readAsText = true;
								}
							} else {
								readAsText = true;
							}
						}

						if (!readAsText) {
							markupHandled = true;
							if (63 == char1) { // processing instruction
								mNextByteIndex = byte1;
								consumeProcessingInstruction();
							} else if (33 == char1) { // DOCTYPE
								mNextByteIndex = byte1;
								consumeDoctypeNode();
							} else if (47 == char1) { // begin ending element
								mNextByteIndex = byte1;
								consumeEndElementTag();
							} else {
								// Unlike the other branches, this one starts at byte0, right after
								// '<', so the tag name includes its first character.
								mNextByteIndex = byte0;
								consumeStartElementTag();
							}
						}
					}
				}
			}

			if (!markupHandled) {
				StringBuffer characters = new StringBuffer();

				// Text is read from nextNodeStartByte rather than after the skipped whitespace, so
				// leading whitespace stays part of the characters. It stops before the next '<'.
				succeeding = consumeLiteralText(60, nextNodeStartByte, mCharacterIterator.mByteArray.length, characters);

				if (succeeding) {
					setExternalState(UIE_XMLSCANNER_STATE_CHARACTERS);
					mNextByteIndex = mCharacterIterator.mNextStartByteIndex;
					mCharacters = characters.toString();
				}
			}
		}

		if (!succeeding) {
			setExternalState(UIE_XMLSCANNER_STATE_ERROR);
		}

		return;
	}

	// Returns the value of the digit in the given radix (10 or 16), or -1 if it is not a digit.
	int digitValue(int digit, int radix) {
		int result = -1;

		// Only radix 10 and 16 are meaningful. Any radix of at least 10 accepts decimal digits,
		// but letters are accepted only for 16.
		if (radix >= 10 && -1 != "0123456789".indexOf(digit)) {
			result = digit - '0';
		}

		if (result == -1 && radix == 16) {
			if (-1 != "ABCDEF".indexOf(digit)) {
				result = digit - 'A' + 10;
			} else if (-1 != "abcdef".indexOf(digit)) {
				result = digit - 'a' + 10;
			}
		}

		return result;
	}

	// Decodes a character or entity reference when the character last read by mCharacterIterator is '&'.
	// Returns the decoded character with the iterator positioned after the reference; for an unknown reference
	// returns '&' with the iterator reset to startByteIndex. Returns -1 if there is no reference.
	int decodeDefinedReference(int startByteIndex) {
		int result = -1;
		int UTF32Char = mCharacterIterator.mLastUTF32CharRead;
		int currentByte = mCharacterIterator.mNextStartByteIndex;

		// Only the first three characters after '&' are read up front. Longer names such as "quot"
		// and "apos" read their remaining characters inside their own case.
		if (38 == UTF32Char) { // '&'
			int UTF32Char1 = 0;
			int UTF32Char2 = 0;

			boolean succeeding = mCharacterIterator.next(currentByte);

			if (succeeding) {
				UTF32Char = mCharacterIterator.mLastUTF32CharRead;
				currentByte = mCharacterIterator.mNextStartByteIndex;
				succeeding = mCharacterIterator.next(currentByte);
			}

			if (succeeding) {
				UTF32Char1 = mCharacterIterator.mLastUTF32CharRead;
				currentByte = mCharacterIterator.mNextStartByteIndex;
				succeeding = mCharacterIterator.next(currentByte);
			}

			if (succeeding) {
				UTF32Char2 = mCharacterIterator.mLastUTF32CharRead;
				currentByte = mCharacterIterator.mNextStartByteIndex;
			}

			if (succeeding) {
				int radix = 10;
				switch (UTF32Char) {
					case 35: { // '#', numeric reference
						// For "&#x" the first hex digit is the character after 'x', so the window
						// shifts by one.
						if (120 == UTF32Char1) { // 'x', hexadecimal
							radix = 16;
							UTF32Char1 = UTF32Char2;
							succeeding = mCharacterIterator.next(currentByte);
							UTF32Char2 = mCharacterIterator.mLastUTF32CharRead;
							currentByte = mCharacterIterator.mNextStartByteIndex;
						}
						char c = (char) UTF32Char1;
						int cvalue = digitValue(c, radix);
						// Example: "&#65;" gives 65 and "&#x41;" gives 0x41. A reference without
						// digits, or without a closing ';', falls through to the literal '&'.
						if (succeeding && -1 != cvalue) {
							boolean done = false;
							while (!done) {
								if (59 == UTF32Char2) { // ';'
									result = cvalue;
									done = true;
									continue;
								}
								if (-1 == digitValue(UTF32Char2, radix)) {
									done = true;
									continue;
								}
								int newCValue = cvalue * radix + digitValue(UTF32Char2, radix);
								// With a large enough number, multiplication can wrap around to a
								// smaller value. Digits stop being accepted then, and no ';' is
								// reached, so the reference is treated as unknown.
								if (newCValue < cvalue) { // overflow
									done = true;
									continue;
								}
								cvalue = newCValue;
								if (!mCharacterIterator.next(currentByte)) {
									done = true;
								} else {
									done = false;
								}
								UTF32Char2 = mCharacterIterator.mLastUTF32CharRead;
								currentByte = mCharacterIterator.mNextStartByteIndex;
							}
						}
					} break;

					case 103: // g
					case 108: // l
						if (116 == UTF32Char1 && 59 == UTF32Char2) { // "t;"
							if (103 == UTF32Char) {
								result = 62;
							} else {
								result = 60;
							}
						}
						break;

					case 113: { // q
						if (117 == UTF32Char1 && 111 == UTF32Char2) { // "uo"
							succeeding = mCharacterIterator.next(currentByte);

							if (succeeding) {
								UTF32Char = mCharacterIterator.mLastUTF32CharRead;
								currentByte = mCharacterIterator.mNextStartByteIndex;
								succeeding = mCharacterIterator.next(currentByte);
							}

							if (succeeding) {
								UTF32Char1 = mCharacterIterator.mLastUTF32CharRead;
								if (116 == UTF32Char && 59 == UTF32Char1) { // "t;"
									result = 34;
								}
							}
						}
					} break;

					case 97: { // a
						if ((109 == UTF32Char1) && (112 == UTF32Char2)) { // "amp"
							if (mCharacterIterator.next(currentByte) && 59 == mCharacterIterator.mLastUTF32CharRead) {
								result = 38;
							}
						} else if ((112 == UTF32Char1) && (111 == UTF32Char2)) { // "apo"
							succeeding = mCharacterIterator.next(currentByte);

							if (succeeding) {
								UTF32Char = mCharacterIterator.mLastUTF32CharRead;
								currentByte = mCharacterIterator.mNextStartByteIndex;
								succeeding = mCharacterIterator.next(currentByte);
							}
							if (succeeding) {
								UTF32Char1 = mCharacterIterator.mLastUTF32CharRead;
								if ((115 == UTF32Char) && (59 == UTF32Char1)) { // "s;"
									result = 39;
								}
							}
						}
					} break;

					default:
						break;
				}

				// Any '&' that does not start one of the recognised references is kept as an
				// ordinary character instead of failing the parse.
				if(-1 == result) { // unknown reference: keep the ampersand as literal text
					result = 38;
					mCharacterIterator.mNextStartByteIndex = startByteIndex; // Put back the candidate delimiter.
				}
			}
		}

		// Nothing after the '&' could be read, so the iterator is read again from startByteIndex
		// to leave its position matching a plain read.
		if (-1 == result) {
			mCharacterIterator.next(startByteIndex);
		}
		return result;
	}

	private boolean isValidUTF8(byte[] data) {
		boolean result = false;

		if (data != null && data.length > 0) {
			CharacterIterator iterator = new UTF8Iterator(data, 0);
			boolean succeeding;
			int nextByteIndex = 0;

			// Stops at the first byte that does not start a valid UTF-8 character. The data counts
			// as UTF-8 only if the whole array was consumed.
			while (!iterator.complete(nextByteIndex) && iterator.next(nextByteIndex)) {
				nextByteIndex = iterator.mNextStartByteIndex;
			}

			succeeding = iterator.complete(nextByteIndex);

			if (succeeding) {
				result = true; // every character decoded as UTF-8
			}
		}

		return result;
	}

	boolean consumeOptionalWhitespace(int startByteIndex)
	{
		// Skips characters up to and including space, and comments.

		boolean succeeding = true;
		boolean consuming = true;
		int nextUTF32Char;
		int currentByte = startByteIndex;
		int nextByte;
		int bangByte;
		int dash1Byte;
		int dash2Byte;
		int afterDash2Byte;

		while (!mCharacterIterator.complete(currentByte) && consuming && succeeding) {
			succeeding = mCharacterIterator.next(currentByte);

			if (succeeding) {
				nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
				nextByte = mCharacterIterator.mNextStartByteIndex;
				// Every control character up to and including space counts as whitespace here, not
				// only the four XML whitespace characters.
				if (nextUTF32Char <= 0x20) {
					currentByte = nextByte;
				} else if (60 == nextUTF32Char) { // potential beginning of a comment
					boolean isComment = false;
					bangByte = nextByte;
					if (mCharacterIterator.next(bangByte)) {
						nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
						// A '<' that does not begin "<!--" ends the whitespace run without being
						// consumed.
						if (nextUTF32Char != -1 && (dash1Byte = mCharacterIterator.mNextStartByteIndex) > 0 && 33 == nextUTF32Char && mCharacterIterator.next(dash1Byte)) {
							nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
							if (nextUTF32Char != -1 && (dash2Byte = mCharacterIterator.mNextStartByteIndex) > 0 && 45 == nextUTF32Char && mCharacterIterator.next(dash2Byte)) {
								nextUTF32Char = mCharacterIterator.mLastUTF32CharRead;
								if ((nextUTF32Char != -1) && (afterDash2Byte = mCharacterIterator.mNextStartByteIndex) > 0 && 45 == nextUTF32Char) {
									// "<!--" starts a comment
									isComment = true;
									currentByte = afterDash2Byte;
									succeeding = consumeComment(currentByte);
									currentByte = mCharacterIterator.mNextStartByteIndex;
								}
							}
						}
					}
					if (!isComment) {
						consuming = false;
					}
				} else {
					consuming = false;
				}
			}
		}
		// The position is left at the first character that is not whitespace and not part of a
		// comment. That character is not consumed.
		mCharacterIterator.mNextStartByteIndex = currentByte;
		return succeeding;
	}

	void consumeProcessingInstruction()
	{
		int char0;
		int byte0;
		int byteAfterPICharacters = 0;
		int byteAfterPI = 0;

		StringBuffer characters = new StringBuffer();

		boolean succeeding = true;

		if (succeeding) {
			// The instruction text runs from after "<?" to the first '?'. That '?' must be
			// followed directly by '>'.
			succeeding = consumeLiteralText(63, mNextByteIndex, mCharacterIterator.mByteArray.length, characters);
		}

		byteAfterPICharacters = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) { // get the closing ?>
			if (!(mCharacterIterator.next(byteAfterPICharacters)
					&& (char0 = mCharacterIterator.mLastUTF32CharRead) != -1
					&& (byte0 = mCharacterIterator.mNextStartByteIndex) > 0 && 63 == char0
					&& mCharacterIterator.next(byte0)
					&& (char0 = mCharacterIterator.mLastUTF32CharRead) != -1
					&& (byteAfterPI = mCharacterIterator.mNextStartByteIndex) > 0 && 62 == char0)) {
				succeeding = false; // Syntax error: does not end with ?>
			}
		}
		if (succeeding) {
			setExternalState(UIE_XMLSCANNER_STATE_PROCESSING_INSTRUCTION);
			mCharacters = characters.toString();
		}

		if (succeeding) { // set position after the ?>
			mNextByteIndex = byteAfterPI;
		} else {
			setExternalState(UIE_XMLSCANNER_STATE_ERROR);
		}
		return;
	}

	void consumeDoctypeNode()
	{
		int char0;
		int char1;
		int byteOfFirstCloseAngleBracket;
		int byteOfOpenSquareBracket;
		int byteOfCloseSquareBracket;
		int byteOfLastCloseAngleBracket;
		int byteOfFinalCloseAngleBracket = 0;
		int byteAfterDoctypeNode = 0;

		boolean succeeding = true;

		if (succeeding) {
			succeeding = consumeLiteralText(62, mNextByteIndex, mCharacterIterator.mByteArray.length, null);
		}

		byteOfFirstCloseAngleBracket = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) {
			// A '[' is looked for only before the first '>'. If it appears there, the internal
			// subset runs to the matching ']' and the node ends at the '>' after it.
			succeeding = consumeLiteralText(91, mNextByteIndex, byteOfFirstCloseAngleBracket, null);
		}

		byteOfOpenSquareBracket = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) {
			if (byteOfOpenSquareBracket < byteOfFirstCloseAngleBracket) { // internal subset in square brackets
				succeeding = consumeLiteralText(93, byteOfOpenSquareBracket, mCharacterIterator.mByteArray.length, null);
				byteOfCloseSquareBracket = mCharacterIterator.mNextStartByteIndex;

				if (succeeding) {
					if (mCharacterIterator.next(byteOfCloseSquareBracket)) {
						char0 = mCharacterIterator.mLastUTF32CharRead;
						if (char0 != -1 && 93 == char0) {
							succeeding = true;
						} else {
							succeeding = false;
						}
					} else {
						succeeding = false;
					}
				}

				if (succeeding) {
					succeeding = consumeLiteralText(62, byteOfCloseSquareBracket, mCharacterIterator.mByteArray.length, null);
				}

				byteOfLastCloseAngleBracket = mCharacterIterator.mNextStartByteIndex;

				if (succeeding) {
					byteOfFinalCloseAngleBracket = byteOfLastCloseAngleBracket;
				}
			} else { // no internal subset
				byteOfFinalCloseAngleBracket = byteOfFirstCloseAngleBracket;
			}
		}

		if (succeeding) {
			if (mCharacterIterator.next(byteOfFinalCloseAngleBracket)) {
				char1 = mCharacterIterator.mLastUTF32CharRead;
				if (char1 != -1) {
					byteAfterDoctypeNode = mCharacterIterator.mNextStartByteIndex;
					if (!(byteAfterDoctypeNode > 0 && 62 == char1)) {
						succeeding = false;
					}
				} else {
					succeeding = false;
				}
			} else {
				succeeding = false;
			}
		}

		StringBuffer characters = new StringBuffer();

		if (succeeding) {
			// The DOCTYPE text handed out runs from after "<!" up to, but not including, the final
			// '>'.
			succeeding = consumeLiteralText(-1, mNextByteIndex, byteOfFinalCloseAngleBracket, characters);
		}

		if (succeeding) {
			setExternalState(UIE_XMLSCANNER_STATE_DOCTYPE);
			mCharacters = characters.toString();
		}

		if (succeeding) {
			mNextByteIndex = byteAfterDoctypeNode;
		} else {
			setExternalState(UIE_XMLSCANNER_STATE_ERROR);
		}

		return;
	}

	void consumeStartElementTag()
	{
		boolean succeeding = true;
		int byteAfterTagName = 0;
		int byteAfterLeadingWhitespace = 0;

		StringBuffer tagName = new StringBuffer();

		succeeding = consumeOptionalWhitespace(mNextByteIndex);
		byteAfterLeadingWhitespace = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) {
			succeeding = consumeIdentifier(byteAfterLeadingWhitespace, tagName);
		}

		byteAfterTagName = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) {
			setExternalState(UIE_XMLSCANNER_STATE_START_ELEMENT);
			mName = tagName.toString();
			mCurElementTagName = mName; // kept for an empty element's end
		}

		if (succeeding) {
			mNextByteIndex = byteAfterTagName;
		} else {
			setExternalState(UIE_XMLSCANNER_STATE_ERROR);
		}

		return;
	}

	void consumeAttribute()
	{
		boolean succeeding = true;
		int char0;

		int valueOpeningCharacter = 0;
		int byteAfterLeadingWhitespace = 0;
		int byteAfterAttributeName = 0;
		int byteOfShouldBeEquals;
		int byteAfterEquals = 0;
		int byteOfShouldBeOpenQuoteOrApos;
		int byteAfterLiteralText = 0;
		int byteAfterAttribute = 0;
		int byteAfterOpenQuoteOrApos = 0;
		StringBuffer attributeName = new StringBuffer(); // parse name

		succeeding = consumeOptionalWhitespace(mNextByteIndex);
		byteAfterLeadingWhitespace = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) {
			succeeding = consumeIdentifier(byteAfterLeadingWhitespace, attributeName);
		}

		byteAfterAttributeName = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) {
			setExternalState(UIE_XMLSCANNER_STATE_ATTRIBUTE);
			mName = attributeName.toString();
		}

		if (succeeding) {
			succeeding = consumeOptionalWhitespace(byteAfterAttributeName);
		}

		byteOfShouldBeEquals = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) {
			if (mCharacterIterator.next(byteOfShouldBeEquals)) {
				char0 = mCharacterIterator.mLastUTF32CharRead;
				if (char0 != -1) {
					byteAfterEquals = mCharacterIterator.mNextStartByteIndex;
					if (byteAfterEquals <= 0 || 61 != char0) {
						succeeding = false;
					}
				} else {
					succeeding = false;
				}
			} else {
				succeeding = false;
			}
		}

		if (succeeding) {
			succeeding = consumeOptionalWhitespace(byteAfterEquals);
		}

		byteOfShouldBeOpenQuoteOrApos = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) {
			if (mCharacterIterator.next(byteOfShouldBeOpenQuoteOrApos)) { // expect ' or "
				char0 = mCharacterIterator.mLastUTF32CharRead;
				// The value must be quoted, and it must end with the same kind of quote that
				// opened it.
				if (char0 != -1 && (byteAfterOpenQuoteOrApos = mCharacterIterator.mNextStartByteIndex) > 0 && (39 == char0 || 34 == char0)) {
					succeeding = true; // byteAfterOpenQuoteOrApos is where the value starts.
					valueOpeningCharacter = char0;
				} else {
					succeeding = false;
				}
			} else {
				succeeding = false;
			}
		}

		if (succeeding) {
			StringBuffer attributeValue = new StringBuffer();

			if (succeeding) {
				succeeding = consumeLiteralText(valueOpeningCharacter, byteAfterOpenQuoteOrApos, mCharacterIterator.mByteArray.length, attributeValue);
			}

			if (succeeding) {
				byteAfterLiteralText = mCharacterIterator.mNextStartByteIndex;
				mValue = attributeValue.toString();
			}
		}

		if (succeeding) {
			if (mCharacterIterator.next(byteAfterLiteralText)) {
				char0 = mCharacterIterator.mLastUTF32CharRead;
				if (char0 != -1 && (byteAfterAttribute = mCharacterIterator.mNextStartByteIndex) > 0 && valueOpeningCharacter == char0) {
					succeeding = true;
				} else {
					succeeding = false;
				}
			} else {
				succeeding = false;
			}
		}

		if (succeeding) {
			mNextByteIndex = byteAfterAttribute;
		} else {
			setExternalState(UIE_XMLSCANNER_STATE_ERROR);
		}

		return;
	}

	void consumeEndElementTag()
	{
		boolean succeeding = true;
		int char0;

		int byteAfterClosingAngleBracket = 0;
		int byteAfterTrailingWhitespace = 0;
		int byteAfterLeadingWhitespace = 0;
		int byteAfterTagName = 0;

		StringBuffer tagName = new StringBuffer();

		succeeding = consumeOptionalWhitespace(mNextByteIndex);
		byteAfterLeadingWhitespace = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) {
			succeeding = consumeIdentifier(byteAfterLeadingWhitespace, tagName);
		}

		byteAfterTagName = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) {
			setExternalState(UIE_XMLSCANNER_STATE_END_ELEMENT);
			mName = tagName.toString();
		}

		if (succeeding) {
			succeeding = consumeOptionalWhitespace(byteAfterTagName);
		}

		byteAfterTrailingWhitespace = mCharacterIterator.mNextStartByteIndex;

		if (succeeding) {
			if (mCharacterIterator.next(byteAfterTrailingWhitespace)) {
				char0 = mCharacterIterator.mLastUTF32CharRead;
				if ((char0 != -1) && ((byteAfterClosingAngleBracket = mCharacterIterator.mNextStartByteIndex) > 0) && (62 == char0)) {
					succeeding = true;
				} else {
					succeeding = false;
				}
			} else {
				succeeding = false;
			}
		}

		if (succeeding) {
			mNextByteIndex = byteAfterClosingAngleBracket;
		} else {
			setExternalState(UIE_XMLSCANNER_STATE_ERROR);
		}

		return;
	}

	// Reads text until upToCharacter or afterLastByteIndex is reached, converting line ends and references and
	// handling comments and CDATA sections. The position of the stop character is left in mNextStartByteIndex.
	boolean consumeLiteralText(int upToCharacter, int startByteIndex, int afterLastByteIndex, StringBuffer convertedCharacters_optional_out)
	{
		int char0;
		int char1;
		int char2;

		int byte0;
		int byte1;
		int byte2;

		int currentByte = startByteIndex;

		boolean succeeding = true; // succeeding scope
		boolean consuming = true; // consumed intended scope

		while (consuming && succeeding && (currentByte < afterLastByteIndex)) {
			succeeding = mCharacterIterator.next(currentByte);
			char0 = mCharacterIterator.mLastUTF32CharRead;
			byte0 = mCharacterIterator.mNextStartByteIndex;
			if (succeeding) {
				boolean done = false;

				// A CR, or a CR LF pair, becomes a single '\n'. Example: "a\r\nb" yields "a\nb".
				if (succeeding && !done && 13 == char0) { // CR or CR LF becomes '\n'
					currentByte = byte0;
					if (mCharacterIterator.next(byte0) && 10 == mCharacterIterator.mLastUTF32CharRead) {
						currentByte = mCharacterIterator.mNextStartByteIndex;
					}
					done = true;
					if (convertedCharacters_optional_out != null) {
						convertedCharacters_optional_out.append('\n');
					}
				}

				if (succeeding && !done) {
					// byte0 is the position after the current character. An unknown reference such
					// as "&foo;" hands back '&' with the position reset to byte0, so only the '&'
					// is taken and scanning resumes after it.
					char1 = decodeDefinedReference(byte0);
					if (-1 != char1) {
						if (convertedCharacters_optional_out != null) {
							convertedCharacters_optional_out.append((char) char1);
						}
						currentByte = mCharacterIterator.mNextStartByteIndex;
						done = true;
					}
				}
				if (succeeding && !done) { // comment "<!--"
					byte1 = byte0;
					if (60 == char0 && mCharacterIterator.next(byte1)) {
						char1 = mCharacterIterator.mLastUTF32CharRead;
						if (char1 != -1 && (byte1 = mCharacterIterator.mNextStartByteIndex) > 0 && 33 == char1 && mCharacterIterator.next(byte1)) {
							char1 = mCharacterIterator.mLastUTF32CharRead;
							if (char1 != -1 && (byte1 = mCharacterIterator.mNextStartByteIndex) > 0 && 45 == char1 && mCharacterIterator.next(byte1)) {
								char1 = mCharacterIterator.mLastUTF32CharRead;
								if (char1 != -1 && (byte1 = mCharacterIterator.mNextStartByteIndex) > 0 && 45 == char1) {
									currentByte = byte1;
									succeeding = consumeComment(currentByte);
									if (succeeding) {
										currentByte = mCharacterIterator.mNextStartByteIndex;
										done = true;
									}
								}
							}
						}
					}
				}
				if (succeeding && !done) { // CDATA section "<![CDATA["
					byte2 = byte0;
					if (60 == char0 && mCharacterIterator.next(byte2)) {
						char2 = mCharacterIterator.mLastUTF32CharRead;
						if (char2 != -1 && (byte2 = mCharacterIterator.mNextStartByteIndex) > 0 && 33 == char2 && mCharacterIterator.next(byte2)) {
							char2 = mCharacterIterator.mLastUTF32CharRead;
							if (char2 != -1 && (byte2 = mCharacterIterator.mNextStartByteIndex) > 0 && 91 == char2 && mCharacterIterator.next(byte2)) {
								char2 = mCharacterIterator.mLastUTF32CharRead;
								if (char2 != -1 && (byte2 = mCharacterIterator.mNextStartByteIndex) > 0 && 67 == char2 && mCharacterIterator.next(byte2)) {
									char2 = mCharacterIterator.mLastUTF32CharRead;
									if (char2 != -1 && (byte2 = mCharacterIterator.mNextStartByteIndex) > 0 && 68 == char2 && mCharacterIterator.next(byte2)) {
										char2 = mCharacterIterator.mLastUTF32CharRead;
										if (char2 != -1 && (byte2 = mCharacterIterator.mNextStartByteIndex) > 0 && 65 == char2 && mCharacterIterator.next(byte2)) {
											char2 = mCharacterIterator.mLastUTF32CharRead;
											if (char2 != -1 && (byte2 = mCharacterIterator.mNextStartByteIndex) > 0 && 84 == char2 && mCharacterIterator.next(byte2)) {
												char2 = mCharacterIterator.mLastUTF32CharRead;
												if (char2 != -1 && (byte2 = mCharacterIterator.mNextStartByteIndex) > 0 && 65 == char2 && mCharacterIterator.next(byte2)) {
													char2 = mCharacterIterator.mLastUTF32CharRead;
													if (char2 != -1 && (byte2 = mCharacterIterator.mNextStartByteIndex) > 0 && 91 == char2) {
														currentByte = byte2;
														succeeding = consumeCDATA(currentByte, convertedCharacters_optional_out);
														if (succeeding) {
															currentByte = mCharacterIterator.mNextStartByteIndex;
															done = true;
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
				if (succeeding && !done) {
					if (upToCharacter == char0) {
						consuming = false;
						done = true;
					}
				}
				if (succeeding && !done) {
					currentByte = byte0;
					// Characters above 0xFFFF do not fit in one Java char and are written as a
					// surrogate pair.
					if (0 == (char0 & ~0xFFFF)) {
						if (convertedCharacters_optional_out != null) {
							convertedCharacters_optional_out.append((char) (char0 & 0xFFFF));
						}
					} else { // needs a surrogate pair
						if (convertedCharacters_optional_out != null) {
							encodeUTF32InUTF16(char0, convertedCharacters_optional_out);
						}
					}
					if (succeeding) {
						currentByte = byte0;
					}
				}
			}
			// The loop also ends at the end of the data, which keeps an unterminated value or tag
			// from reading past the array.
			if (mCharacterIterator.complete(currentByte)) {
				consuming = false;
			}
		}

		mCharacterIterator.mNextStartByteIndex = currentByte;
		return succeeding;
	}

	// Reads a name up to whitespace, '=', '>' or '/'.
	boolean consumeIdentifier(int startByteIndex, StringBuffer convertedCharacters_optional_out)
	{
		int utf32Char;
		int byte0;

		int currentByte = startByteIndex;

		boolean succeeding = true; // succeeding scope
		boolean consuming = true; // consumed intended scope

		while (consuming && succeeding) {
			succeeding = mCharacterIterator.next(currentByte);
			if (succeeding) {
				utf32Char = mCharacterIterator.mLastUTF32CharRead;
				byte0 = mCharacterIterator.mNextStartByteIndex;
				// A name ends at whitespace, '=', '>' or '/'. It may be empty, for example when
				// '=' follows directly, and that is not reported as an error.
				if (32 < utf32Char && 61 != utf32Char && 62 != utf32Char && 47 != utf32Char) {
					if (0 == (utf32Char & ~0xFFFF)) {
						if (convertedCharacters_optional_out != null) {
							convertedCharacters_optional_out.append((char) (utf32Char & 0xFFFF));
						}
					} else { // needs a surrogate pair
						if (convertedCharacters_optional_out != null) {
							encodeUTF32InUTF16(utf32Char, convertedCharacters_optional_out);
						}
					}
					if (succeeding) {
						currentByte = byte0;
					}
				} else {
					consuming = false;
				}
			}
			if (mCharacterIterator.complete(currentByte)) {
				consuming = false;
			}
		}

		mCharacterIterator.mNextStartByteIndex = currentByte;
		return succeeding;
	}

	/**
	 * Skips past the closing "-->" of a comment; the position after it is left in mNextStartByteIndex.
	 */
	boolean consumeComment(int startByteIndex)
	{
		int char0;
		int char2;
		int byte0;
		int byte2;

		int currentByte = startByteIndex;

		boolean succeeding = true; // succeeding scope
		boolean consuming = true; // consumed intended scope

		// If the data ends before "-->", next() fails and the comment is reported as unsuccessful.
		while (consuming && succeeding) {
			succeeding = mCharacterIterator.next(currentByte);
			if (succeeding) {
				char0 = mCharacterIterator.mLastUTF32CharRead;
				byte0 = mCharacterIterator.mNextStartByteIndex;
				if (45 == char0) {
					currentByte = byte0;
					byte2 = currentByte;
					// After a lone '-' the position has already moved past it, so a dash that does
					// not start "-->" is simply skipped.
					if ((mCharacterIterator.next(byte2)) && (char2 = mCharacterIterator.mLastUTF32CharRead) != -1 && (byte2 = mCharacterIterator.mNextStartByteIndex) > 0 && 45 == char2 && mCharacterIterator.next(byte2)) {
						char2 = mCharacterIterator.mLastUTF32CharRead;
						if (char2 != -1 && (byte2 = mCharacterIterator.mNextStartByteIndex) > 0 && 62 == char2) {
							// we have encountered an ending comment
							succeeding = true;
							currentByte = byte2;
							consuming = false;
						}

					}
				} else {
					currentByte = byte0;
				}
			}
		}

		mCharacterIterator.mNextStartByteIndex = currentByte;
		return succeeding;
	}

	// Reads a CDATA section up to and including "]]>", appending its characters unconverted.
	boolean consumeCDATA(int startByteIndex, StringBuffer convertedCharacters_optional_out)
	{
		int char0;
		int char1;
		int char2;
		int byte0;
		int byte1;

		int currentByte = startByteIndex;

		boolean succeeding = true; // succeeding scope
		boolean consuming = true; // consumed intended scope

		// Character data inside CDATA is copied without line-end or reference conversion.
		while (consuming && succeeding) {
			succeeding = mCharacterIterator.next(currentByte);
			if (succeeding) {
				char0 = mCharacterIterator.mLastUTF32CharRead;
				byte0 = mCharacterIterator.mNextStartByteIndex;
				byte1 = byte0;
				// Only "]]>" ends the section. A single ']' or "]]" without '>' is copied as
				// ordinary text.
				if (93 == (char0) && mCharacterIterator.next(byte1)) {
					char1 = mCharacterIterator.mLastUTF32CharRead;
					if (char1 != -1 && (byte1 = mCharacterIterator.mNextStartByteIndex) > 0 && 93 == char1 && mCharacterIterator.next(byte1)) {
						char2 = mCharacterIterator.mLastUTF32CharRead;
						if (char2 != -1 && (byte1 = mCharacterIterator.mNextStartByteIndex) > 0 && 62 == char2) {
							currentByte = byte1;
							consuming = false;
							continue;
						}
					}
				}

				if ((char0 & ~0xFFFF) == 0) {
					if (convertedCharacters_optional_out != null) {
						convertedCharacters_optional_out.append((char) (char0 & 0xFFFF));
					}
				} else { // needs a surrogate pair
					if (convertedCharacters_optional_out != null) {
						encodeUTF32InUTF16(char0, convertedCharacters_optional_out);
					}
				}
				if (succeeding) {
					currentByte = byte0;
				}
			}
		}

		mCharacterIterator.mNextStartByteIndex = currentByte;

		return succeeding;
	}

	/**
	 * Every state change clears mName, mValue and mCharacters. Callers must therefore set the
	 * state first and fill in the parsed data after it.
	 */
	void setExternalState(int newState)
	{
		// Parsed data belongs to the previous state
		mName = null;
		mValue = null;
		mCharacters = null;

		mExternalState = newState;

		// An end element closes the element whose start tag was being read. Its saved name is
		// dropped so an empty-element end cannot reuse it.
		if(newState == UIE_XMLSCANNER_STATE_END_ELEMENT) {
			mCurElementTagName = null;
		}
	}

	abstract class CharacterIterator
	{
		public byte[] mByteArray;
		public int mLastUTF32CharRead;
		public int mNextStartByteIndex;

		int mHeaderSkipCt;

		/**
		 * A character iterator iterates over characters in several encodings.
		 *
		 * @param byteArray the array to iterate through
		 * @param headerSkipCt the number of leading bytes to skip when reading from index 0
		 */
		CharacterIterator(byte[] byteArray, int headerSkipCt)
		{
			mByteArray = byteArray;
			this.mHeaderSkipCt = headerSkipCt;
		}

		/**
		 * @return true if the current offset indicates that we reached the end
		 *         of the iterated text
		 */
		boolean complete(int startByteIndex){
			// Any index at or beyond the array length counts as the end.
			return startByteIndex >= mByteArray.length;
		}

		/**
		 * Reads the character starting at startByteIndex into mLastUTF32CharRead
		 * and sets mNextStartByteIndex to the byte after it.
		 *
		 * @return false if no valid character could be read
		 */
		abstract boolean next(int startByteIndex);
	}

	class ISOLatin1Iterator extends CharacterIterator {

		/**
		 * An iterator for iso8859-1
		 *
		 * @param byteArray the array to iterate through
		 */
		ISOLatin1Iterator(byte[] byteArray)
		{
			super(byteArray, 0);
		}

		@Override
		boolean next(int startByteIndex) {
			boolean valid;
			if(startByteIndex < mByteArray.length && startByteIndex >= 0) {
				mLastUTF32CharRead = mByteArray[startByteIndex] & 0xFF;
				if(mLastUTF32CharRead == 0) // NUL is read as a space
					mLastUTF32CharRead = 32;
				mNextStartByteIndex = startByteIndex + 1;
				valid = true;
			}
			else {
				valid = false;
			}

			return valid;
		}

	}

	class UTF16BEBOMIterator extends CharacterIterator {

		/**
		 * An iterator for utf-16BE with a BOM
		 *
		 * @param byteArray the array to iterate through
		 */
		UTF16BEBOMIterator(byte[] byteArray) {
			super(byteArray, 2);
		}

		@Override
		boolean next(int startByteIndex)
		{
			// The same start-of-data rule as for UTF-8: the two mark bytes are skipped only for
			// index 0.
			if (startByteIndex == 0) startByteIndex += this.mHeaderSkipCt;

			if(startByteIndex < mByteArray.length && startByteIndex >= 0) {
				// UTF-16 decoding is not implemented
			}

			return false;
		}

	}

	class UTF16LEBOMIterator extends CharacterIterator {

		/**
		 * An iterator for utf-16LE with a BOM
		 *
		 * @param byteArray the array to iterate through
		 */
		UTF16LEBOMIterator(byte[] byteArray) {
			super(byteArray, 2);
		}

		@Override
		boolean next(int startByteIndex)
		{
			if (startByteIndex == 0) startByteIndex += this.mHeaderSkipCt;

			if(startByteIndex < mByteArray.length && startByteIndex >= 0) {
				// UTF-16 decoding is not implemented
			}

			return false;
		}

	}

	class UTF8Iterator extends CharacterIterator {

		/**
		 * An iterator for utf-8
		 *
		 * @param byteArray the array to iterate through
		 * @param nHeaderSkipCt the length of the byte order mark to skip
		 */
		UTF8Iterator(byte[] byteArray, int nHeaderSkipCt)
		{
			super(byteArray, nHeaderSkipCt);
		}

		@Override
		boolean next(int startByteIndex)
		{
			boolean valid;

			// Index 0 always means the start of the data, so the byte order mark is skipped only
			// on a read from 0. Every scan begins there, because open() sets mNextByteIndex to 0.
			if (startByteIndex == 0) startByteIndex += this.mHeaderSkipCt;

			if(startByteIndex < mByteArray.length && startByteIndex >= 0) {
				int aTemp = 0;
				int p = startByteIndex;

				valid = true;

				if (0 == (mByteArray[p] & 0x80)) {
					aTemp = mByteArray[p] & 0x7F;
					p += 1;
				} else if (0xC0 == (mByteArray[p] & 0xE0)) {
					aTemp = (mByteArray[p] & 0x1F) << 06;
					p += 1;
					// Each continuation byte must match 10xxxxxx and lie inside the array. A
					// sequence cut off by the end of the data makes the read invalid.
					if (p < mByteArray.length && 0x80 == (mByteArray[p] & 0xC0)) {
						aTemp |= (mByteArray[p] & 0x3F) << 00;
						p += 1;
					} else {
						valid = false;
					}
				} else if (0xE0 == (mByteArray[p] & 0xF0)) {
					aTemp = (mByteArray[p] & 0x0F) << 12;
					p += 1;
					if (p < mByteArray.length && 0x80 == (mByteArray[p] & 0xC0)) {
						aTemp |= (mByteArray[p] & 0x3F) << 06;
						p += 1;
						if (p < mByteArray.length && 0x80 == (mByteArray[p] & 0xC0)) {
							aTemp |= (mByteArray[p] & 0x3F) << 00;
							p += 1;
						} else {
							valid = false;
						}
					} else {
						valid = false;
					}
				}
				else if (0xF0 == (mByteArray[p] & 0xF8)) {
					// aTemp is still 0 here, so |= works like = for the lead byte of a four-byte
					// sequence.
					aTemp |= (mByteArray[p] & 0x7) << 18;
					p += 1;
					if (p < mByteArray.length && 0x80 == (mByteArray[p] & 0xC0)) {
						aTemp |= (mByteArray[p] & 0x3F) << 12;
						p += 1;
						if (p < mByteArray.length && 0x80 == (mByteArray[p] & 0xC0)) {
							aTemp |= (mByteArray[p] & 0x3F) << 06;
							p += 1;
							if (p < mByteArray.length && 0x80 == (mByteArray[p] & 0xC0)) {
								aTemp |= (mByteArray[p] & 0x3F) << 00;
								p += 1;
							} else {
								valid = false;
							}
						} else {
							valid = false;
						}
					} else {
						valid = false;
					}
				} else {
					valid = false;
				}
				// NUL is read as a space. An invalid sequence that decoded no bits also ends up as
				// 32, but valid stays false, so callers still see the failure.
				if (aTemp == 0) {
					aTemp = 32; // NUL is read as a space
				}
				mLastUTF32CharRead = aTemp ;
				mNextStartByteIndex = p;
			}
			else {
				valid = false;
			}

			return valid;
		}

	}
}
