/*
 * Visibility is driven by the shared RenewalState: the fragment observes it while started, and any
 * close path writes false back to it instead of hiding the view directly. Once the banner becomes
 * visible, an auto-close runnable is posted on TaskRunner, and shownTimestamp marks that the timer
 * is armed. The timestamp is saved with the instance state, so a recreated fragment posts only the
 * remaining delay. The rate button and summary appear only when the rate-the-app config is on.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * The renewal succeeded banner. It is hidden automatically after a configured
 * delay once shown. Where supported, it also contains a "Rate us" button that
 * opens the app store page of this application.
 */
public class RenewalSucceedBannerFragment extends BannerFragment implements
        View.OnClickListener, Observer {
    
    /**
     * Held for the fragment's lifetime; observers are added in onStart and removed in onStop.
     */
    private final RenewalState renewalState;

    private final Runnable autoCloseTask;
    /**
     * Holds a System.nanoTime value while auto-close is armed, and 0 otherwise.
     */
    private long shownTimestamp;
    private long autoCloseDelay;
    private final Runnable showTask;
    private TextView summaryView;

    private Button rateButton;

    private View bannerView;

    public RenewalSucceedBannerFragment() {
        renewalState = RenewalState.getInstance();
        autoCloseTask = new Runnable() {
            @Override
            public void run() {
                // Clears the shared flag, so every observer, this one included, hides through
                // update.
                renewalState.setBannerVisible(false);
            }
        };
        shownTimestamp = 0;
        showTask = new Runnable() {
            @Override
            public void run() {
                startAutoClose();
            }
        };
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.renewal_succeed_banner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();
        final ConfigManager configManager = ConfigManager.getInstance(activity);
        // The config is in seconds: 10 gives 10000 ms. The multiplication is done in int before
        // widening to long.
        autoCloseDelay = configManager
                .getIntConfig(ConfigManager.Configuration.ODT_RENEWAL_AUTO_CLOSE_TIME) * 1000;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        bannerView = super.onCreateView(inflater, container, savedInstanceState);
        rateButton = bannerView.findViewById(R.id.rate);
        summaryView = bannerView.findViewById(R.id.summary);
        setTitle(getString(R.string.ws_renewal_succeed_title));
        setSummary(getString(R.string.ws_renewal_succeed_summary,
                PreferenceReader.getString(getActivity(),"product_name")));
        // When rating is off, the summary view is hidden along with the button, even though its
        // text was just set.
        if (ConfigManager.getInstance(getActivity()).isRateTheAppShown()) {
            if (rateButton != null) {
                rateButton.setOnClickListener(this);
            }
        } else {
            
            if (rateButton != null) {
                rateButton.setVisibility(View.GONE);
            }
            if (summaryView != null) {
                summaryView.setVisibility(View.GONE);
            }
        }
        return bannerView;
    }

    /*
     * Rate us
     */
    @Override
    public void onClick(View v) {
        if (v != null && v.getId() == R.id.rate) {
            final Activity activity = getActivity();
            if (activity != null) {
                // The store URI is the prefix from getStoreUrlPrefix followed by the package name.
                // NEW_TASK is set on the intent.
                activity.startActivity(new Intent(
                        Intent.ACTION_VIEW)
                        .setData(
                                Uri.parse(getStoreUrlPrefix()
                                        + activity.getPackageName()))
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        // Any click on the banner closes it, not only the rate button.
        hideBanner();
    }

    private void reportBannerShown() {
        ReportSession session = new ReportSessionImpl(getContext());
        // Nothing is sent when the session is disabled.
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("screen");
            report.putField("feature", "General");
            report.putField("screen", "Payment - Order Complete - Banner");
            report.putField("userInitiated", "");
            report.putField("desired","true");
            session.send(report);
        }

    }
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mfe:renewal:timestamp", this.shownTimestamp);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            this.shownTimestamp = savedInstanceState.getLong(
                    "mfe:renewal:timestamp");
            if (0L != this.shownTimestamp) {
                // Remaining delay in ms is autoCloseDelay minus elapsed nanoseconds / 1,000,000.
                // Example: 10000 − 4000 posts after 6000 ms; an overdue timer gets 0 and closes at
                // once.
                final long diff = autoCloseDelay
                        - (System.nanoTime() - shownTimestamp) / 1000000L;
                TaskRunner.postDelayed(autoCloseTask, (diff < 0 ? 0 : diff));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        renewalState.addObserver(this);
        // Syncs with the state immediately, since a change may have happened while stopped.
        this.update(null, null); // to set visibility
    }

    @Override
    public void onStop() {
        super.onStop();
        renewalState.deleteObserver(this);
    }

    @Override
    public void onDestroyView() {
        final FragmentActivity activity = getActivity();
        // If the activity is finishing while the banner is on screen, the shared flag is cleared
        // so the banner does not come back later.
        if (activity.isFinishing() && getView().getVisibility() == View.VISIBLE) {
            renewalState.setBannerVisible(false);
        }
        // Removes the pending close so it cannot fire after the view is gone.
        this.cancelAutoClose();
        super.onDestroyView();
    }

    @Override
    protected void onVisibilityChanged(final int visibility) {
        super.onVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            startAutoClose();
            reportBannerShown();
        } else {
            cancelAutoClose();
        }
    }

    @Override
    protected void hideBanner() {
        renewalState.setBannerVisible(false);
    }

    @Override
    public void update(final Observable o, final Object arg) {
        Activity activity = getActivity();
        if (activity != null) {
            final boolean shouldShow = renewalState.isBannerVisible();
            // Toggles only when the current state is wrong. If the banner should show and already
            // does, showTask on the UI thread makes sure the timer is armed.
            if (shouldShow == isHidden()) {
                setHidden(!shouldShow);
            } else if (shouldShow) {
                activity.runOnUiThread(showTask);
            }
        }
    }

    private void startAutoClose() {
        // The zero check keeps repeated calls from posting a second close; cancelAutoClose resets
        // it to 0.
        if (0L == this.shownTimestamp) {
            this.shownTimestamp = System.nanoTime();
            TaskRunner.postDelayed(autoCloseTask, autoCloseDelay);
        }
    }

    private void cancelAutoClose() {
        TaskRunner.remove(autoCloseTask);
        this.shownTimestamp = 0;
    }

    public static boolean isAmazonDevice() {
        return CommonPhoneUtils.isAmazonDevice();
    }

    public String getStoreUrlPrefix() {
        // Uses the alternate store scheme when either CommonPhoneUtils check is true, and
        // otherwise the market details scheme.
        return (isAmazonDevice() || CommonPhoneUtils.isInstalledFromAmazon(getActivity())) ? "amzn://apps/android?p=" : "market://details?id=";
    }
}
