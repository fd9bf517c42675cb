/*
 * Runs the navigation drawer opened from an options-menu button and animates a notification badge
 * layer in that button's icon. onCreate builds the feature tiles and drawer; onStart subscribes to
 * NotificationCenter and license events; onDestroy cancels a running animation, unsubscribes and
 * destroys the drawer builder. Each notification update refreshes unreadCount and menuTitle. Each
 * onPrepareOptionsMenu finds the badge, measures it once and plays a shrink-and-restore animation,
 * with the badge's final alpha taken from unreadCount. License changes, posted through TaskRunner,
 * reload the drawer features and the protect-more item.
 */
package com.zenrivio.navigation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.analytics.Analytics;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.drawer.Drawer;
import com.zenrivio.app.drawer.DrawerBuilder;
import com.zenrivio.app.drawer.DrawerController;
import com.zenrivio.features.FeatureTiles;
import com.zenrivio.features.FeatureTilesBuilder;
import com.zenrivio.features.convert.ConvertAction;
import com.zenrivio.features.convert.ConvertActionsBuilder;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.notificationtray.NotificationCenter;
import com.zenrivio.utils.ViewBackgrounds;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Observable;
import java.util.Observer;

public class NavigationMenuFragment extends MenuFragment implements DrawerController, LicenseListener, Observer{
    /**
     * Holds the last count read from NotificationCenter. It picks the menu title suffix and
     * whether the badge is drawn at alpha 255 or hidden at 0.
     */
    private int unreadCount = 0;
    /**
     * Badge bounds are captured on the first onPrepareOptionsMenu where the width is non-zero. A
     * width of 0 means unmeasured and disables the animation.
     */
    private int levelIconWidth = 0;
    private int levelIconLeft = 0;
    private int levelIconRight = 0;
    /**
     * Created in initDrawer and shared by every animateLevelIcon call. While it runs, new badge
     * animations are skipped.
     */
    private AnimatorSet animatorSet;
    Drawable levelIcon = null;
    private FeatureTiles featureSet;
    public Drawer drawer;
    DrawerBuilder drawerBuilder;
    private static boolean showBadge = false;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(menuId);
        if (item != null) {
            Drawable d = item.getIcon();
            if (d instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable) d;
                // The badge is the layer with id level_notification inside a LayerDrawable icon.
                // Any other icon type leaves the badge untouched.
                levelIcon = ld.findDrawableByLayerId(R.id.level_notification);
                if (levelIcon instanceof LevelListDrawable) {
                    // Measured only once because the animation rewrites the drawable's bounds.
                    // Measuring later could record a shrunken mid-animation size as the full one.
                    if (levelIconWidth == 0) {
                        measureLevelIcon((LevelListDrawable) levelIcon);
                    }
                    if (Logger.isLoggable("NavigationMenuFragment", 3)) {
                        Logger.d("NavigationMenuFragment", "set levelIcon: " + unreadCount);
                    }

                    animateLevelIcon((LevelListDrawable) levelIcon);
                }
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer is built here, and onResume, takeAction, isDrawerOpen and the other drawer
        // calls do not check it for null, so they rely on onCreate having run.
        initDrawer();
    }

    @Override
    public void onResume() {
        super.onResume();
        drawer.resume();
    }

    private void initDrawer() {
        featureSet = buildFeatureSet(getActivity());

        drawerBuilder = new DrawerBuilder();
        drawerBuilder = drawerBuilder
                .setContext(getActivity())
                .setGravity(Gravity.END)
                .setMenu(R.menu.activity_main_drawer)
                .setFeatures(featureSet.getFeatures())
                .setOnItemSelectedListener(createMenuListener());
        drawerBuilder.attach(getActivity());

        // hasProtectMore is false in this class, so the protect-more item is hidden unless a
        // subclass overrides it.
        if (!hasProtectMore()) {
            drawerBuilder.hideItems(new int[] {
                    R.id.nav_protect_more
            });
        }

        drawer = drawerBuilder.build();

        // Uses the same title rule as refreshNotificationCount: any unread notification appends
        // the unread suffix.
        unreadCount = NotificationCenter.getInstance(getActivity()).getNotificationCount();
        menuTitle = getString(R.string.main_menu_navigator);
        if (unreadCount > 0) {
            menuTitle = menuTitle + " " + getString(R.string.unread_notification);
        }
        // Until this runs, animateLevelIcon only logs and returns.
        animatorSet = new AnimatorSet();
    }

    public DrawerBuilder.OnItemSelectedListener createMenuListener() {
        // Settings, device info and about items each start an activity. Any selection, listed or
        // not, then toggles the drawer and returns true, so the event counts as handled.
        return new DrawerBuilder.OnItemSelectedListener() {
            @Override
            public boolean onItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.nav_settings) {
                    Analytics analytics = new Analytics();
                    analytics.trackEvent(getActivity(), "Settings");
                    startActivity(IntentFactory.createIntent(getContext(), "mcafee.intent.action.settings"));
                } else if (menuItem.getItemId() == R.id.nav_device_info) {
                    startActivity(QuaveVexIntents.SHOW_DEVICEINFO_ACTIVITY.getIntentObj(getContext()));
                } else if (menuItem.getItemId() == R.id.nav_about_us) {
                    startActivity(QuaveVexIntents.SHOW_ABOUT_US.getIntentObj(getContext()));
                }
                drawer.toggle();

                return true;
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // The count is refreshed before subscribing so changes made while the fragment was stopped
        // still update the title.
        refreshNotificationCount();
        // These registrations last until onDestroy; onStop leaves them in place.
        NotificationCenter.getInstance(getActivity()).addObserver(this);
        new LicenseManager(getActivity()).addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops the update listener from resizing the shared drawable after teardown.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
            animatorSet = null;
        }

        new LicenseManager(getActivity()).removeListener(this);
        NotificationCenter.getInstance(getActivity()).deleteObserver(this);

        if (this.drawerBuilder != null) {
            this.drawerBuilder.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean takeAction() {
        // Pressing the menu button toggles the drawer and reports the action as handled.
        super.takeAction();
        drawer.toggle();
        return true;
    }

    @Override
    public void update(Observable observable, Object o) {
        refreshNotificationCount();
    }

    @Override
    public void onLicenseChanged() {
        // Reapplies the feature tiles and the protect-more item's visibility, then refreshes the
        // drawer, all from a runnable posted through TaskRunner.
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                drawer.setFeatures(featureSet.getFeatures());
                drawer.setItemVisible(R.id.nav_protect_more, hasProtectMore());
                refresh();
            }
        });
    }

    @Override
    public boolean isDrawerOpen() {
        return drawer.isOpen();
    }

    @Override
    public void closeDrawer() {
        drawer.closeDrawer();
    }

    public boolean handleBack() {
        boolean handled = drawer.handleBack();
        return handled;
    }

    public void refresh() {
        drawer.refresh();
    }

    private FeatureTiles buildFeatureSet(Context context) {
        ConvertActionsBuilder convertActionsBuilder = new ConvertActionsBuilder();
        convertActionsBuilder.add(new ConvertAction(context, 1.0F));
        return new FeatureTilesBuilder(context)
                .setConvertActions(convertActionsBuilder)
                .setResource(R.xml.navigation_drawer_features)
                .build();
    }

    /**
     * There are three cases. With no measured width, or with an animation already running, the
     * badge alpha is set directly and no new animation starts. Otherwise two 200 ms animators play
     * back to back: for bounds left 0 and right 24, the first moves the left edge from 0 to 24,
     * shrinking the badge from (0,0,24,24) to nothing at its top-right corner, and the second
     * moves it back, restoring full size after 400 ms.
     */
    private void animateLevelIcon(LevelListDrawable levelDrawable) {
        if (levelDrawable != null && this.animatorSet != null) {

            if (levelIconWidth == 0) {
                Logger.d("NavigationMenuFragment", "LevelIconWidth == 0 so skip the animation");
                levelDrawable.setAlpha(unreadCount == 0 ? 0 : 255);
                levelDrawable.invalidateSelf();
                return;

            } else if (animatorSet.isRunning()) {
                Logger.d("NavigationMenuFragment", "Animation is running, set Notification level: " + unreadCount);
                levelDrawable.setAlpha(unreadCount == 0 ? 0 : 255);
                levelDrawable.invalidateSelf();
                return;
            }

            int right = levelIconRight;
            int left = levelIconLeft;

            ValueAnimator levelAppearing = ValueAnimator.ofInt(left, right);
            levelAppearing.setDuration(200L);
            levelAppearing.setInterpolator(new AccelerateDecelerateInterpolator());
            addBoundsUpdater(levelAppearing, levelDrawable, right);
            // Only the first animator carries the level listener, so the alpha switches while the
            // badge is collapsed and the second animator brings it back shown or hidden.
            addLevelListener(levelAppearing, levelDrawable);

            ValueAnimator levelDisappearing = ValueAnimator.ofInt(right, left);
            levelDisappearing.setDuration(200L);
            levelDisappearing.setInterpolator(new AccelerateDecelerateInterpolator());
            addBoundsUpdater(levelDisappearing, levelDrawable, right);

            animatorSet.play(levelAppearing).before(levelDisappearing);
            animatorSet.start();
        } else {
            Logger.d("NavigationMenuFragment", "levelDrawable == null || mAnimatorSet == null");
        }
    }

    private void measureLevelIcon(LevelListDrawable levelDrawable) {
        // Bounds with left 4 and right 28 give a width of 24. Empty bounds give width 0, so
        // measuring repeats on the next menu prepare.
        levelIconLeft = levelDrawable.getBounds().left;
        levelIconRight = levelDrawable.getBounds().right;
        levelIconWidth = levelIconRight - levelIconLeft;
    }

    private void addBoundsUpdater(ValueAnimator valueAnimator, final LevelListDrawable drawable,
                                  final int widthFull) {
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                // Right stays at widthFull while left rises and bottom falls by the same amount,
                // so the badge stays square. With widthFull 24 and value 6 the bounds are
                // (6,0,24,18), an 18-pixel square.
                drawable.setBounds(value, 0, widthFull, widthFull - value);
                drawable.invalidateSelf();
            }
        });

    }

    private void addLevelListener(Animator animator, final LevelListDrawable drawable) {
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                Logger.d("NavigationMenuFragment", "setNotificationLevelAfterAnimator start");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs when the first animator ends. The alpha uses unreadCount at that moment,
                // not the count when the animation started.
                Logger.d("NavigationMenuFragment", "set Level Notification at onAimationEnd: " + unreadCount);
                drawable.setAlpha(unreadCount == 0 ? 0 : 255);
                drawable.invalidateSelf();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Logger.d("NavigationMenuFragment", "setNotificationLevelAfterAnimator canceled");
            }
        });
    }

    public void refreshNotificationCount() {
        final FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so nothing is updated.
        if (activity != null) {
            int newUnreadCount = NotificationCenter.getInstance(activity).getNotificationCount();
            if (Logger.isLoggable("NavigationMenuFragment", 3)) {
                Logger.d("NavigationMenuFragment", "update Notification number: " + newUnreadCount);
            }
            // The title is rebuilt on every call, but the background refresh is posted only when
            // the count changes. Going from 0 to 3 posts once; a repeated 3 posts nothing.
            menuTitle = getString(R.string.main_menu_navigator);
            if (newUnreadCount > 0) {
                menuTitle = menuTitle + " " + getString(R.string.unread_notification);
            }
            if (newUnreadCount != unreadCount) {
                unreadCount = newUnreadCount;
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewBackgrounds.refresh(activity);
                    }
                });
            }
        }
    }

    /**
     * Subclasses return true to show the protect-more drawer item. It is consulted when the drawer
     * is created and on each license change.
     */
    protected boolean hasProtectMore() {
        return false;
    }
}
