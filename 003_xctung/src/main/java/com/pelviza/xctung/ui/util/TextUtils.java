package com.pelviza.xctung.ui.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.eclipse.swt.widgets.Text;

/**
 * This class contains utilities methods for handling operations with texts.
 */
public class TextUtils {
	
	/**
	 * Formats the text in the text box as hexadecimal digits grouped in pairs divided by spaces,
	 * trying to keep the cursor position.
	 * 
	 * @param textBox Text box to be formatted.
	 */
	public static void formatText(Text textBox) {
		formatText(textBox, false);
	}
	
	/**
	 * Formats the text in the text box as hexadecimal digits grouped in pairs divided by spaces,
	 * trying to keep the cursor position.
	 * 
	 * @param textBox Text box to be formatted.
	 * @param removeSpaces True to remove the spaces from the formatted text, false to keep them.
	 */
	public static void formatText(Text textBox, boolean removeSpaces) {
		// original text data

	    int cursorPosition = textBox.getCaretPosition();
	    String originalText = textBox.getText();
	    // Normalizing can add or drop characters, so the caret is recomputed against both texts.
	    String filteredText = normalizeText(originalText);
	    if(removeSpaces) 
	    	filteredText = filteredText.replace(" ", "");
	    int origLength = originalText.length();
	    // The caret never lies beyond the original text, so this prefix is always in range.
	    String origPosition = originalText.substring(0, cursorPosition);
	    // filtered text data
	    String fencedPosition;
	    int filteredLength = filteredText.length();
	    // If the caret lies past the end of a shorter filtered text, the whole filtered text is
	    // taken as the prefix.
	    if(cursorPosition > filteredLength)
	    	fencedPosition = filteredText;
	    else 
	    	fencedPosition = filteredText.substring(0, cursorPosition);
	    // new data
	    textBox.setText(filteredText);
	    // The text grew, for example because spaces were inserted. Move the caret forward by the
	    // growth only if the text before it changed.
	    if(origLength < filteredText.length()) {
	    	if(!origPosition.equals(fencedPosition))  
	    		cursorPosition += filteredLength - origLength;
	    } else if (origLength > filteredText.length()){
	    	if (origPosition.length() == fencedPosition.length() && cursorPosition != 1)
	    		cursorPosition -= origLength - filteredText.length();
	    }
	    // Keep the caret within 0 and the length of the new text.
	    if (cursorPosition < 0)
	    	cursorPosition = 0;
	    if ( cursorPosition > filteredText.length())
	    	cursorPosition = filteredText.length();
	    textBox.setSelection(cursorPosition, cursorPosition);
	}

	/**
	 * Keeps only the hexadecimal digits of the text, grouped in pairs divided by spaces
	 * and in upper case.
	 * 
	 * @param oldText Text to be formatted.
	 * @return newText Formatted text.
	 */
	public static String normalizeText(String oldText) {
		// only hex digits:
		String hexString = new String();
		// Keeps only ASCII hex digits; everything else, spaces included, is dropped.
		for (int i = 0; i < oldText.length(); i++) {
			if ((oldText.charAt(i) >= '0' && oldText.charAt(i) <= '9')
					|| (oldText.charAt(i) >= 'a' && oldText.charAt(i) <= 'f')
					|| oldText.charAt(i) >= 'A' && oldText.charAt(i) <= 'F')
				hexString += oldText.charAt(i);
		}
		// add spaces:
		String finalString = new String();
		ByteArrayInputStream input = null;
		try {
			try {
				// Hex digits are ASCII, so ISO-8859-1 maps each one to a single byte.
				input = new ByteArrayInputStream(hexString.getBytes("ISO-8859-1"));
			} catch (UnsupportedCharsetException e) {
				input = new ByteArrayInputStream(hexString.getBytes(Charset.defaultCharset()));
			}
			// Reads two characters at a time. An odd final digit becomes a group of its own.
			byte[] array = new byte[2];
			int read;
			while ((read = input.read(array)) > 0) {
				if(read == 2)
					try {
						finalString += new String(array, "ISO-8859-1") + " ";
					} catch (UnsupportedCharsetException e) {
						finalString += new String(array, Charset.defaultCharset()) + " ";
					}
				else
					try {
						finalString += new String(new byte[]{array[0]}, "ISO-8859-1") + " ";
					} catch (UnsupportedCharsetException e) {
						finalString += new String(new byte[]{array[0]}, Charset.defaultCharset()) + " ";
					}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		// For example, "a1b-2c3" becomes "A1 B2 C3" and "abc" becomes "AB C". Empty input gives an
		// empty string.
		return finalString.trim().toUpperCase();
	}
}
