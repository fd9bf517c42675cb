/*
 * Shows UserSavedListFragment inside the subPane container of the assistant_csf_screen layout and
 * gives it an empty arguments bundle.
 */
package com.zenrivio.wifi.ui;

import android.os.Bundle;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.wifisecurity.resources.R;

/*
 * Hosts the user saved list fragment
 */
public class SavedListActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getIntent() == null){
			return;
		}
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.assistant_csf_screen);
	    // A non-null savedInstanceState means the activity is being recreated, so the fragment is
	    // added only on the first creation.
	    if (savedInstanceState == null) {
	    	//Set fragment
	    	UserSavedListFragment newFragment = new UserSavedListFragment();
	    	final FragmentTransactionEx ft = getFragmentManagerEx().beginTransaction();
	    	Bundle bundle = new Bundle();
	    	newFragment.setArguments(bundle);
	    	ft.add(R.id.subPane, newFragment);
	    	ft.commit();
	    }
	}
}
