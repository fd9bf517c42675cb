/*
 * Menu entry row that hides its icon, shows the activity-log title, and opens the log fragment in
 * the sub pane when the title is tapped.
 */
package com.zenrivio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenrivio.fragment.toolkit.EntryFragment;
import com.quavevex.suite.R;

public class VZWActvivityLogFragment extends EntryFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
        // Relies on the base entry layout providing views with the icon and title ids.
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setVisibility(View.GONE);
        TextView title = view.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.vsm_str_menu_item_log));
        // The fragment itself handles the click, in onClick below.
        title.setOnClickListener(this);
        return view;
	}
	
	public void showLog() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment details = new VZWLogFragment();
        // Replaces whatever is in the sub pane. The unnamed back-stack entry lets Back return to
        // the previous content.
        transaction.replace(R.id.subPane, details);

        transaction.addToBackStack(null);
        transaction.commit();
	}
	
	@Override
    public void onClick(View view) {
        // Only the title id is handled; clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.title:
                showLog();
                break;
        }
	}
}
