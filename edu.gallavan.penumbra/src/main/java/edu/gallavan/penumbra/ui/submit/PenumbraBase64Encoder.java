package edu.gallavan.penumbra.ui.submit;

/**
 * A Base 64 Encoder
 */
class PenumbraBase64Encoder {

	private static final String mappings = // Base64 mappings
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"; //$NON-NLS-1$
	
	private static final String filler = "="; //$NON-NLS-1$

	/**
	 * This method takes the bytes submitted for encoding and translates them
	 * according to the Base64 standard.
	 * 
	 * @param contents
	 *            the raw unencoded bytes.
	 * @return the String that holds the Base64 encoded version of the bytes
	 */
	public static String encode(final byte[] contents) {

		// An empty array skips the loop and yields an empty string.
		StringBuffer result = new StringBuffer();
		int c2, c3;

		// Each pass turns 3 bytes into 4 characters. For example, 0x4D 0x61 0x6E gives indexes 19,
		// 22, 5, 46, which is "TWFu".
		for (int i = 0; i < contents.length; i += 3) {

			// A line break goes before every 20th group of four, so each row holds 19 groups (76
			// characters).
			if (i > 0 && i % 57 == 0) { // has a max of 76 characters per row
				result.append("\r\n"); //$NON-NLS-1$
			}

			// get the high 6 bits
			result.append(mappings.charAt((contents[i] & 0xfc) >> 2));

			// The masks strip Java's sign extension, keeping every index within 0..63 for bytes of
			// 0x80 and above.
			c2 = (contents[i] & 0x03) << 4; // get the low 2 bits
			// A single trailing byte yields two characters and "=="; for example, 0x4D alone gives
			// "TQ==".
			if ((i + 1) >= contents.length) { // if we are at the end
				result.append(mappings.charAt(c2)); // append the low 2 bits 4 zeros
				result.append(filler); // add =
				result.append(filler); // add =
				break;
			}			
			// get the high 4 bits
			c2 |= (contents[i + 1] & 0xf0) >> 4;
			result.append(mappings.charAt(c2));

			c3 = (contents[i + 1] & 0x0f) << 2; // get the low 4 bits
			// Two trailing bytes yield three characters and one "=".
			if ((i + 2) >= contents.length) { // if we are at the end
				result.append(mappings.charAt(c3)); // append the low 4 bits and 2 zeros
				result.append(filler); // add =
				break;
			}

			// get the high 2 bits
			c3 |= (contents[i + 2] & 0xc0) >> 6;
			
			result.append(mappings.charAt(c3));
			
			// get the low 6 bits 
			result.append(mappings.charAt(contents[i + 2] & 0x3f)); 
		}

		return result.toString();
	}

}
