/*
 * Configures a dashboard entry that opens the breach search history; the entry shows its title
 * only when the identity component is enabled and is hidden otherwise. A title tap checks the
 * component again and routes by stored enrollment state: 1 to enrollment, 2 to breach history and
 * 6 to the identity components. Other states, or a disabled component, lead to no action.
 */
package com.zenrivio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.identity.utils.storage.IdentityStorage;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class VZWIdentityShowBreachHistory extends EntryFragment {
    private static final String tag = VZWIdentityShowBreachHistory.class.getSimpleName();
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {

        View root = super.onCreateView(layoutinflater, viewgroup, bundle);

        ImageView imageView = root.findViewById(R.id.icon);
        imageView.setVisibility(View.GONE);

        TextView title = root.findViewById(R.id.title);
        if (MSSComponentConfig.EIDTP.isEnabled(getActivity())) {
            title.setText(getResources().getString(R.string.see_search_history));
        } else {
            // A hidden entry still gets the click listener attached below.
            setHidden(true);
        }

        if (title != null) {
            title.setOnClickListener(this);
        }
        return root;
    }

    public void onClick(View view) {
        if (view.getId() == R.id.title) {
            openBreachHistoryFlow();
        }
    }

    private void openBreachHistoryFlow() {
        // Checked again at tap time, so a component that is disabled after the view was built
        // leads to no action.
        if (MSSComponentConfig.EIDTP.isEnabled(getActivity())) {
            int status = IdentityStorage.getInstance(getContext()).getEnrollmentState();
            if (status == 1) {
                Intent intent = QuaveVexIntents.IDENTITY_ENROLL_ACTIVITY.getIntentObj(getContext());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else if (status == 2) {
                Intent intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ACTIVITY.getIntentObj(getContext());
                // Breach history uses CLEAR_TOP with SINGLE_TOP, while the components screen uses
                // SINGLE_TOP with NO_ANIMATION, so only breach history removes activities above an
                // existing instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else if (status == 6) {
                Intent intent = QuaveVexIntents.IDENTITY_COMPONENTS_ACTIVITY.getIntentObj(getContext());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }

        }
    }
}
