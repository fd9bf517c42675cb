/*
 * Drives the main scan tile. onCreateView binds the views, wires a tap on the background to a
 * SCAN_START action and clears the stored scan-running flag. Each onResume creates a new
 * ScanUIHandler whose reporter returns the screen to the shield progress look on reset. It then
 * marks the scan screen visible and chooses what to show from the launch type, the launch source,
 * and the shared ScanGlobals.scanState and threatList. Pulse animation and shield view changes are
 * posted through TaskRunner rather than applied in place.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.fragment.toolkit.FeatureCategory;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.mms.resources.R;
import com.zenrivio.utils.AppDataItem;
import com.zenrivio.utils.ScanGlobals;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.utils.ScanScreenState;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.scan.ScanState;
import com.quavevex.suite.scan.ScanViewHelper;
import com.quavevex.suite.scan.UIHandlers.ScanUIHandler;
import com.quavevex.suite.scan.listeners.ThreatLevelReporter;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Main scan tile. Scan state lives in the static ScanGlobals.scanState and the static threatList,
 * so it is shared beyond this fragment instance.
 */
public class MainScanFragmentX extends TileFeatureFragment {
    private Context context;
    private View rootView;
    private TextView titleView, statusView, shieldStatusView, threatCountView, removeAllButton,
            lastScanDateView, startAgainButton;
    private ImageView logoView, cancelButton, wifiImage, pulseImage;
    private RelativeLayout scanBackground;
    private Animation pulseAnimation;
    private View animationView;
    private FrameLayout scanFrame;
    public static ArrayList<AppDataItem> threatList = new ArrayList<AppDataItem>();
    /**
     * Replaced on every onResume by startScanUi; the click listener uses whichever instance is
     * current.
     */
    private ScanUIHandler scanUiHandler;

    public enum ActionEvent {
        SCAN_START,
        SCAN_AGAIN,
        SCAN_CANCEL,
        BACK_KEY,
        FIX_ALL
    }// This enum contains all possible Actions that can trigger an event on Main
    // Scan Page

    private View.OnClickListener scanClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            scanUiHandler.handleAction(ActionEvent.SCAN_START);
        }
    };

    @Override
    protected void onInitializeAttributes(Context appContext) {
        super.onInitializeAttributes(appContext);
        mAttrLayout = R.layout.main_scan_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // super inflates the layout chosen in onInitializeAttributes, which all the lookups below
        // depend on.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        context = this.getActivity().getApplicationContext();
        titleView = rootView.findViewById(R.id.main_scan_title);
        titleView.setText(R.string.start_scan_title);
        statusView = (TextView) rootView.findViewById(R.id.main_scan_status);
        shieldStatusView = (TextView) rootView.findViewById(R.id.main_scan_shield_status);
        logoView = rootView.findViewById(R.id.img_logo);
        cancelButton = (ImageView) rootView.findViewById(R.id.scan_cancel);
        scanBackground = rootView.findViewById(R.id.img_main_scan_bg);
        animationView = rootView.findViewById(R.id.img_animation_movement);
        scanFrame = rootView.findViewById(R.id.bg_scan_frame);
        startAgainButton = (TextView) rootView.findViewById(R.id.btn_scan_start_again);
        removeAllButton = (TextView) rootView.findViewById(R.id.btn_remove_all_threats);
        lastScanDateView = (TextView) rootView.findViewById(R.id.tv_last_scan_date);
        ScanViewHelper.initStatusViews(statusView, lastScanDateView);
        threatCountView = (TextView) rootView.findViewById(R.id.tv_threat_count);
        wifiImage = (ImageView) rootView.findViewById(R.id.img_wifi_connecting);
        pulseImage = (ImageView) rootView.findViewById(R.id.img_shield_pulse_animation);
        scanBackground.setOnClickListener(scanClickListener);
        // Each new view starts with the stored scan-running flag set to false.
        SettingsStore.getInstance(context).setScanRunning(false);
        return rootView;
    }

    /**
     * Always restore the scan state
     */
    private void restoreScanState() {
        startScanUi();
    }

    /**
     * To start the scan UI functionality
     */
    public void startScanUi() {
        // Each call stores a new handler in scanUiHandler in place of the previous one, then
        // attaches this fragment's reporter to it.
        scanUiHandler = new ScanUIHandler();
        initScanHandler();
    }

    @Override
    public void onResume() {
        super.onResume();

        restoreScanState();
        ScanScreenState.isVisible = true;
        // Automatic and widget launches set the state to 1 and update the views only if a result
        // exists. A premium_feature_key extra only stores the premium flag. All other launches
        // that did not come from outside the app are handled in the last branch.
        boolean scanLaunchedExternally = ScanLauncher.isLaunchedExternally(getActivity());
        String type = ScanLauncher.getScanType(context);
        if (type.equalsIgnoreCase("DeviceScanAuto") || type.equalsIgnoreCase("DeviceScanWidget")) {
            ScanGlobals.scanState = 1;
            if (ScanViewHelper.hasScanResult()) {
                updateScanViews();
            }
        } else if (!TextUtils.isEmpty(getActivity().getIntent().getStringExtra("premium_feature_key"))) {
            SettingsStore.getInstance(getActivity()).setPremiumScan(true);
        } else if (!scanLaunchedExternally) {
            // States 4 and 2 both end as 2, and no view is updated.
            if (ScanGlobals.scanState == 4 || ScanGlobals.scanState == 2) {
                ScanGlobals.scanState = 2;
            } else {
                if (ScanViewHelper.hasScanResult()) {
                    // When a result exists, the update is posted. A non-empty threatList sets the
                    // state to 6 and shows the count and shield status. An empty one sets the
                    // state to 1 unless it is 9, and starts the pulse.
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            if (threatList.size() > 0) {
                                ScanGlobals.scanState = 6;
                                ScanViewHelper.showThreatCount(threatList, threatCountView);
                                ScanViewHelper.updateShieldStatus(getActivity(), shieldStatusView, threatList);
                            } else {
                                if (ScanGlobals.scanState != 9) {
                                    ScanGlobals.scanState = 1;
                                }
                                startPulseAnimation();
                            }
                            ScanViewHelper.updateScanTexts(getActivity().getApplicationContext(), threatList,
                                    titleView, statusView, lastScanDateView, true, false);
                            ScanViewHelper.updateShieldStatus(getActivity(), shieldStatusView, threatList);
                            // The last scan date replaces the status text only when a scan time
                            // was stored and no scan is running.
                            if (SettingsStore.getInstance(getActivity()).getLastScanTime() != 0
                                    && !ScanState.isScanInProgress(getActivity())) {
                                ScanViewHelper.showLastScanDate(lastScanDateView);
                                statusView.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    // Without a stored result, the layout is built directly from threatList.
                    ScanViewHelper.updateScanLayout(getActivity(), threatList, scanBackground, logoView,
                            true, startAgainButton, threatCountView, shieldStatusView, pulseImage, removeAllButton);
                }
            }
        }
    }

    public void startPulseAnimation() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {

                // Loads a new animation each time and keeps it in pulseAnimation so
                // cancelPulseAnimation can stop it.
                pulseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shield_pulse_animation);
                pulseImage.startAnimation(pulseAnimation);
            }
        });
    }


    public void cancelPulseAnimation() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is cancelled unless this instance started a pulse; in that case the
                // image's own animation is also cancelled and cleared.
                if (pulseAnimation != null) {
                    pulseAnimation.cancel();
                    if (pulseImage.getAnimation() != null) {
                        pulseImage.getAnimation().cancel();
                        pulseImage.clearAnimation();
                    }
                }

            }
        });
    }


    /**
     * To update the scan window with the proper views based on scan state
     */
    private void updateScanViews() {
        // With threats, the pulse stops, the status line hides and the state becomes 6; with none,
        // the pulse starts. In both cases the cancel and wifi views are hidden before the layout
        // and texts are rebuilt.
        if (threatList.size() > 0) {
            cancelPulseAnimation();

            statusView.setVisibility(View.GONE);
            ScanGlobals.scanState = 6;
        } else {
            startPulseAnimation();
        }
        cancelButton.setVisibility(View.GONE);
        wifiImage.setVisibility(View.GONE);
        ScanViewHelper.updateScanLayout(getActivity(), threatList,
                scanBackground, logoView, true, startAgainButton, threatCountView, shieldStatusView, pulseImage, removeAllButton);
        ScanViewHelper.updateScanTexts(getActivity().getApplicationContext(), threatList,
                titleView, statusView, lastScanDateView, true, false);
    }

    /**
     * To show the Main window again with proper views if any threats found
     */

    private void resetToShield() {
        // Switches to the progress shield, stops the pulse and hides the shield status; the
        // handler's onScanReset calls it.
        showShieldProgress();
        cancelPulseAnimation();
        setShieldStatusVisibility(View.GONE);
    }

    /**
     * To initialize the handlers to listen to the service level events and UI level events
     */
    private void initScanHandler() {
        // The reporter connects handler events to this fragment: a threat-level change goes to
        // onThreatUpdate, and a reset goes to resetToShield.
        scanUiHandler.setDependencies(context, new ThreatLevelReporter() {
            @Override
            public void onThreatLevelChanged(final ScanUIHandler.ThreatType threatType) {
                onThreatUpdate();
            }

            @Override
            public void onScanReset() {
                resetToShield();
            }
        });
    }

    private void setShieldStatusVisibility(int visibility) {
        shieldStatusView.setVisibility(visibility);
    }

    public void showShieldProgress() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable hands the view changes to the activity's UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pulseImage.setVisibility(View.GONE);
                        scanFrame.setVisibility(View.VISIBLE);
                        logoView.setImageResource(R.drawable.ic_scan_progress__shield);
                    }
                });
            }
        });
    }

    private void onThreatUpdate() {

    }

    /**
     * Tile metadata: the feature is "vsm" and the title is fixed, while category, target intent
     * and icons return null or 0.
     */
    @Override
    public String getFeatureUri(Context context) {
        return "vsm";
    }

    @Override
    public CharSequence getTileTitle(Context appContext) {
        return "Quick Scan";
    }

    @Override
    public FeatureCategory getFeatureCategory() {
        return null;
    }

    @Override
    public String getTargetIntent(Context appContext) {
        return null;
    }

    @Override
    public int getTileIcon(Context appContext) {
        return 0;
    }

    @Override
    public int getTileTipIcon(Context appContext) {
        return 0;
    }

    @Override
    public boolean showEmptyView() {
        return false;
    }
}
