/*
 * Reads a whole input stream as UTF-8 text in 4K-char chunks and returns it as one String.
 */
package cg.cz.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class StringHelper {

	/**
	 * Načte obsah inputStreamu do stringu.
	 */
	public static String streamToString(InputStream errIs) throws IOException {
		StringBuffer errResultBuffer = new StringBuffer();
		// Closing the reader also closes the given stream, even when reading fails, so the caller
		// cannot reuse it afterwards.
		try( BufferedReader erd = new BufferedReader( new InputStreamReader(errIs, StandardCharsets.UTF_8))) {
	        char[] buffer = new char[4 * 1024]; // or other suitable size
	        int len;
	        // Only len chars are appended, because a short read leaves older characters in the
	        // rest of the buffer.
	        while((len = erd.read(buffer)) != -1) {
	    		errResultBuffer.append(buffer, 0, len);
	        }
	    }
		String result = errResultBuffer.toString();
		return result;
	}

}
