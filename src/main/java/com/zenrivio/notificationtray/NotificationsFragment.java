/*
 * Shows the notifications held by NotificationCenter in two on-screen lists and keeps those lists
 * in step with the center. The fragment observes the center between onStart and onStop. Each
 * update call merges the center's entries into a priority-ordered list of items, keyed by id and
 * stamped with a generation number, and asks for a refresh. refresh runs only on the main thread,
 * through the handler when needed, and rebinds changed rows, drops stale ones and moves two
 * monetization entries to the top. A row click fires the notification's PendingIntent, may send an
 * analytics report, and can cause a battery-optimization toast on the next onResume.
 */
package com.zenrivio.notificationtray;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.DialogicFragment;
import com.zenrivio.framework.resources.R;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.widget.ImageView;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;

public class NotificationsFragment extends DialogicFragment implements ViewGroup.OnHierarchyChangeListener, Observer {
    private static Rect tmpRect = new Rect();
    private static int[] tmpLocation = new int[2];
    /**
     * Id of the last notification whose intent was sent. It is static, so it is shared by every
     * instance; onResume reads it and then resets it to 0.
     */
    private static int lastClickedId;

    /**
     * Holds one row view for a notification. The row is inflated on the first bind and reused
     * afterwards, while the notification-specific content view is created on every bind and
     * released on unbind.
     */
    private static class NotificationViewHolder implements View.OnClickListener {
        com.zenrivio.notificationtray.NotificationEntry notification;
        ViewGroup contentContainer;
        View itemView;
        View extraView;
        NotificationCenter notificationCenter;
        private boolean clickPending = false;
        private ImageView deleteButton;

        NotificationViewHolder(NotificationCenter nc) {
            notificationCenter = nc;
        }

        /**
         * Each bind adds a fresh extra view to contentContainer, so unbind must run before a
         * rebind or the rows would stack content views. pos is used as the insert index only when
         * the parent has at least pos children. For example, pos 2 with one child falls back to
         * appending. A negative pos in the preserved branch still passes the check, and Android's
         * addView treats index -1 as appending.
         */
        public void bind(com.zenrivio.notificationtray.NotificationEntry ntf, LayoutInflater inflater, ViewGroup parent, int pos) {
            notification = ntf;
            if (null == itemView) {
                itemView = inflater.inflate(R.layout.notification_item, parent, false);
                itemView.setOnClickListener(this);
                contentContainer = itemView.findViewById(R.id.contentContainer);
                contentContainer.setOnClickListener(this);
                deleteButton = itemView.findViewById(R.id.delete);
            }

            // createView may return null, in which case the row shows only its fixed layout.
            extraView = notification.content.createView(inflater);
            if (null != extraView) {
                contentContainer.addView(extraView);
            }

            // A new swipe listener replaces the previous one on every bind. canDismiss returning
            // true makes every row swipeable, and the callbacks toggle the delete background and
            // icon.
            contentContainer.setOnTouchListener(new SwipeToDeleteListener(contentContainer, null, new SwipeToDeleteListener.PurchaseCallback2() {
                @Override
                public boolean canDismiss(Object obj) {
                    return true;
                }

                @Override
                public void onSwipeStarted() {
                    // appContext is the static context set in onCreateView, so rows can only be
                    // bound after the view has been created.
                    itemView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.swipe_to_delete_background));
                    deleteButton.setVisibility(View.VISIBLE);

                }

                @Override
                public void onSwipeCancelled() {
                    itemView.setBackgroundColor(ContextCompat.getColor(appContext, android.R.color.white));
                    deleteButton.setVisibility(View.GONE);
                }

                @Override
                public void onDismiss(View ntfView, Object info) {
                    // Delete notification
                    itemView.setBackgroundColor(ContextCompat.getColor(appContext, android.R.color.white));
                    deleteButton.setVisibility(View.GONE);
                    // The second argument is passed as true; the shown code does not remove the
                    // row here, it only asks the center to cancel the notification.
                    notificationCenter.cancel(notification.id, true);
                }

            }));
            if (notification.preserved) {

                if (parent.getChildCount() >= pos) {
                    parent.addView(itemView, pos);
                } else {
                    parent.addView(itemView);
                }

            } else if (pos >= 0) {
                if (parent.getChildCount() >= pos) {
                    parent.addView(itemView, pos);
                } else {
                    parent.addView(itemView);
                }
            } else {
                parent.addView(itemView);
            }
        }

        /**
         * Does nothing for a holder that was never bound. itemView is kept for reuse, and clearing
         * notification makes refresh see a mismatch and rebind this holder next time.
         */
        public void unbind() {
            if (null != itemView) {
                ViewParent p = itemView.getParent();
                if (p != null && p instanceof ViewGroup) {
                    ((ViewGroup) p).removeView(itemView);
                }
                if (null != extraView) {
                    contentContainer.removeView(extraView);
                    notification.content.releaseView();
                }
                notification = null;
                extraView = null;
            }
        }

        @Override
        public void onClick(View v) {
            // Debounce: a click sets clickPending and a delayed task clears it after 1000 ms, so
            // further clicks within that second are ignored.
            if (clickPending) {
                return;
            }

            TaskRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickPending = false;
                }
            }, 1000L);

            clickPending = true;
            PendingIntent pi = null;
            if (null != notification) {
                // Only the row, its content area or a view with id next carry the notification's
                // intent; any other view leaves pi null and nothing is sent.
                if ((v == itemView) || (v == contentContainer) || (v.getId() == R.id.next)) {
                    pi = notification.intent;
                }
            }
            else {
                // An unbound holder ignores the click, but clickPending still stays set until the
                // timer clears it.
                return;
            }
            if (null != pi) {
                // Recorded before sending so that onResume, which runs when the user returns, can
                // tell whether the battery reminder was the one opened.
                lastClickedId = notification.id;
                Logger.debug("NotificationsFragment", "mClickedNtfId:" + lastClickedId);
                // The report is sent only after a successful send; a failed send is logged at
                // debug level and no report goes out.
                try {
                    pi.send();
                    reportNotificationClick(notification.id, notification.priority);
                } catch (Exception e) {
                    if (Logger.isLoggable("NotificationsFragment", 3)) {
                        Logger.debug("NotificationsFragment", "onClick(" + notification.toString() + "), send: " + pi.toString(), e);
                    }
                }
            }
        }
    }

    /**
     * Pairs an entry with its row holder. generation is the value of updateGeneration from the
     * last update that still found this id in the center.
     */
    private static class ListItem {
        com.zenrivio.notificationtray.NotificationEntry data;
        NotificationsFragment.NotificationViewHolder holder;
        int generation;

        ListItem(NotificationCenter notificationCenter, com.zenrivio.notificationtray.NotificationEntry d, int gen) {
            data = d;
            generation = gen;
            holder = new NotificationViewHolder(notificationCenter);
        }
    }

    private NotificationCenter notificationCenter;
    private LayoutInflater inflater;
    private View emptyView;
    private View notiContent;
    private ViewGroup container;
    private TextView summary;
    private LinearLayout notificationsList;
    private LinearLayout recommendationsList;
    private View recommendationsContainer;
    private View notificationsContainer;
    private static Context appContext;
    /**
     * Loaded from resources in onCreateView; it stays 0 until then.
     */
    private int ignoreBatteryNtfId = 0;

    /**
     * itemsById and items hold the same ListItems: update adds to both, and refresh removes stale
     * items from both together.
     */
    private final SparseArray<ListItem> itemsById = new SparseArray<>();
    private final ArrayList<ListItem> items = new ArrayList<>();
    /**
     * Incremented on every update; an item whose generation lags behind is no longer in the center
     * and is removed in refresh.
     */
    private int updateGeneration = 0;
    protected int layoutRes = R.layout.notifications_fragment;

    /**
     * Bound to the main looper so that refresh, which touches views, runs on the UI thread when
     * update is called from another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_REFRESH == msg.what) {
                refresh();
            }
        }
    };
    private static final int MSG_REFRESH = 1;

    /**
     * Besides finding the views, this stores the static application context and the center
     * singleton that the holders and report code rely on, and registers this fragment for
     * child-add and child-remove events on both lists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notifications_fragment, c, false);
        appContext = getActivity().getApplicationContext();
        notificationCenter = NotificationCenter.getInstance(getActivity());
        this.inflater = inflater;

        emptyView = rootView.findViewById(R.id.empty);
        notiContent = rootView.findViewById(R.id.noti_content);
        summary = rootView.findViewById(R.id.summary);
        container = rootView.findViewById(R.id.container);
        notificationsContainer = rootView.findViewById(R.id.notifications_container);
        notificationsList = rootView.findViewById(R.id.notifications);
        notificationsList.setOnHierarchyChangeListener(this);
        recommendationsContainer = rootView.findViewById(R.id.recommendations_container);
        recommendationsList = rootView.findViewById(R.id.recommendations);
        recommendationsList.setOnHierarchyChangeListener(this);
        ignoreBatteryNtfId = appContext.getResources().getInteger(R.integer.ws_ntf_ignore_optimization_reminder_id);
        Logger.debug("NotificationsFragment", "mIgnoreBatteryNtfId=" + ignoreBatteryNtfId);
        return rootView;
    }

    @Override
    public void onResume() {
        Logger.debug("NotificationsFragment", "onResume");
        super.onResume();
        refresh();
        // The 0 check stops a toast from appearing when no click happened and the reminder id is
        // also 0. Resetting afterwards makes the toast appear at most once per click.
        if (lastClickedId == ignoreBatteryNtfId && 0 != lastClickedId) {
            showIgnoreOptimizationToast();
        }
        lastClickedId = 0;
    }

    private void showIgnoreOptimizationToast() {
        int toastMessage;
        // The toast text reflects whether the app is currently exempt from battery optimizations.
        if (PermissionUtils.isIgnoringBatteryOptimizations(appContext)) {
            toastMessage = R.string.ignore_optimization_ntf_toast_ignored;
        } else {
            toastMessage = R.string.ignore_optimization_ntf_toast_not_ignored;
        }
        MessageToast.makeText(appContext, appContext.getResources().getString(toastMessage), 1).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Calling update directly syncs the lists with the center's current entries at once;
        // update ignores both of its arguments.
        notificationCenter.addObserver(this);
        update(null, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped, the center's changes are not seen until the next onStart runs update
        // again.
        notificationCenter.deleteObserver(this);
    }

    @Override
    public void onDestroyView() {
        // Holds the same lock as update and refresh, so no merge or rebind can run while rows are
        // being torn down. Setting container to null makes any later update return early.
        synchronized (this) {
            for (ListItem item : items) {
                item.holder.unbind();
            }
            itemsById.clear();
            items.clear();

            inflater = null;
            emptyView = null;
            notiContent = null;
            container = null;
            recommendationsList.setOnHierarchyChangeListener(null);
            notificationsList.setOnHierarchyChangeListener(null);
        }
        super.onDestroyView();
    }

    /**
     * doRefresh starts true when the count differs, which covers removals. For example, with 3
     * known items and 2 entries in the center, no entry is new, yet the refresh still runs and
     * drops the unstamped item. An identical entry object is only restamped. A replaced entry is
     * re-sorted if its priority changed, and any new or replaced entry forces a refresh.
     */
    @Override
    public void update(Observable o, Object arg) {
        boolean doRefresh = false;
        synchronized (this) {
            if (null == container)
                return;

            ++updateGeneration;

            com.zenrivio.notificationtray.NotificationEntry[] ntfs = notificationCenter.getNotifications();
            doRefresh = ntfs.length != itemsById.size();
            for (com.zenrivio.notificationtray.NotificationEntry ntf : ntfs) {
                ListItem item = itemsById.get(ntf.id);
                if (null == item) {
                    item = new ListItem(notificationCenter, ntf, updateGeneration);
                    itemsById.put(ntf.id, item);
                    insertSorted(item);
                } else {
                    item.generation = updateGeneration;
                    if (item.data == ntf) {
                        continue;
                    } else {
                        int oldUrgency = item.data.priority;
                        item.data = ntf;
                        if (oldUrgency != ntf.priority) {
                            items.remove(item);
                            insertSorted(item);
                        }
                    }
                }
                doRefresh = true;
            }

            if (doRefresh) {
                // Off the main thread, at most one MSG_REFRESH is queued (hasMessages guards
                // against duplicates), and the direct call below is skipped.
                if (handler.getLooper().getThread().getId() != Thread.currentThread().getId()) {
                    doRefresh = false;
                    if (!handler.hasMessages(MSG_REFRESH)) {
                        handler.sendEmptyMessage(MSG_REFRESH);
                    }
                }
            }
        }

        // Called after leaving the lock; refresh takes the same lock itself.
        if (doRefresh) {
            refresh();
        }
    }

    /**
     * First pass: find the ad and no-ad entries by resource id and move them to the front, with
     * the ad at 0 and the no-ad right after it, or at 0 when there is no ad. For example, with the
     * ad at index 2 and the no-ad at 4, the result is ad, no-ad, then the rest, and preserveCount
     * becomes 2. Moving items here does not move rows already on screen; positions only apply when
     * a row is bound.
     */
    protected void refresh() {
        synchronized (this) {
            final int severeQuota = notificationCenter.getSevereQuota();
            ListIterator<ListItem> itr = items.listIterator();

            int index = 0;
            int noAdPos = -1;
            int adPos = -1;
            while (itr.hasNext()) {
                ListItem item = itr.next();
                if (item.data.id == getResources().getInteger(R.integer.ntf_monitization_no_ad)) {
                    noAdPos = index;
                }
                else if (item.data.id == getResources().getInteger(R.integer.ntf_monitization_ad)) {
                    adPos = index;
                }
                index++;
            }

            int preserveCount = 0;
            int preservePos = -1;
            int noAdNtfPos = -1;

            if (adPos >= 0) {
                ListItem  item = items.get(adPos);
                items.remove(adPos);
                items.add(0, item);
                preservePos = 0;
                preserveCount++;
            }

            if (noAdPos >= 0) {
                ListItem item = items.get(noAdPos);
                items.remove(noAdPos);
                noAdNtfPos = preservePos + 1;
                items.add(noAdNtfPos, item);
                preserveCount++;
            }


            itr = items.listIterator();
            while (itr.hasNext()) {
                ListItem item = itr.next();
                // Items that are current and already show their data are skipped. Stale ones are
                // unbound and dropped from both collections, and changed or new ones are unbound
                // (a no-op if never bound) and then bound again below.
                if (item.generation != updateGeneration || item.data != item.holder.notification) {
                    item.holder.unbind();
                    if (item.generation != updateGeneration) {
                        itemsById.remove(item.data.id);
                        itr.remove();
                        continue;
                    }
                } else {
                    continue;
                }

                LinearLayout list = null;
                // Priorities at or above the center's severe quota go to the notifications list;
                // all others go to the recommendations list.
                if (item.data.priority >= severeQuota) {
                    list = notificationsList;
                } else {
                    list = recommendationsList;
                }
                // The ad row is inserted at preservePos and the no-ad row at noAdNtfPos. Other
                // preserved rows go right after these, at preserveCount, and the remaining rows
                // are appended.
                if(item.data.id == getResources().getInteger(R.integer.ntf_monitization_ad))
                {
                    item.holder.bind(item.data, inflater, list, preservePos);
                }
                else if(item.data.id == getResources().getInteger(R.integer.ntf_monitization_no_ad)) {
                    item.holder.bind(item.data, inflater, list, noAdNtfPos);
                }
                else if(item.data.preserved) {
                    item.holder.bind(item.data, inflater, list, preserveCount);
                }
                else {
                    item.holder.bind(item.data, inflater, list, -1);
                }
            }

            // The empty view and the content area are shown exclusively, depending on whether any
            // items remain.
            if (null != emptyView) {
                if (items.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    if (null != notiContent) {
                        notiContent.setVisibility(View.GONE);
                    }
                } else {
                    if (null != notiContent) {
                        notiContent.setVisibility(View.VISIBLE);
                    }
                    emptyView.setVisibility(View.GONE);
                }
            }

            // The singular guideline text is used only when exactly one item is listed.
            if (null != summary) {
                summary.setText(1 == items.size() ?
                        R.string.notification_guideline_one :
                        R.string.notification_guideline_multiple);
            }
        }
    }

    /**
     * Keeps items in descending priority order, placing the new item before the first one whose
     * priority is less than or equal to its own. For example, inserting 5 into priorities 9,5,5,2
     * puts it at index 1, ahead of the older 5s.
     */
    private void insertSorted(ListItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).data.priority <= item.data.priority) {
                items.add(i, item);
                return;
            }
        }

        items.add(item);
    }

    /**
     * When a row is added to either list, the list's parent container is made visible if it was
     * hidden.
     */
    @Override
    public void onChildViewAdded(View parent, View child) {
        if (null == parent)
            return;

        if ((parent.getId() == R.id.notifications) || (parent.getId() == R.id.recommendations)) {
           if ((parent.getParent() != null) && (((ViewGroup)parent.getParent()).getVisibility() != View.VISIBLE)) {
               ((ViewGroup)parent.getParent()).setVisibility(View.VISIBLE);
           }
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        if (null == parent)
            return;

        if ((parent.getId() == R.id.notifications) || (parent.getId() == R.id.recommendations)) {
            if(((ViewGroup)parent).getChildCount() <= 1){
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
         }
    }

    /**
     * Only two ids produce a report; any other id sends nothing. For the buy notification, the
     * trigger is Critical when bi reaches the configured minimum high-priority level. For example,
     * a level of 7 and bi 8 give "Go Premium Critical Notification", while bi 6 gives Important.
     * Both reports are sent only when the session is enabled.
     */
    private static void reportNotificationClick(int ntfId, int bi){
        if(ntfId == NotificationsFragment.appContext.getResources().getInteger(R.integer.ap_ntf_new_app_id)) {
            ReportSession session = new ReportSessionImpl(appContext);
            if (session.isEnabled()) {
                Report report = ReportFactory.createReport("event");
                report.putField("event", "privacy_notification_data_exposure");
                report.putField("category", "Data Exposure");
                report.putField("action", "Notification Selected");
                report.putField("feature", "Privacy");
                report.putField("screen", "Application - Notification Center");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                session.send(report);
                Logger.debug("REPORT", "reportEventNotificationSelected");
            }
        }
        else if(ntfId == NotificationsFragment.appContext.getResources().getInteger(R.integer.ws_ntf_buy_id)) {
            int priority = ConfigManager.getInstance(NotificationsFragment.appContext).getIntConfig(ConfigManager.Configuration.MIN_HIGH_PRIORITY_NOTIFICATION_LEVEL);
            String category = "Important";
            if(bi >= priority)
                category = "Critical";

            ReportSession session = new ReportSessionImpl(appContext);
            if (session.isEnabled()) {
                Report report = ReportFactory.createReport("event");
                report.putField("event", "payment_flow_trigger");
                report.putField("feature", "General");
                report.putField("category", "Payment");
                report.putField("action", "Payment Triggered");
                report.putField("trigger", "Go Premium " + category + " Notification");
                report.putField("interactive", String.valueOf(true));
                report.putField("userInitiated", String.valueOf(true));
                session.send(report);
            }
        }
    }
}
