/*
 * Strips bold and italic tags from a string with one static helper; the private constructor
 * prevents instances.
 */
package dalvavan.player.generic;

public class TextHelper {
	private TextHelper() {}

	public static String removeRichTextTags(String original) {		
		if (original.length() < 3) {
			return original;
		}
		
		char[] chars = new char[original.length()];
		int j = 0;
		for (int i=0; i < original.length(); i++) {
			if (original.charAt(i) == '<') {
				// skips <b>, <i>, </b> and </i>; any other '<' is dropped
				int k = i + 1;
				if (k < original.length() && original.charAt(k) == '/')
				{
					k = k+1;
				}
				if (k < original.length() && (original.charAt(k) == 'b' || original.charAt(k) == 'i'))
				{
					k = k+1;
					if (k < original.length() && original.charAt(k) == '>')
					{
						i = k;
					}
				}
			}
			else
			{
				chars[j] = original.charAt(i);
				j = j+1;
			}
		}
		
		return new String(chars).trim();
	}
}
