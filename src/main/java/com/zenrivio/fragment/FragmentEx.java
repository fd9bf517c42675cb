/*
 * Fragment base class that wraps its fragment managers and parent fragment in FragmentManagerEx
 * and FragmentRef objects, returning null when there is none. It also toggles its own visibility
 * through a committed transaction and routes startActivityForResult through the hosting activity.
 */
package com.zenrivio.fragment;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentEx extends Fragment{
	
	public final FragmentManagerEx getFragmentManagerEx() {
		FragmentManager fm = getFragmentManager();
		return fm != null ? new FragmentManagerEx(fm) : null;
	}
	
	public final FragmentManagerEx getChildFragmentManagerEx() {
		FragmentManager fm = getChildFragmentManager();
		return fm != null ? new FragmentManagerEx(fm) : null;
	}
	
	public final FragmentRef getParentFragmentEx() {
		Fragment fm = super.getParentFragment();
		return fm != null ? new FragmentRef(fm) : null;
	}

	/**
	 * Any exception, including a null fragment manager when detached, is swallowed, so the call
	 * then has no effect.
	 */
	public void setHidden(boolean hidden) {
		try {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (hidden) {
				ft.hide(this);
			} else {
				ft.show(this);
			}
			ft.commit();
		} catch (Exception e) {
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// With no attached activity the request is dropped. The activity is cast to FragmentHost,
		// so the host must implement that type.
		if (getActivity() != null) {
			((FragmentHost) getActivity()).startActivityFromFragment(this, intent, requestCode);
		}
	}
}
