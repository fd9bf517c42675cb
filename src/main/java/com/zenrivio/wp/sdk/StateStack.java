/*
 * Growable stack of byte tags that tracks nesting while parsing; top on an empty stack yields
 * INVALID_STATE, and pop or poppush on an empty stack do nothing.
 */
package com.zenrivio.wp.sdk;

class StateStack {
	public static final byte INVALID_STATE = 0;
	private byte[] mStates;
	private int mLen;
	private static final int sIncrement = 8;

	public StateStack(int initdepth)
	{
		initdepth = initdepth < 0 ? 0 : initdepth;
		// Capacity rounds up to the next multiple of 8 above initdepth: 16 gives 24, and 0 gives
		// 8.
		mStates = new byte[(initdepth/sIncrement+1)*sIncrement];
		mLen = 0;
	}

	public void push(byte newstate)
	{
		if (mLen >= mStates.length)
			grow(); // increase the length by sIncrement
		mStates[mLen++] = newstate;
	}

	public boolean isEmpty()
	{
		return mLen <= 0;
	}

	public int depth()
	{
		return mLen;
	}

	public void pop()
	{
		if (mLen > 0) {
			mStates[--mLen] = INVALID_STATE;
		}
	}

	/**
	 * Replaces the top in place without changing depth.
	 */
	public void poppush(byte newState)
	{
		if (mLen > 0) {
			mStates[mLen-1] = newState;
		}
	}

	public byte top()
	{
		return mLen > 0 ? mStates[mLen-1] : INVALID_STATE;
	}

	protected void grow()
	{
		byte[] temp = mStates;
		mStates = new byte[mStates.length + sIncrement];
		for (int i=0; i<temp.length; ++i)
			mStates[i] = temp[i];
	}
}
