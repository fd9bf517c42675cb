/*
 * Turns parser events into URL ratings: while ResponseParser walks a response, this observer tags
 * each open object on mObjStack with the meaning of its latest key and routes values into
 * mRatings. Root keys are version, redirUrl and response, the keys inside response are URLs, and
 * each URL's object carries score, mhr and dst.
 */
package com.zenrivio.wp.sdk;

final class ResponseStream implements ResponseParser.IObserver {
	private static final byte OBJ_OTHER = (byte) -1;
	private static final byte OBJ_VERSION = (byte) 1;
	private static final byte OBJ_RESPONSE = (byte) 2;
	private static final byte OBJ_SCORE = (byte) 3;
	private static final byte OBJ_REDIRURL = (byte) 4;
	private static final byte OBJ_URL = (byte) 5;
	private static final byte OBJ_CATEGORIES = (byte) 6;
	private static final byte OBJ_DSTURL = (byte) 7;

	private ResponseParser mParser;
	private StateStack mObjStack;

	private WPURLRatingResult mRatings;
	private WPURLRating mCurRating;

	/**
	 * mObjStack holds one tag per open object, so its depth is the nesting level that addObject
	 * switches on.
	 */
	ResponseStream(WPURLRatingResult range) {
		mRatings = range;
		mParser = new ResponseParser(this);
		mObjStack = new StateStack(8);
	}

	void write(byte[] buffer, int size) throws WPSDKException {
		try {
			mParser.parse(buffer, size);
		} catch (ResponseParser.FormatException e) {
			throw new WPSDKException("Invalid response format: " + e.getMessage());
		}
	}

	@Override
	public void startObject() {
		// An object opened under the response key is the URL map; any other object starts as
		// OBJ_OTHER until a key retags it.
		if (mObjStack.top() == OBJ_RESPONSE) {
			mObjStack.push(OBJ_URL);
		} else {
			mObjStack.push(OBJ_OTHER);
		}
	}

	@Override
	public void endObject() {
		mObjStack.pop();
	}

	@Override
	public void startArray() {
	}

	@Override
	public void endArray() {
	}

	@Override
	public void addObject(String key) throws ResponseParser.FormatException {
		// Each key replaces the tag of the current level, so values after an unknown key fall
		// under OBJ_OTHER and are ignored; arrays add no level, so their elements land under the
		// enclosing key's tag.
		switch (mObjStack.depth()) {
		case 1: // root-level keys
			if (key.equals("version")) {
				mObjStack.poppush(OBJ_VERSION);
			} else if (key.equals("redirUrl")) {
				mObjStack.poppush(OBJ_REDIRURL);
			} else if (key.equals("response")) {
				mObjStack.poppush(OBJ_RESPONSE);
			} else {
				mObjStack.poppush(OBJ_OTHER);
			}
			break;
		case 2: // second level keys - the key is a URL
			// Level-two keys are not retagged, so OBJ_URL stays on top for every URL; the chosen
			// rating takes the fields that follow, e.g. {"response":{"u":{"score":42}}} sets the
			// score of u to 42.
			if (OBJ_URL == mObjStack.top()) {
				mCurRating = mRatings.getRatingSafe(key);
			}
			break;
		case 3: // third level keys
			if (key.equals("score")) {
				mObjStack.poppush(OBJ_SCORE);
			} else if (key.equals("mhr")) {
				mObjStack.poppush(OBJ_CATEGORIES);
			} else if (key.equals("dst")) {
				mObjStack.poppush(OBJ_DSTURL);
			} else {
				mObjStack.poppush(OBJ_OTHER);
			}
			break;
		default:
		}
	}

	@Override
	public void setValue(String value) throws ResponseParser.FormatException {
		switch (mObjStack.top()) {
		case OBJ_VERSION:
			if (!value.equals("1"))
				throw new ResponseParser.FormatException("Bad response version");
			break;
		case OBJ_REDIRURL:
			mRatings.setRedirURL(value);
			break;
		case OBJ_CATEGORIES:
			if (null != mCurRating)
				mCurRating.setCategories(value);
			break;
		case OBJ_DSTURL:
			if (null != mCurRating)
				mCurRating.setDLADstURL(value);
			break;
		}
	}

	@Override
	public void setValue(boolean value) throws ResponseParser.FormatException {
	}

	@Override
	public void setValue(int value) throws ResponseParser.FormatException {
		if (mObjStack.top() == OBJ_SCORE) {
			if (null != mCurRating)
				mCurRating.setScore(value);
		} else if (mObjStack.top() == OBJ_VERSION) {
			if (value != 1)
				throw new ResponseParser.FormatException("Bad response version");
		}
	}

	@Override
	public void setValue(double value) throws ResponseParser.FormatException {
	}
}
