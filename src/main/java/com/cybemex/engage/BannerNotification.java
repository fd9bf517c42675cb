/*
 * Shows an in-app banner inside the current activity's view hierarchy. display picks a host
 * ViewGroup: a view carrying the banner tag from EngageUtil.getInAppBannerTag if one exists,
 * otherwise the supplied parent or the activity root, stepping past ViewAnimator and ScrollView
 * containers. It then inflates the banner, binds the payload's text, labels and tags, and either
 * attaches the banner or stores the payload in EnginePreferences when canDisplay refuses. Clicks
 * arrive at onClick, which clears the stored notification, asks the banner view to dismiss itself
 * and routes the matching button action. onClick relies on display having set banner first.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.Locale;

final class BannerNotification extends BaseInAppNotification implements View.OnClickListener {
    /**
     * Set only by display and null before it; dismiss checks for null, but onClick assumes display
     * has already run.
     */
    private InAppBannerView banner;
    /**
     * Preferred host from the constructor; when null, display starts from the first child of the
     * window's decor root view.
     */
    private ViewGroup parentView;

    BannerNotification(Activity activity, View parent, ForegroundInAppPayload payload, boolean trackStats) {
        super(activity, payload, trackStats);

        new Handler(Looper.getMainLooper());

        // The cast throws if parent is a non-ViewGroup view; null passes through and triggers the
        // root fallback in display.
        parentView =(ViewGroup) parent;
    }


    @Override
    public final void display() {
        ViewGroup contentContainer = parentView;

        if (contentContainer == null) {
            contentContainer = (ViewGroup) ((ViewGroup) getActivity().getWindow().getDecorView().getRootView()).getChildAt(0);
        }

        // A tagged container wins outright and skips the compatibility checks below, so a tagged
        // ScrollView or ViewAnimator is still used as the host.
        ViewGroup taggedView = findTaggedView(contentContainer, 0, 0);
        if (taggedView != null) {
            contentContainer = taggedView;
        } else if (!isCompatibleView(contentContainer)) {
            ViewGroup compatibleView = null;
            // The container cannot host the banner directly: try the animator's current view,
            // then its first compatible child view.
            if (contentContainer != null) {

                // For a ViewAnimator only the currently shown child is considered, and the cast
                // requires that child to be a ViewGroup.
                if (contentContainer instanceof ViewAnimator) {
                    ViewAnimator animator = (ViewAnimator) contentContainer;
                    // Assign the current view
                    if (animator.getCurrentView() != null) {
                        contentContainer = (ViewGroup) animator.getCurrentView();
                    }
                }

                if (isCompatibleView(contentContainer)) {
                    compatibleView = contentContainer;
                } else {
                    // Only direct children are scanned and the first compatible ViewGroup wins.
                    // For example, a ScrollView holding a LinearLayout is rejected, but its
                    // LinearLayout child is accepted and becomes the host.
                    for (int i = 0; i < contentContainer.getChildCount(); i++) {
                        View child = contentContainer.getChildAt(i);
                        if (child instanceof ViewGroup && isCompatibleView((ViewGroup) child)) {
                            compatibleView = (ViewGroup) child;
                            String.format(Locale.US, "Found available view for in app banner notification Id=%d, Type=%s, View=%s",
                                    child.getId(), child.getClass().getSimpleName(), child.toString());
                            break;
                        }
                    }
                }
            }

            // If nothing compatible was found this becomes null, which the root fallback below
            // then replaces.
            contentContainer = compatibleView;
        }

        // Fall back to the activity's root content view.
        if (contentContainer == null) {
            contentContainer = (ViewGroup) ((ViewGroup) getActivity().getWindow().getDecorView().getRootView()).getChildAt(0);
        }

        // Inflated without a parent, so layout params are only resolved when it is added to the
        // host; the layout root must be an InAppBannerView for this cast.
        banner = (InAppBannerView) getLayoutInflater().inflate(getLayoutId(), null, false);
        banner.host = getPayload();
        banner.closeButton = (ImageButton) banner.findViewById(R.id.close);
        // onClick dispatches on these ids (message, the two button containers, close), so each
        // view must keep its id for its click to be routed.
        banner.titleView = (TextView) banner.findViewById(R.id.message);
        banner.messageView = (TextView) banner.findViewById(R.id.positive_action);
        banner.actionView = (TextView) banner.findViewById(R.id.negative_action);
        banner.buttonOneContainer = (LinearLayout) banner.findViewById(R.id.button_one_container);
        banner.buttonTwoContainer = (LinearLayout) banner.findViewById(R.id.button_two_container);
        banner.buttonOneArrow = (ImageView) banner.findViewById(R.id.button_one_arrow);
        banner.buttonTwoArrow = (ImageView) banner.findViewById(R.id.button_two_arrow);
        // The banner is attached while INVISIBLE; this method does not change that visibility
        // afterwards.
        banner.setVisibility(View.INVISIBLE);

        InAppContent content = banner.host.inAppContent;
        banner.titleView.setText(content.text);
        // The tags "Body", the button labels and "Close" identify the clicked element, and the
        // listeners are the banner view itself rather than this class.
        banner.titleView.setTag("Body");
        banner.titleView.setOnClickListener(banner);
        // Requires the payload to contain button1; parse leaves it null when the JSON has no
        // "button1" key.
        banner.messageView.setText(content.button1.label);
        banner.buttonOneContainer.setTag(content.button1.label);
        banner.buttonOneContainer.setOnClickListener(banner);

        // The second button appears only with a non-empty label; otherwise its container is
        // removed from layout with GONE.
        if (content.button2 != null && !TextUtils.isEmpty(content.button2.label)) {
            banner.actionView.setText(content.button2.label);
            banner.buttonTwoContainer.setTag(content.button2.label);
            banner.buttonTwoContainer.setOnClickListener(banner);
        } else {
            banner.buttonTwoContainer.setVisibility(View.GONE);
        }

        banner.closeButton.setTag("Close");
        banner.closeButton.setOnClickListener(banner);

        // The close button and arrows use the style's text color, black by default
        String iconColor;
        if (content.style != null && !TextUtils.isEmpty(content.style.textColor)) {
            iconColor = content.style.textColor;
        } else {
            iconColor = "#000000";
        }

        if (!TextUtils.isEmpty(iconColor)) {
            // Color.parseColor throws on an unparseable string. It is caught, so a bad color
            // leaves the icons untinted.
            PorterDuffColorFilter filter = null;
            try {
                filter = new PorterDuffColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_ATOP);
                banner.closeButton.setColorFilter(filter);
            } catch (Exception e) {
                String.format(Locale.US, "Error setting image color to RGB=%s", iconColor);
            }
            // With arrows off, both arrows are hidden but keep their space. With arrows on and an
            // unparseable color, filter is still null, so setting it clears any tint.
            if (!content.displayArrows) {
                banner.buttonOneArrow.setVisibility(View.INVISIBLE);
                banner.buttonTwoArrow.setVisibility(View.INVISIBLE);
            } else {
                banner.buttonOneArrow.setColorFilter(filter);
                // When arrows are on and button2 is missing or has an UNKNOWN action type, the
                // whole second button is hidden, even if a label was set above.
                if (content.button2 != null && content.button2.actionType != EngageNotificationActionType.UNKNOWN) {
                    banner.buttonTwoArrow.setColorFilter(filter);
                } else {
                    banner.buttonTwoContainer.setVisibility(View.GONE);
                }
            }
        }

        // Links the view back to this controller and to the chosen host; the attach step below
        // reads the host from banner.parent.
        banner.notification = this;
        banner.clickListener = this;
        banner.parent = contentContainer;
        // Only titleView is passed for styling, as the message; the override below additionally
        // styles the button label views.
        setContentStyle(banner, null, null, banner.titleView);

        if (canDisplay()) {
            final InAppBannerView bannerView = banner;
            final ViewGroup parent = banner.parent;

            // In a FrameLayout or RelativeLayout a later child draws on top, so appending overlays
            // the content. Other containers, such as a LinearLayout, get the banner at index 0 so
            // it comes first in the flow.
            if (parent instanceof FrameLayout || parent instanceof RelativeLayout) {
                parent.addView(bannerView);
            } else {
                parent.addView(bannerView, 0);
            }

            String.format(Locale.US, "Banner displayed TransactionId=%s", bannerView.host.transactionId);
            onNotificationDisplayed();
            scheduleAutoDismiss();
        } else {
            // When display is not allowed now, the payload is stored for later and the inflated
            // banner is left unattached.
            EnginePreferences.getInstance(Engage.getAppContext())
                    .addInAppNotification(getPayload());
        }
    }

    @Override
    protected final void setContentStyle(View view, TextView icon, TextView title, TextView message) {
        super.setContentStyle(view, icon, title, message);
        if (getPayload().inAppContent.style == null) {
            return;
        }

        InAppContent.ContentStyle contentStyle = getPayload().inAppContent.style;
        setTextViewStyle(getContext(),
                banner.messageView,
                contentStyle.textColor,
                contentStyle.font,
                0,
                false,
                true);

        if (getPayload().inAppContent.button2 != null) {
            setTextViewStyle(getContext(),
                    banner.actionView,
                    contentStyle.textColor,
                    contentStyle.font,
                    0,
                    false,
                    true);
        }
    }

    @Override
    public final void dismiss(String action) {
        if (banner != null && banner.animating) {
            if (banner.dismissView()) {
                processButtonAction(getContext(), new EngageNotificationAction(getPayload(), EngageNotificationActionType.DISMISS, "Close"), action);
            }
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.banner;
    }

    @Override
    public final void onClick(View v) {
        String.format(Locale.US, "View.onClick() invoked from banner notification Id=%d, Tag=%s", v.getId(), v.getTag());

        EnginePreferences.getInstance(getContext())
                .removeInAppNotifications(getPayload(), true, true);

        if (!banner.dismissView()) {
            return;
        }

        if (v.getId() == R.id.button_one_container) {
            processButtonAction(getContext(), getPayload(), getPayload().inAppContent.button1);
        } else if (v.getId() == R.id.button_two_container) {
            processButtonAction(getContext(), getPayload(), getPayload().inAppContent.button2);
        } else if (v.getId() == R.id.close) {
            EngageNotificationAction action = new EngageNotificationAction(getPayload(), EngageNotificationActionType.DELETED);
            processButtonAction(getContext(), action, "Deleted");
        } else if (v.getId() == R.id.message) {
            // Uses button 1 action type and destination
            EngageNotificationAction action = new EngageNotificationAction(getPayload(), getPayload().inAppContent.button1);
            processButtonAction(getContext(), action, "Tap");
        }
    }

    /**
     * Recursively finds the tagged view container by the Tag set by Engage.
     * If no view was found, or if recursion limit was reached because of depth/view count, a null value is returned.
     *
     * @param parentView The view container to iterate over
     * @param depth The recursion depth
     * @param viewCount The recursion view count
     */
    private ViewGroup findTaggedView(ViewGroup parentView, int depth, int viewCount) {
        // Both counters grow by one per level descended, so views more than 20 levels below the
        // start are never examined.
        if (depth > 20 || viewCount > 100) {
            String.format(Locale.US,
                    "Max tagged view iteration reached. Depth=%d, ViewCount=%d",
                    depth,
                    viewCount);
            return null;
        }

        ViewGroup result = null;
        ViewGroup view = parentView;
        // Same root fallback as display, used when no parent was supplied.
        if (view == null) {
            view = (ViewGroup) ((ViewGroup) getActivity().getWindow().getDecorView().getRootView()).getChildAt(0);
        }
        String.format(Locale.US, "getTaggedView(View=%s, depth=%d, viewCount=%d", view.getClass().getSimpleName(), depth, viewCount);

        String tag = EngageUtil.getInAppBannerTag(getContext());

        // The view's tag is compared by its string form, so any tag object whose toString equals
        // the configured tag matches. A null configured tag makes the search walk the tree and
        // return null.
        if (view.getTag() != null && tag != null && tag.equals(view.getTag().toString())) {
            String.format(
                    "Found tagged view for in app banner notification Id=%d, Class=%s, View=%s",
                    view.getId(), view.getClass().getSimpleName(), view.toString());
            return view;
        }

        // Depth-first: the first match in child order is returned, and non-ViewGroup children are
        // skipped.
        for (int i = 0; i < view.getChildCount(); i++) {
            View childView = view.getChildAt(i);

            // A ViewAnimator is never passed to findTaggedView itself, so a tag set on the
            // animator is not matched; only its children are searched.
            if (childView instanceof ViewAnimator) {
                result = findTaggedViewInAnimator((ViewAnimator) childView, depth + 1, viewCount + 1);
            } else if (childView instanceof ViewGroup) {
                result = findTaggedView((ViewGroup) childView, depth + 1, viewCount + 1);
            } else {
                String.format(Locale.US
                    , "View=%s is not a compatible view to attach the banner to"
                    , childView.getClass().getSimpleName());
                continue;
            }

            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Searches every child of the animator, not just the displayed one, and passes on the counters
     * its caller has already incremented.
     */
    private ViewGroup findTaggedViewInAnimator(ViewAnimator animator, int depth, int viewCount) {
        ViewGroup result = null;

        for (int i = 0; i < animator.getChildCount(); i++) {
            View childView = animator.getChildAt(i);
            if (childView instanceof ViewGroup) {
                result = findTaggedView((ViewGroup) childView, depth,  viewCount);

                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Rejects null, ViewAnimator and ScrollView and accepts every other ViewGroup. A ScrollView
     * can hold only one direct child, and a ViewAnimator shows only one child at a time.
     */
    private static boolean isCompatibleView(ViewGroup view) {
        if (view != null &&  !(view instanceof ViewAnimator) && !(view instanceof ScrollView)) {
            return true;
        }

        String.format(Locale.US, "View Id=%d, Type=%s is not a compatible view for in app banner notifications",
                view != null ? view.getId() : null,
                view != null ? view.getClass().getSimpleName() : null);

        return false;
    }
}
