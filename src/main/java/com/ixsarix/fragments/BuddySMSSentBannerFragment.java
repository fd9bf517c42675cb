package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.ixsarix.resources.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Banner that shows how many buddy SMS messages were sent.
 *
 */
public class BuddySMSSentBannerFragment extends BannerFragment implements Observer {
	private final BuddySMSCounter buddyCounter = BuddySMSCounter.getInstance();
	private int buddyCount = 0;
	private final Runnable titleUpdater = new Runnable() {

		@Override
		public void run() {
			updateTitle();
		}

	};

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		closeable = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the shown count across recreation. onActivityCreated restores it.
		outState.putInt("mfe:buddy:buddy_count", buddyCount);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(null!=savedInstanceState) {
			buddyCount = savedInstanceState.getInt("mfe:buddy:buddy_count");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		buddyCounter.addObserver(this);
		// Changes made while stopped were not observed, so the current count is pulled right away.
		update(null, null);
	}

	@Override
	public void onStop() {
		super.onStop();
		buddyCounter.deleteObserver(this);
	}

	@Override
	public void onDestroyView() {
		// The counter is reset only when the activity is finishing while the banner is still
		// showing.
		if(getActivity().isFinishing() && View.VISIBLE==getView().getVisibility()) {
			buddyCount = 0;
			buddyCounter.reset();
		}
		super.onDestroyView();
	}

	@Override
	protected void onVisibilityChanged(int visibility) {
		super.onVisibilityChanged(visibility);

		if(View.VISIBLE==visibility) {
			updateTitle();
		}
	}

	@Override
	protected void hideBanner() {
		buddyCount = 0;
		buddyCounter.reset();
	}

	@Override
	public void update(Observable observable, Object data) {
		Activity a = getActivity();
		if(null!=a) {
			int count = buddyCounter.getCount();

			//If no messages, and the screen is visible, ignore the message count update.
			if(0!=count || View.VISIBLE!=getView().getVisibility()) {
				buddyCount = count;
			}

			//If the banner state is changed, then close or show the banner
			boolean visible = 0!=buddyCount;
			// isHidden equal to visible means the banner state is out of step with the count.
			if(visible==isHidden()) {
				setHidden(!visible);
			}
			//If the banner state is not changed, then need to update the message count
			else if(visible) {
				a.runOnUiThread(titleUpdater);
			}
		}
	}

	private void updateTitle() {
		// Exactly 1 uses the singular text; 0 and anything above 1 use the plural.
		setTitle(getString(1==buddyCount?
				R.string.ws_buddy_sent_sms_msg_singular
				:R.string.ws_buddy_sent_sms_msg_plural));
	}
}
