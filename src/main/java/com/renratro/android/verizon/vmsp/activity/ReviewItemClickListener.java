package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;

import com.renratro.android.verizon.vmsp.adapter.AppReviewAdapter;
import com.renratro.android.verizon.vmsp.privacy.AppReviewEntry;

/**
 * An app tapped in the review list opens its privacy details; the trust and remove buttons work
 * while an app is checked.
 */
class ReviewItemClickListener implements AppReviewAdapter.ItemListener
{
    private final AppReviewListActivity activity;

    ReviewItemClickListener(AppReviewListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AppReviewEntry entry)
    {
        activity.startActivity(new Intent(activity, AppPrivacyDetailsActivity.class)
                .putExtra("com.renratro.android.verizon.vmsp.app.id", entry.getItem().getPackageName()));
    }

    @Override
    public void onCheckChanged()
    {
        boolean anyChecked = !activity.adapter.getCheckedPackages().isEmpty();
        activity.trustAppButton.setEnabled(anyChecked);
        activity.removeAppButton.setEnabled(anyChecked);
    }
}
