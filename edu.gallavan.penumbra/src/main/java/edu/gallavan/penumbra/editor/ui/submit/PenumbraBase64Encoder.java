package edu.gallavan.penumbra.editor.ui.submit;

/**
 * Standard Base64 encoding using the usual alphabet and '=' padding.
 */
class PenumbraBase64Encoder {
	
	/** Mapping table from 6-bit nibbles to Base64 characters. */
	private static final String mappings =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final String filler = "=";
	//handle each 3 since the table can encode a maximum of three 8-bit characters
	public static String encode(byte[] contents) {
		
		StringBuffer result = new StringBuffer();
	  
	  // Each pass takes 3 input bytes and writes 4 characters. For example, bytes 0x4D 0x61 0x6E
	  // give indices 19, 22, 5 and 46, which encode as "TWFu".
	  for(int i = 0; i < contents.length; i = i + 3) {
		  // A row holds 76 characters (57 bytes) before its line break
		  if(i > 0 && i % 57 == 0) result.append("\r\n");
		  // Mark 6 high order digits
			
		  result.append(mappings.charAt((contents[i]&0xfc)>>2));
		  
		  //If only one character left to convert left shift 4 then return with padding at the end
		  int bits2 = ((contents[i]&0x03)<<4);
		  
		  // One leftover byte yields two characters plus "==". Two leftover bytes yield three
		  // characters plus "=".
		  if ((i+1)>=contents.length) {
			  result.append(mappings.charAt(bits2)); 
			  result.append(filler);
			  result.append(filler);
			  return result.toString();
		  }
		  else bits2 = bits2|((contents[i+1]&0xf0)>>4);
		  result.append(mappings.charAt(bits2));
			  
		  bits2 = ((contents[i+1]&0x0f)<<2);
		  if((i+2)>=contents.length) {
			  result.append(mappings.charAt(bits2));
			  result.append(filler);
			  return result.toString();
		  } 
		  else bits2 = bits2|((contents[i+2]&0xc0)>>6);
		  result.append(mappings.charAt(bits2));  
			  
		  result.append(mappings.charAt(contents[i+2]&0x3f));
		  
		  
	  }
	  return result.toString(); 
	
	}

	
}
