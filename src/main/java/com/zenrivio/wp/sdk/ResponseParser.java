/*
 * Parses JSON-style bytes one at a time and reports objects, arrays, keys and typed values to an
 * IObserver as it finds them. The state, the partial token and the context stack persist between
 * parseBuffer calls, so a document may arrive split across any number of buffers; reset() starts a
 * new document. The context stack decides whether a quoted string is a key or a value. Bytes are
 * cast straight to char, so multi-byte text is not decoded.
 */
package com.zenrivio.wp.sdk;

import java.io.IOException;
import java.io.InputStream;

final class ResponseParser {

	/**
	 * Context markers kept on mContext: an object pushes CONTEXT_OBJECT and then CONTEXT_KEY, and
	 * the key marker is removed when the key string closes, so CONTEXT_KEY on top means the next
	 * string is a key.
	 */
	private static final byte CONTEXT_ARRAY = 'a';
	private static final byte CONTEXT_OBJECT = 'o';
	private static final byte CONTEXT_KEY = 'k';

	private StringBuilder mToken;
	private StateStack mContext;

	/**
	 * BEFORE_VALUE expects a value or a closer, PARSE_STRING and PARSE_OTHER collect a quoted
	 * string or a bare literal into mToken, AFTER_VALUE expects a comma or closer, and AFTER_KEY
	 * expects ':'.
	 */
	private static final int STATE_BEFORE_VALUE = 10;
	private static final int STATE_PARSE_STRING = 11;
	private static final int STATE_PARSE_OTHER = 12;
	private static final int STATE_AFTER_VALUE = 13;
	private static final int STATE_AFTER_KEY = 14;

	private int mState;
	/**
	 * Set right after an unescaped backslash inside a string; the next character is then appended
	 * as it is, so \" gives a quote, \\ a backslash and \n just the letter n.
	 */
	private boolean mEscapeChar;

	private IObserver mObserver;

	public ResponseParser(IObserver observer) {
		mObserver = observer;
		reset();
	}

	/**
	 * Reads 1024-byte chunks until read returns 0 or -1; unlike the array overload, it does not
	 * report whether the document was closed.
	 */
	public void parse(InputStream stream) throws FormatException, IOException {
		byte[] buffer = new byte[1024];
		int count;
		count = stream.read(buffer);
		while (count > 0) {
			parseBuffer(buffer, count);
			count = stream.read(buffer);
		}
	}

	/**
	 * Returns true once every opened object and array is closed, e.g. after {"a":1} but not after
	 * {"a":1; a later call continues the same document.
	 */
	public boolean parse(byte[] responseBytes, int length)
			throws FormatException {
		parseBuffer(responseBytes, length);
		return mContext.isEmpty();
	}

	public void reset() {
		mState = STATE_BEFORE_VALUE;
		mEscapeChar = false;
		mToken = new StringBuilder();
		mContext = new StateStack(16);
	}

	private void emptyToken() {
		if (mToken.length() > 0) {
			mToken.delete(0, mToken.length());
		}
	}

	/**
	 * Popping CONTEXT_KEY puts CONTEXT_OBJECT back on top, so the next string is treated as a
	 * value.
	 */
	private void onKeyRecorded() throws FormatException {
		mObserver.addObject(mToken.toString());
		mEscapeChar = false;
		emptyToken();
		mContext.pop();
	}

	private void onStringValueRecorded() throws FormatException {
		mObserver.setValue(mToken.toString());
		mEscapeChar = false;
		emptyToken();
	}

	/**
	 * true, false and null are matched exactly, then int is tried before double, so -12 calls
	 * setValue(int), while 1.5 and 2147483648 (beyond int range) call setValue(double), and abc
	 * throws FormatException.
	 */
	private void onLiteralValueRecorded() throws FormatException {
		String token = mToken.toString();

		if (token.equals("true")) {
			mObserver.setValue(true);
		} else if (token.equals("false")) {
			mObserver.setValue(false);
		} else if (token.equals("null")) {
			mObserver.setValue((String) null);
		} else {
			int ival;
			try {
				ival = Integer.valueOf(token);
				mObserver.setValue(ival);
			} catch (NumberFormatException e) {
				try {
					Double dval = Double.valueOf(token);
					mObserver.setValue(dval);
				} catch (NumberFormatException ne) {
					throw new FormatException(
							"Can't convert literal value '" + token
									+ "' to boolean, int or double");
				}
			}
		}
		emptyToken();
	}

	private void onObjectStart() {
		mContext.push(CONTEXT_OBJECT);
		mContext.push(CONTEXT_KEY);
		mObserver.startObject();
	}

	private void onArrayStart() {
		mContext.push(CONTEXT_ARRAY);
		mObserver.startArray();
	}

	private void onObjectEnd() throws FormatException {
		mContext.pop();
		mObserver.endObject();
	}

	private void onArrayEnd() throws FormatException {
		mContext.pop();
		mObserver.endArray();
	}

	@SuppressWarnings("incomplete-switch")
	private void parseBuffer(byte[] buffer, int length) throws FormatException {
		// Clamps length to the array size so an oversized length never reads past the buffer.
		int size = (buffer.length < length) ? buffer.length : length;

		int indx = 0;
		for (indx = 0; indx < size; indx++) {
			char c = (char) buffer[indx];
			switch (mState) {
			case STATE_BEFORE_VALUE:
				switch (c) {
				case '{': // start new object
					onObjectStart();
					break;
				case '"': // start string value
					mState = STATE_PARSE_STRING;
					break;
				case ']': // end of array
					if (mContext.top() == CONTEXT_ARRAY) {
						onArrayEnd();
						mState = STATE_AFTER_VALUE;
					} else {
						throw new FormatException("Unexpected symbol '" + c
								+ "' while expecting an array.");
					}
					break;
				case '}': // end of object
					// A '}' while a key is still pending, as in {}, pops the key marker and falls
					// through to close the object beneath it.
					switch (mContext.top()) {
					case CONTEXT_KEY:
						mContext.pop(); // the pending key must belong to an object
						if (mContext.top() != CONTEXT_OBJECT) {
							throw new FormatException("Unexpected symbol '" + c
									+ "'.");
						}
					case CONTEXT_OBJECT:
						onObjectEnd();
						mState = STATE_AFTER_VALUE;
						break;
					default:
						throw new FormatException("Unexpected symbol '" + c
								+ "' while expecting a key.");
					}
					break;
				case '[': // start new array
					onArrayStart();
					break;
				case '\t':
				case '\r':
				case '\n':
				case ' ':
					break; // skip white spaces
				default:
					// a number or a literal (true, false, null)
					if ((Character.isLetterOrDigit(c) || (c == '-') || (c == '.'))) {
						if (mContext.top() == CONTEXT_KEY) {
							throw new FormatException("Found alphanumeric '"
									+ c + "' while expecting a key (string)");
						}
						mToken.append(c);
						mState = STATE_PARSE_OTHER;
					} else {
						throw new FormatException("Unexpected symbol '" + c
								+ "' while expecting a new value");
					}
				}

				break;
			// A bare literal has no closing delimiter, so it is recorded only when a comma,
			// whitespace, '}' or ']' arrives; a literal at the very end of the input stays in
			// mToken.
			case STATE_PARSE_OTHER:
				switch (c) {
				// a comma after a value
				case ',':
					// Falls through after re-arming the key marker so the literal is recorded
					// before the state changes.
					if (mContext.top() == CONTEXT_OBJECT) {
						mContext.push(CONTEXT_KEY); // the next one is a key
					}
				case '\t':
				case '\r':
				case '\n':
				case ' ':
				case '}':
				case ']':
					onLiteralValueRecorded();
					// back to object or array
					switch (c) {
					case ',': // comma
						mState = STATE_BEFORE_VALUE;
						break;
					case ']': // end of array
						onArrayEnd();
						mState = STATE_AFTER_VALUE;
						break;
					case '}': // end of object
						onObjectEnd();
						mState = STATE_AFTER_VALUE;
						break;
					default:
						mState = STATE_AFTER_VALUE;
					}
					break;
				default:
					if (Character.isLetterOrDigit(c) || c == '.' || c == '-') {
						mToken.append(c);
					} else {
						throw new FormatException(
								"Unexpected symbol '" + c + "' while "
								+ "expecting a digit/literal value");
					}
				}
				break;
			case STATE_PARSE_STRING:
				// end of value or start of escape
				switch (c) {
				case '\\':
					if (mEscapeChar) { // an escaped backslash
						mToken.append(c);
						mEscapeChar = false;
					} else { // a start escape char
						mEscapeChar = true;
					}
					break;
				case '"':
					if (!mEscapeChar) { // a legal ending char
						// The closing quote makes the string a key when CONTEXT_KEY is on top,
						// otherwise a value.
						if (mContext.top() == CONTEXT_KEY) {
							mState = STATE_AFTER_KEY;
							onKeyRecorded();
						} else {
							onStringValueRecorded();
							mState = STATE_AFTER_VALUE;
						}
					} else { // an escaped double-quote
						mToken.append(c);
						mEscapeChar = false;
					}
					break;
				default:
					mToken.append(c);
					mEscapeChar = false;
				}
				break;
			case STATE_AFTER_VALUE:
				switch (c) {
				case ',':
					if (mContext.top() == CONTEXT_OBJECT) {
						mContext.push(CONTEXT_KEY); // the next one is a key
					}
					mState = STATE_BEFORE_VALUE;
					break;
				case '}':
					onObjectEnd();
					break;
				case ']':
					onArrayEnd();
					break;
				case '\t':
				case '\r':
				case '\n':
				case ' ':
					break;
				default:
					throw new FormatException(
							"Unexpected symbol '" + c + "' while "
							+ "expecting end of value");
				}
				break;
			case STATE_AFTER_KEY:
				switch (c) {
				case ':':
					mState = STATE_BEFORE_VALUE;
					break;
				case '\t':
				case '\r':
				case '\n':
				case ' ':
					break;
				default:
					throw new FormatException(
							"Unexpected symbol '" + c + "' "
							+ "while expecting ':'");
				}
				break;
			default:
				throw new FormatException(
						"Unexpected state '" + mState + "' at '" + c + "'");
			}
		}
	}

	/**
	 * Receives events in document order; key and value callbacks may throw FormatException to stop
	 * the parse.
	 */
	interface IObserver {
		void startObject();

		void endObject();

		void startArray();

		void endArray();

		void addObject(String key) throws FormatException;

		void setValue(String value) throws FormatException;

		void setValue(boolean value) throws FormatException;

		void setValue(int value) throws FormatException;

		void setValue(double value) throws FormatException;
	}

	static class FormatException extends Exception {
		public FormatException(String msg) {
			super(msg);
		}
	}
}
