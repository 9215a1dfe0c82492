package components.uie_Strings;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class uie_Strings extends Component {

	private static final String interfaceName = "uie_IStrings";
	private static final int interfaceId = 0;

	/**
	 * Holds fetched parameters split by type; str and num keep the order in which each type
	 * appeared in the signature, so for "s","s","i" the int is num[0].
	 */
	private class UJMLFunctionParams {
		private String[] str = null;
		int[] num = null;
		private boolean success = false;	//Set to false as default.
		private int strIndex = 0;
		private int numIndex = 0;

		//Allocates room for the given number of string and integer parameters.
		UJMLFunctionParams(int strCount, int intCount) {
			str = new String[strCount];
			num = new int[intCount];
		}

		private void addString(String strVal) {
			str[strIndex++] = strVal;		//post increment is a safe mechanism. It will increment the value AFTER the assignment.
		}

		private void addInt(int intVal) {
			num[numIndex++] = intVal;		//post increment is a safe mechanism. It will increment the value AFTER the assignment.
		}
	}

	public uie_Strings(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
	}

	public void call(int ifxId, int functionIndex, CallContext callContext) {
		//Parameter type signatures: 's' is a string, 'i' is an integer.
		final char[] PARAM_STR = new char[]{'s'};
		final char[] PARAM_STR_STR = new char[]{'s','s'};
		final char[] PARAM_STR_STR_INT = new char[]{'s','s','i'};
		final char[] PARAM_STR_STR_STR = new char[]{'s','s','s'};

		switch (functionIndex) {
			case 0: /** indexOf
			 * Params: source as string, lookFor as string, fromIndex as int
			 */ {
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR_INT);
				if (fp.success) {
					int res = fp.str[0].indexOf(fp.str[1],fp.num[0]);
					callContext.setReturnValue(new Integer(res));
				}
			} break;

			case 1: /** lastIndexOf
			 * Params: source as string, lookFor as string, fromIndex as int
			 */ {
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR_INT);
				if (fp.success) {
					int res = fp.str[0].lastIndexOf(fp.str[1], fp.num[0]);
					callContext.setReturnValue(new Integer(res));
				}
			}
			break;

			case 2: /** compare
			 * Params: str1 as string, str2 as string
			 */ {
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR);
				if (fp.success) {
					int res = fp.str[0].compareTo(fp.str[1]);
					callContext.setReturnValue(new Integer(res));
				}
			} break;

			case 3: /** toUpper
			 * Params: sourceStr as string.
			 */ {
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR);
				if (fp.success) {
					String res = fp.str[0].toUpperCase();
					callContext.setReturnValue(res);
				}
			} break;
			case 4: /** toLower
			 * Params: sourceStr as string.
			 */ {
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR);
				if (fp.success) {
					String res = fp.str[0].toLowerCase();
					callContext.setReturnValue(res);
				}
			}
			break;

			case 5: /** toggleCase
			 * Params: sourceStr as string
			 */ {
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR);
				if (fp.success) {
					// Characters that are not lowercase, including digits and symbols, go through
					// toLowerCase, which leaves them unchanged.
					char[] str = fp.str[0].toCharArray();
					int len = fp.str[0].length();
					StringBuffer res = new StringBuffer(len);
					for (int i=0;i<len;i++) {
						if (Character.isLowerCase(str[i]))
							res.append(Character.toUpperCase(str[i]));
						else res.append(Character.toLowerCase(str[i]));
					}
					callContext.setReturnValue(res.toString());
				}
			} break;

			case 6: /** trim
			 * Params: sourceStr as string.
			 */ {
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR);
				if (fp.success) {
					String res = fp.str[0].trim();
					callContext.setReturnValue(res);
				}
			} break;

			case 7: /** startsWith
			 * Params: string to test and the prefix, as strings.
			 */ {
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR);
				if (fp.success) {
					boolean res = fp.str[0].startsWith(fp.str[1]);
					callContext.setReturnValue(new Boolean(res));
				}
			} break;

			case 8: /** endsWith
			 * Params: string to test and the suffix.
			 */ {
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR);
				if (fp.success) {
					boolean res = fp.str[0].endsWith(fp.str[1]);
					callContext.setReturnValue(new Boolean(res));
				}
			} break;

			case 9: /** urldecode
			 * Params: s, which is the string to decode.
			 */ {
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR);
				if (fp.success) {

					String res = urldecode(fp.str[0]);
					callContext.setReturnValue(res);
				}
			} break;

			case 10: // preg_match
				// Params: String input, String pattern.
				// Returns true if the whole input matches.
			{
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR);
				if (fp.success) {
					Pattern p = Pattern.compile(fp.str[1]);
					// matches() requires the whole input to match, not just a part of it.
					callContext.setReturnValue(p.matcher(fp.str[0]).matches());
				}
			} break;
			case 11: // preg_replace
			{
				// Params: String input, String pattern, String replacement.
				// Returns a string with the first match replaced.
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR_STR);
				if (fp.success) {
					Pattern p = Pattern.compile(fp.str[1]);
					Matcher m = p.matcher(fp.str[0]);
					// The replacement is read by Matcher, so '$' and '\' in it are treated
					// specially.
					String res = m.replaceFirst(fp.str[2]);
					callContext.setReturnValue(res);
				}
			} break;

			case 12: //pregReplaceAll
			{
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR_STR);
				if (fp.success) {
					Pattern p = Pattern.compile(fp.str[1]);
					Matcher m = p.matcher(fp.str[0]);
					String res = m.replaceAll(fp.str[2]);
					callContext.setReturnValue(res);
				}
			}
			break;

			case 13: //pregGetStartMatch
			{
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR_INT);
				if (fp.success) {
					Pattern p = Pattern.compile(fp.str[1]);
					Matcher m = p.matcher(fp.str[0]);
					// find(int) resets the matcher and searches from that index; an index below
					// zero or beyond the input length finds nothing.
					if (fp.num[0] >= 0 && fp.num[0] <= fp.str[0].length() && m.find(fp.num[0]))
						callContext.setReturnValue(m.start());
					else callContext.setReturnValue(-1);
				}
			}
			break;

			case 14: //pregGetEndMatch
			{
				UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR_INT);
				if (fp.success) {
					Pattern p = Pattern.compile(fp.str[1]);
					Matcher m = p.matcher(fp.str[0]);
					if (fp.num[0] >= 0 && fp.num[0] <= fp.str[0].length() && m.find(fp.num[0]))
						callContext.setReturnValue(m.end());
					else callContext.setReturnValue(-1);
				}
			}
			break;

			default:
				// Any index outside 0 to 14 is reported to the script as an exception.
				callContext.signalUJMLException();
				break;
		}
	}

	public int getInterfaceId(String ifxName) {
		// Only the exact name gives id 0; anything else gives -1.
		if (interfaceName.compareTo(ifxName) == 0)
		{
			return interfaceId;
		}
		return -1;
	}

	/**
	 * Builds the request array from the signature, asks the context to fill it, then sorts the
	 * results into strings and ints in their original order; success is false when the fetch fails
	 * or a value has another type.
	 */
	private UJMLFunctionParams paramsFromCallContext(CallContext context, char[] expectedTypes) {
		//In addition to checking expected types, "paramsFromCallContext" needs to first convert context to the
		//expected arg types, and then it needs to figure out the number of results it's dealing with.
		Object[] parameters = new Object[expectedTypes.length];
		int strCount = 0;
		int intCount = 0;
		for (int i=0;i<expectedTypes.length;i++) {
			if (expectedTypes[i] == 's') {
				// The type constant in each slot tells getParameters what to fetch, and it
				// overwrites that slot with the actual value.
				parameters[i] = Component.TYPE_STRING;
				strCount++;
			}

			if (expectedTypes[i] == 'i') {
				parameters[i] = Component.TYPE_INTEGER;
				intCount++;
			}
		}

		UJMLFunctionParams ufp = new UJMLFunctionParams(strCount,intCount); //With this information we can now allocate a properly sized instance.

		if (context.getParameters(parameters)) {
			//At this point we have an array of parameters retrieved from calling "getParameters".
			ufp.success = true;

			for (int i=0;i<parameters.length;i++) {
				Object o = parameters[i];
				// The exact class is compared, so a subclass or any other type makes the call fail
				// rather than being converted.
				if (o.getClass().equals(Integer.class)) {
					ufp.addInt(((Integer)o).intValue());
				}
				else
					if (o.getClass().equals(String.class)) {
						ufp.addString((String) o); //Add string.
					}
					else ufp.success = false;
			}
		}
		else ufp.success = false;

		return ufp;

	}

	private String urldecode(String str) {
		boolean needToChange = false;
		StringBuffer sb = new StringBuffer();
		int numChars = str.length();
		int i = 0;
		while (i < numChars) {
			char c = str.charAt(i);
			switch (c) {
				case '+':
					sb.append(' ');
					i++;
					needToChange = true;
					break;
				case '%':
					// Sized for the most escapes that can fit in the rest of the input, since each
					// "%XY" takes three characters; for "a%41%42" at i=1, (7-1)/3 = 2 bytes.
					byte[] bytes = new byte[(numChars - i) / 3];
					int pos = 0;

					// Consumes a run of back-to-back escapes so multi-byte sequences are decoded
					// together; a non-hex pair makes Integer.parseInt throw NumberFormatException,
					// which is not caught here.
					while (((i + 2) < numChars) && (c == '%')) {
						bytes[pos] =
							(byte) Integer.parseInt(str.substring(i + 1, i + 3), 16);
						pos++;
						i += 3;
						if (i < numChars) {
							c = str.charAt(i);
						}
					}

					// Decodes the collected bytes with the platform default charset; only the
					// first pos bytes are used because the buffer may be larger than the run.
					sb.append(new String(bytes, 0, pos));
					// A '%' still pending here has fewer than two characters after it, so it and
					// everything after it are copied as they stand and the loop ends.
					if ((i < numChars) && (c == '%')) {
						while (i < numChars) {
							sb.append(str.charAt(i));
							i++;
						}
					}

					needToChange = true;
					break;
				default:
					sb.append(c);
					i++;
					break;
			}
		}

		// Returns the input itself when no '+' or '%' was seen, so nothing new is built for plain
		// strings.
		return (needToChange ? sb.toString() : str);
	}
}
