/*
 * After the inherited attribute setup, replaces the activity log's fragment class attribute with a
 * name read from a string resource.
 */
package com.zenrivio.fragments;

import android.content.Context;

import com.zenrivio.vsmandroid.VsmActivityLogFragment;
import com.quavevex.suite.R;

public class VZWVsmActivityLogFragment extends VsmActivityLogFragment 	
{
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		
		mAttrFragmentClass = context.getString(R.string.str_vzwlogfragment);
	}
}
