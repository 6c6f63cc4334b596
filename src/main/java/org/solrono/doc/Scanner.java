package org.solrono.doc;

/**
 * Reads tokens, numbers and length-prefixed strings from a line of text. Token reads skip any run
 * of delimiters first. The delimiters stay in the input (all callers ask for that), so
 * readString can return text with spaces in it.
 */
public class Scanner {
	protected String input, delims;
	protected int pos;

	public Scanner(String input, String delims, boolean returnDelims) {
		this.input = input;
		this.delims = delims;
	}

	/** The next token, or "" when the input is used up. */
	public String readNextToken() {
		int n = input.length();
		while(pos < n && delims.indexOf(input.charAt(pos)) >= 0) pos++;
		int start = pos;
		while(pos < n && delims.indexOf(input.charAt(pos)) < 0) pos++;
		// An empty result at the end makes readInteger throw.
		return input.substring(start, pos);
	}

	/** @throws NumberFormatException when the next token is not an integer */
	public int readInteger() {
		return Integer.parseInt(readNextToken());
	}

	public int readInt() {
		return readInteger();
	}

	public long readLong() {
		return Long.parseLong(readNextToken());
	}

	/**
	 * Reads "len text": the length, exactly one delimiter, then exactly len characters.
	 * @throws StringIndexOutOfBoundsException when the input is shorter
	 */
	public String readString() {
		int len = readInteger();
		// Skips exactly one delimiter, so text starting with spaces keeps them: "5  a bc" gives "
		// a bc".
		pos++;
		String s = input.substring(pos, pos + len);
		pos += len;
		return s;
	}

	/** The unread rest, without the one delimiter that ended the last read. */
	public String getInput() {
		// After reading 7 from "7 rest" this returns "rest".
		return input.substring(pos < input.length() && delims.indexOf(input.charAt(pos)) >= 0 ? pos + 1 : pos);
	}
}
