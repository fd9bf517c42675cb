/*
 * Shows or hides a slide-out drawer entry depending on a config flag, the "user_registered"
 * preference, an initialization state and the license type, and opens the drawer when tapped.
 * updateDrawerVisibility decides visibility and runs on resume, on license change and on
 * notification from a shared observable; the latter two post refreshRunnable to the UI thread. On
 * the first pre-draw where the drawer arrow has a height, adjustBannerPosition pulls the main pane
 * down under the arrow and brings a bottom banner to the front. firstShowDone and mainContainer
 * carry state between these calls.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvavo.cdc.CdcEventSender;
import com.alvavo.cdc.CdcInitState;
import com.alvavo.csp.CDCInitializeObserver;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.MainActivity;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.launch.LaunchIntents;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.wsstorage.ConfigManager;
import com.quavevex.suite.R;

import java.util.Observable;
import java.util.Observer;

public class CDCSliderFragment extends EntryFragment implements View.OnClickListener, LicenseListener, Observer
{
    /**
     * Set the first time the drawer is found active, so reportDrawerShown fires at most once per
     * fragment instance, not on every resume.
     */
    private boolean firstShowDone = false;
    
    /**
     * The ViewGroup that holds the banner; written by adjustBannerPosition and overwritten by
     * findBottomBanner when the banner is found higher up.
     */
    private ViewGroup mainContainer = null;
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrLayout = R.layout.cdc_fragment;
        // The launch action depends on the license, so takeAction and onLicenseChanged read it
        // again instead of relying on this value.
        mAttrIntent =  LaunchIntents.getCdcIntentAction(context);
        Logger.debug("CDCSliderFragment", "Intent action to launch: " + mAttrIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	final View result = super.onCreateView(inflater, container, savedInstanceState);
    	
    	Logger.debug("CDCSliderFragment", "onCreateView: ");

        final ImageView arrow = result.findViewById(R.id.drawer_handle_arrow);

        // Layout size is unknown in onCreateView, so the adjustment waits for a pre-draw pass. The
        // listener removes itself only once the height is positive, so it retries on each frame
        // until the arrow is measured. Returning true lets every frame draw.
        arrow.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                try {
                    int height = arrow.getMeasuredHeight();
                    if (height > 0) {
                        Logger.debug("CDCSliderFragment", "arrow height: " + height);

                        // The inner try makes sure the listener is still removed when the
                        // adjustment throws, so a failing layout is not retried every frame.
                        try {
                        	adjustBannerPosition(height, result);
                        }
                        catch(Exception e) {
                            Logger.debug("CDCSliderFragment", "err: " + e.toString());
                        }
                        arrow.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                }
                catch(Exception e2) {
                    Logger.debug("CDCSliderFragment", "err in predraw: : " + e2.toString());
                }
                return true;
            }
        });

    	// Registers only while the shared observer has no observers at all; if any other observer
    	// is already attached, this fragment gets no init notifications.
    	if(CDCInitializeObserver.getInstance(getActivity()).countObservers() == 0) {
            CDCInitializeObserver.getInstance(getActivity()).addObserver(this);

            Logger.debug("CDCSliderFragment", "Added observer.");
    	}

    	return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CDCInitializeObserver.getInstance(getActivity()).deleteObserver(this);

        Logger.debug("CDCSliderFragment", "Deleted observer.");
    }

    /**
     * Lays the main pane under the drawer arrow. It starts from the grandparent of the fragment
     * view, then uses the banner's container for the pane lookup. The bottom margin becomes -(top
     * + 10): an arrow 40 px high gives -50, so the pane extends 50 px past its bottom anchor.
     */
    private void adjustBannerPosition(int top, View view) {
        Logger.debug("CDCSliderFragment", "Set top: " + top);

        if(view != null) {
            Logger.debug("CDCSliderFragment", "view not null");
            ViewGroup cont = (ViewGroup) view.getParent();

            if(cont != null) {
                Logger.debug("CDCSliderFragment", "cont not null");
                
                // findBottomBanner may replace this value with the container where the banner was
                // found, and the pane lookup below uses the replaced value.
                mainContainer = (ViewGroup) cont.getParent();

                if(mainContainer != null) {
                    Logger.debug("CDCSliderFragment", "main not null");

                    View banner = findBottomBanner(mainContainer);

                    if(banner != null) {
                        Logger.debug("CDCSliderFragment", "banner not null");

                        View mainPane = mainContainer.findViewById(R.id.mainPaneScroll);

                        if(mainPane != null) {
                            Logger.debug("CDCSliderFragment", "main pane not null");

                            if(mainPane instanceof ScrollView) {
                                Logger.debug("CDCSliderFragment", "instance of scroll view");

                                ScrollView scrollView = mainContainer.findViewById(R.id.mainPaneScroll);
                       
                                // The cast needs the pane to sit in a RelativeLayout; otherwise
                                // the ClassCastException is caught and logged by the pre-draw
                                // listener.
                                RelativeLayout.LayoutParams rConP  = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
                                rConP.bottomMargin = -(top+10);
                                scrollView.setLayoutParams(rConP);
                            }
                            else if(mainPane instanceof LinearLayout) {
                                Logger.debug("CDCSliderFragment", "instance of LL");
                                LinearLayout linearLayout = mainContainer.findViewById(R.id.mainPaneScroll);
                       
                                RelativeLayout.LayoutParams rConP  = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
                                rConP.bottomMargin = -(top+10);
                                linearLayout.setLayoutParams(rConP);
                            }

                            // The pane now overlaps the banner, so the banner is raised in drawing
                            // order, then laid out and redrawn.
                            mainContainer.bringChildToFront(banner);

                            Logger.debug("CDCSliderFragment", "brought to front");

                            banner.requestLayout();

                            Logger.debug("CDCSliderFragment", "req lay");

                            banner.invalidate();

                            Logger.debug("CDCSliderFragment", "inval");
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches the container's subtree for the banner, then climbs one ancestor per recursive call
     * until the banner is found or the parent is no longer a ViewGroup, which returns null. Any
     * exception is logged and the result found so far is returned.
     */
    private View findBottomBanner(ViewGroup container) {
        View result = null;
        
        try {
            result = container.findViewById(R.id.bottomBanner);

            if(result != null)
                mainContainer = container;
            else {
                if(container.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) container.getParent();

                    if(parent != null) {
                        View banner = parent.findViewById(R.id.bottomBanner);
                        if(banner == null)
                            result = findBottomBanner(parent);
                        else {
                            result = banner;
                            mainContainer = (ViewGroup) result.getParent();
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            Logger.debug("CDCSliderFragment", "error in getBottomBanner: " + e.toString());
        }
        
        return result;
    }
    
    @Override
    public void onResume() {
        super.onResume();

        Logger.debug("CDCSliderFragment", "onresume");
        // The listener is added on resume and removed in onPause, so license changes are handled
        // only while the fragment is resumed. Visibility is also rechecked here, since state may
        // have changed while paused.
        new LicenseManager(getActivity()).addListener(this);
        updateDrawerVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        new LicenseManager(getActivity()).removeListener(this);
    }

    @Override
    public boolean takeAction() {
        mAttrIntent =  LaunchIntents.getCdcIntentAction(getActivity());
        Logger.debug("CDCSliderFragment", "Take action, open drawer. Intent action to launch: " + mAttrIntent);

        // The open event is reported before the base class launches the intent.
        reportConsoleOpen();

        return super.takeAction();
    }
    
    @Override
    public void onLicenseChanged() {

        mAttrIntent =  LaunchIntents.getCdcIntentAction(getActivity());
        Logger.debug("CDCSliderFragment", "onLicenseChanged: " + new LicenseManager(getActivity()).getLicenseType());

        Activity activity = getActivity();
        if(activity != null) {
            // Visibility changes touch views, so the refresh is posted to the UI thread;
            // runOnUiThread runs it at once when already on that thread.
            activity.runOnUiThread(refreshRunnable);
        }
    }

    /**
     * The drawer is active only when all four conditions hold. For example, config enabled, user
     * registered, initialized, license type 2 and not allowed gives false, so the drawer is
     * hidden. When isDrawerAllowed returns true, the initialization and license checks are
     * skipped.
     */
    private final void updateDrawerVisibility() {
        Context ctxt = getActivity();
        if(ctxt != null) {
            Logger.debug("CDCSliderFragment", "Is cdc enabled: "+ConfigManager.getInstance(ctxt).getBoolConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED));
            Logger.debug("CDCSliderFragment", "Is user reg: "+PreferenceReader.getBoolean(ctxt, "user_registered"));
            Logger.debug("CDCSliderFragment", "Is cdc init: "+CdcInitState.getInstance(ctxt).isInitialized());

            int lic = new LicenseManager(ctxt).getLicenseType();
            boolean isDeviceOnStaging = isDrawerAllowed();
            // The drawer is shown only for license types 1, 3 and 4 unless it is always allowed
            boolean isLicActive = ConfigManager.getInstance(ctxt).getBoolConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED) && PreferenceReader.getBoolean(ctxt, "user_registered") && (isDeviceOnStaging || CdcInitState.getInstance(ctxt).isInitialized()) && (lic == 1 || lic == 3 || lic == 4 || isDeviceOnStaging);
            
            Logger.debug("CDCSliderFragment", "is lic active: "+isLicActive);
            
            if(isLicActive && !firstShowDone) {
                Logger.debug("CDCSliderFragment", "in show first time");
                firstShowDone = true;
                reportDrawerShown();
            }
            
            // setHidden is called only when the state differs: active but hidden shows it,
            // inactive but visible hides it.
            if(isLicActive == isHidden())
                setHidden(!isLicActive);
            
        }
    }
    
    /**
     * A public hook a subclass can override; here it returns false, so the initialization and
     * license checks always apply.
     */
    public boolean isDrawerAllowed() {
        return false;
    }
    
    private void reportDrawerShown() {
        Context activity  = getActivity();
        // The class must equal MainActivity exactly, so a subclass of it does not send the event.
        if(activity.getClass().equals(MainActivity.class)) {
        	CdcEventSender.sendEvent(activity, CSPReportEventTask.EventType.genappevent, "showdevicedrawer", "", "", "", "");
        }
    }
    
    private void reportConsoleOpen() {
        ReportSession session = new ReportSessionImpl(getActivity());

        // The report is built and sent only when the session is enabled.
        if(session.isEnabled()) {
            final Report report = ReportFactory.createReport("event");
            report.putField("event", "cross_device_console_open");
            report.putField("category", "Cross Device Console");
            report.putField("action", "Open Console");
            report.putField("feature", "Cross Device Console");
            report.putField("screen", "Cross Device Console - Main Screen");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            session.send(report);
        }
    }

    
    /**
     * One shared runnable serves both the license callback and the observer callback.
     */
    private final Runnable refreshRunnable = new Runnable() {
    	@Override
    	public void run() {
            updateDrawerVisibility();
            Logger.debug("CDCSliderFragment", "updating from lic change");
    	};
    };

    @Override
    public void update(Observable arg0, Object data) {
        Activity activity = getActivity();
        if(activity != null) {
            Logger.debug("CDCSliderFragment", "Observer got notified.");

            activity.runOnUiThread(refreshRunnable);
        }
    }
}
