/*
 * Builds the navigation drawer's tile area: a notifications tile, an activity report tile and a
 * remove-ads tile whose visibility depends on paid status and ad config. Clicks are debounced by a
 * shared flag, briefly show a selection indicator, then a delayed runnable records analytics,
 * launches an in-app intent and closes the drawer. Unread-notification changes arrive through the
 * Observer callback and licence changes through LicenseListener, and both post refreshTileState so
 * the badge icon, tip dot, remove-ads visibility and accessibility text follow the current state.
 * refreshTiles must run before refreshTileState can update the tile icon and tip dot, because it
 * fills those fields.
 */
package com.quavevex.suite.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.drawer.DrawerController;
import com.zenrivio.component.MonetizationAdsConfig;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.license.FeatureConfig;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.mms.resources.R;
import com.zenrivio.navigation.NavigationMenuFragment;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.widget.ImageView;
import com.zenrivio.wsstorage.SettingsStore;

import java.util.Observable;
import java.util.Observer;

public class HamburgerTileFragment extends BaseFragment implements View.OnClickListener, LicenseListener, Observer {
    /**
     * Holds the activity's base context, which is used for notification counts, ad config and
     * starting activities.
     */
    Context context = null;
    protected View notificationsTile = null;
    View removeAdsTile = null;
    protected View activityReportTile = null;
    View emptySeparator2 = null;
    View emptySeparator1 = null;
    View emptySeparator3 = null;
    View emptySeparator = null;
    View tipIcon = null;
    ImageView tileIcon = null;
    View contentView = null;
    private FeatureConfig licenseManager;
    private View activityIndicator;
    private View notificationsIndicator;
    /**
     * Blocks further tile clicks from the first accepted click until the delayed runnable has
     * finished and called resetClickState.
     */
    private boolean clicked;
    private Runnable notificationsRunnable = new Runnable() {
        @Override
        public void run() {
            new Analytics().trackEvent(getActivity(), "Notifications");
            launchAction("mcafee.vzw.intent.action.notifications");
            resetClickState();
        }
    };

    private Runnable activityReportRunnable = new Runnable() {
        @Override
        public void run() {
            new Analytics().trackEvent(getActivity(), "Activity Report");
            launchAction("mcafee.intent.action.actr");
            resetClickState();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so update() fires for notification changes
        // throughout the fragment's life.
        context = getActivity().getBaseContext();
        NotificationCenter.getInstance(getActivity()).addObserver(this);

        licenseManager = new LicenseManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.hamburger_tile_content, container, false);

        notificationsTile = contentView.findViewById(R.id.my_notifications);
        removeAdsTile = contentView.findViewById(R.id.remove_ads);
        emptySeparator3 = contentView.findViewById(R.id.empty_separator_3);
        emptySeparator2 = contentView.findViewById(R.id.empty_separator_2);
        activityReportTile = contentView.findViewById(R.id.nav_activity_report);

        activityReportTile.setOnClickListener(this);
        notificationsTile.setOnClickListener(this);

        emptySeparator1 = contentView.findViewById(R.id.empty_separator_1);
        emptySeparator = contentView.findViewById(R.id.empty_separator);

        removeAdsTile.setOnClickListener(this);

        activityIndicator = activityReportTile.findViewById(R.id.selector_indicator);
        notificationsIndicator = notificationsTile.findViewById(R.id.selector_indicator);

        activityIndicator.setVisibility(View.INVISIBLE);
        notificationsIndicator.setVisibility(View.INVISIBLE);

        // The second separator is shown only when extra spacing is enabled in settings.
        if (!SettingsStore.getInstance(getActivity().getApplicationContext()).isExtraSpacingEnabled()) {
            emptySeparator2.setVisibility(View.GONE);

        } else {
            emptySeparator2.setVisibility(View.VISIBLE);
        }
        refreshTiles();
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added on every resume and removed only in onDestroy.
        licenseManager.addListener(this);

        activityIndicator.setVisibility(View.INVISIBLE);
        notificationsIndicator.setVisibility(View.INVISIBLE);
        // The remove-ads tile starts hidden each resume, and refreshTileState then shows it again
        // only for unpaid users when the no-ads menu is displayable.
        removeAdsTile.setVisibility(View.GONE);
        emptySeparator1.setVisibility(View.GONE);
        refreshTileState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        licenseManager.removeListener(this);
        NotificationCenter.getInstance(getActivity()).deleteObserver(this);
    }

    protected void refreshTiles() {
        //Populate Notifications tile
        tileIcon = (ImageView) notificationsTile.findViewById(R.id.tile_icon);

        TextView tileValue = notificationsTile.findViewById(R.id.tile_title);
        tileIcon.setImageResource(getTileIconRes());
        tileValue.setText(R.string.notifications);

        tipIcon = notificationsTile.findViewById(R.id.tile_tip_icon);
        tipIcon.setVisibility(getNotificationCount() > 0 ? View.VISIBLE : View.GONE);
        if (getNotificationCount() > 0) {
            notificationsTile.setContentDescription(getString(R.string.menu_notification) + " " + getString(R.string.unread_notification));
        } else {
            notificationsTile.setContentDescription(getString(R.string.menu_notification));
        }

        //Populate Activity Report Tile
        ImageView activityReportIcon = activityReportTile.findViewById(R.id.tile_icon);

        TextView activityReportValue = activityReportTile.findViewById(R.id.tile_title);
        activityReportIcon.setImageResource(R.drawable.ic_ham_activity_report);
        activityReportValue.setText(R.string.menu_security_report);
    }

    private int getTileIconRes() {
        // Returns the dotted notification icon whenever the unread count is above zero, and the
        // plain icon otherwise.
        int icon = R.drawable.ic_ham_notification;

        if (getNotificationCount() > 0)
            icon = R.drawable.ic_ham_notification_dot;

        return icon;
    }

    private int getNotificationCount() {
        return NotificationCenter.getInstance(context).getUnreadCount();
    }

    private boolean checkPaidUser(Context context) {
        return isPaidUser(context);
    }

    @Override
    public void onClick(View v) {
        // Only the notifications and activity report tiles act. The indicator is shown first and
        // the launch is delayed 200 ms so the selection is visible before the screen changes.
        if (v.getId() == R.id.my_notifications) {
            if (!clicked) {
                clicked = true;
                notificationsIndicator.setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                handler.postDelayed(notificationsRunnable, 200);
            }
        } else if (v.getId() == R.id.remove_ads) {
            //No Action Item Right Now
        } else if (v.getId() == R.id.nav_activity_report) {
            if (!clicked) {
                clicked = true;
                activityIndicator.setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                handler.postDelayed(activityReportRunnable, 200);
            }
        }
    }

    /**
     * Clears the click guard, then closes the drawer if the host activity is a DrawerController
     * and the drawer is open.
     */
    private void resetClickState() {
        clicked = false;
        if (getActivity() instanceof DrawerController) {
            DrawerController controller = (DrawerController) getActivity();
            if (controller != null) {
                if (controller.isDrawerOpen()) {
                    controller.closeDrawer();
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    /**
     * Starts the given action restricted to this app's package and returns true on success. A null
     * action or any exception returns false, and exceptions are logged. NEW_TASK is added because
     * the start goes through a non-activity context.
     */
    final protected boolean launchAction(String action) {
        try {
            if (action != null) {
                Intent intent = new Intent(action);
                intent.setPackage(getContext().getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            if (Logger.isLoggable(HamburgerTileFragment.class.getSimpleName(), Log.ERROR))
                Logger.error(HamburgerTileFragment.class.getSimpleName(), e.getMessage(), e);
            return false;
        }
        return false;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The refresh is posted through TaskRunner rather than done inside the observer callback.
        TaskRunner.post(refreshRunnable);
        if (NotificationCenter.getInstance(context).getUnreadCount() == 0) {
            NavigationMenuFragment navigationMenuFragment = new NavigationMenuFragment();
            navigationMenuFragment.refreshNotificationCount();
        }
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTileState();
        }
    };

    public void refreshTileState() {
        if (tileIcon != null) {
            tileIcon.setImageResource(getTileIconRes());
        }

        if (tipIcon != null) {
            tipIcon.setVisibility(getNotificationCount() > 0 ? View.VISIBLE : View.GONE);
        }

        // The remove-ads tile and its separator show together, only when the user is not paid and
        // the no-ads menu is displayable; both views must exist first.
        boolean isAdsVisible = MonetizationAdsConfig.NO_ADS_MENU.isDisplayable(context);

        if (removeAdsTile != null && emptySeparator1 != null) {
            if (checkPaidUser(context) || !isAdsVisible) {
                removeAdsTile.setVisibility(View.GONE);
                emptySeparator1.setVisibility(View.GONE);
            } else {
                removeAdsTile.setVisibility(View.VISIBLE);
                emptySeparator1.setVisibility(View.VISIBLE);
            }
        }

        // Accessibility text adds the unread phrase whenever unread notifications exist, matching
        // the tip dot.
        if (getNotificationCount() > 0) {
            notificationsTile.setContentDescription(getString(R.string.menu_notification) + " " + getString(R.string.unread_notification));
        } else {
            notificationsTile.setContentDescription(getString(R.string.menu_notification));
        }
        contentView.invalidate();
    }

    @Override
    public void onLicenseChanged() {
        if (Logger.isLoggable(HamburgerTileFragment.class.getSimpleName(), Log.DEBUG))
            Logger.debug(HamburgerTileFragment.class.getSimpleName(), "OnLicense Changed");
        // Rebuilds the tile content and then its state through TaskRunner instead of inside the
        // licence callback.
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                refreshTiles();
                refreshTileState();
            }
        });
    }
}
