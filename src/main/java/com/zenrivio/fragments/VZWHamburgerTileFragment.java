/*
 * Replaces the icon and title of the notifications and activity-report tiles, both inherited from
 * HamburgerTileFragment, whenever the base class refreshes its tiles.
 */
package com.zenrivio.fragments;

import android.widget.TextView;

import com.zenrivio.widget.ImageView;
import com.quavevex.suite.R;
import com.quavevex.suite.fragments.HamburgerTileFragment;

public class VZWHamburgerTileFragment extends HamburgerTileFragment {

	public VZWHamburgerTileFragment() {
    }

	@Override
	protected void refreshTiles() {

		// Both tiles use the same tile_icon and tile_title child ids, so each lookup is scoped to
		// its own tile view.
		ImageView notificationsImageView = notificationsTile.findViewById(R.id.tile_icon);
		TextView notificationsTextView = notificationsTile.findViewById(R.id.tile_title);

		notificationsImageView.setImageResource(R.drawable.ic_notification);
		notificationsTextView.setText(R.string.notifications);

		ImageView activityImageView = activityReportTile.findViewById(R.id.tile_icon);
		TextView activityTextView = activityReportTile.findViewById(R.id.tile_title);

		activityImageView.setImageResource(R.drawable.activity_report_main);
		activityTextView.setText(R.string.menu_security_report);

	}


}
