/*
 * Controls a drawer-handle fragment for the cross device console: it shows or hides itself, fits
 * the layout around its arrow and routes taps. Visibility is recomputed in updateVisibility from
 * build config, pre-install state, registration, console init state, quick-tour state and license
 * type. That check runs on resume, and also through the shared updateRunnable when the license
 * changes or the init observable notifies. On first measurement, the arrow's height pulls the main
 * pane down beneath the bottom banner. takeAction sends unregistered users to phone activation,
 * and analytics events are reported when the console opens and when the drawer is first shown.
 */
package com.alvavo.cdc.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvavo.cdc.CdcInitState;
import com.alvavo.cdc.CdcEventSender;
import com.alvavo.csp.CDCInitializeObserver;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.MainActivity;
import com.zenrivio.cdc.resources.R;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Observable;
import java.util.Observer;

public class CDCSliderFragment extends EntryFragment implements View.OnClickListener,
		LicenseListener, Observer {

	/**
	 * Makes reportDrawerShown fire once per fragment instance, the first time updateVisibility
	 * decides to show the drawer; it is never reset.
	 */
	private boolean shownFirstTime = false;
	/**
	 * Shared by onLicenseChanged and update, which post it with runOnUiThread so the view changes
	 * in updateVisibility run on the UI thread whichever thread delivered the callback.
	 */
	private final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			updateVisibility();
			Logger.debug("CDCSliderFragment", "updating from lic change");
		}
	};

	/* container that holds the bottom banner */
	private ViewGroup mainContainer = null;

	@Override
	protected void onInitializeAttributes(Context context) {
		// Points the inherited attributes at the drawer layout and the intent string for this
		// entry.
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.cdc_fragment;
		mAttrIntent = QuaveVexIntents.SHOW_CDC_DRAWER.toString();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		Logger.debug("CDCSliderFragment", "onCreateView: ");
		/* lets get our arrow in here */
		final ImageView arrow = view.findViewById(R.id.drawer_handle_arrow);
		// The arrow measures 0 until its first layout pass, so this listener retries on every
		// pre-draw until the height is positive, adjusts the margin once and then detaches.
		// Returning true lets each frame draw.
		final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				try {
					final int arrowHeight = arrow.getMeasuredHeight();
					if (arrowHeight > 0) {
						Logger.debug("CDCSliderFragment", "arrow height: " + arrowHeight);
						try {
							adjustBottomMargin(arrowHeight, view);
						} catch (final Exception e) {
							Logger.debug("CDCSliderFragment", "err: " + e.toString());
						}
						// Removed even when adjustBottomMargin threw, so a failed adjustment is
						// not retried.
						arrow.getViewTreeObserver().removeOnPreDrawListener(this);
					}
				} catch (final Exception e) {
					Logger.debug("CDCSliderFragment", "err in predraw: : " + e.toString());
				}
				return true;
			}
		};

		arrow.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

		// Registers only while the shared observable has no observers at all, so at most one
		// observer is added by this path.
		if (0 == CDCInitializeObserver.getInstance(getActivity()).countObservers()) {
			CDCInitializeObserver.getInstance(getActivity()).addObserver(this);
			Logger.debug("CDCSliderFragment", "Added observer.");
		}

		final SettingsStore settingStore = SettingsStore.getInstance(getActivity());
		// A settings flag can hide the arrow outright; the pre-draw listener is still attached.
		if (settingStore.shouldHideDrawerArrow()) {
			arrow.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView so the singleton stops calling back into a
		// destroyed fragment.
		CDCInitializeObserver.getInstance(getActivity()).deleteObserver(this);
		Logger.debug("CDCSliderFragment", "Deleted observer.");
	}

	/*
	 * Pulls the main pane down by the arrow height and brings the bottom
	 * banner to the front.
	 */
	private void adjustBottomMargin( final int arrowHeight, final View view) {
		Logger.debug("CDCSliderFragment", "Set top: " + arrowHeight);
		if (null != view) {
			Logger.debug("CDCSliderFragment", "view not null");
			// Climbs two levels, from the fragment view to its container to the container's
			// parent, to reach the group that holds the banner and the main pane.
			final ViewGroup cont = (ViewGroup) view.getParent();
			if (null != cont) {
				Logger.debug("CDCSliderFragment", "cont not null");
				mainContainer = (ViewGroup) cont.getParent();
				if (null != mainContainer) {
					Logger.debug("CDCSliderFragment", "main not null");
					// findBottomBanner may overwrite mainContainer with the banner's parent, so
					// the mainPaneScroll lookup below searches that group.
					View banner = findBottomBanner(mainContainer);
					if (null != banner) {
						Logger.debug("CDCSliderFragment", "banner not null");
						final View mainpane = mainContainer
								.findViewById(R.id.mainPaneScroll);
						if (null != mainpane) {
							Logger.debug("CDCSliderFragment", "main pane not null");
							if (mainpane instanceof ScrollView) {
								Logger.debug("CDCSliderFragment",
										"instance of scroll view");
								final ScrollView p = (ScrollView) mainContainer
										.findViewById(R.id.mainPaneScroll);
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) p
										.getLayoutParams();
								// Example: with an arrow height of 40 the margin becomes -50
								// pixels, so the pane extends under the handle. The cast assumes a
								// RelativeLayout parent; any ClassCastException reaches the
								// caller's catch and is logged.
								params.bottomMargin = -arrowHeight - 10;
								p.setLayoutParams(params);
							} else if (mainpane instanceof LinearLayout) {
								Logger.debug("CDCSliderFragment",
										"instance of LL");
								final LinearLayout p = (LinearLayout) mainContainer
										.findViewById(R.id.mainPaneScroll);
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) p
										.getLayoutParams();
								params.bottomMargin = -arrowHeight - 10;
								p.setLayoutParams(params);
							}
							// Raising the banner above the overlapping pane keeps it visible;
							// requestLayout and invalidate then apply the new order and margin.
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
	 * Searches the subtree of main for the banner. If it is not there, the search moves up one
	 * ancestor at a time and checks each ancestor's subtree. It returns null at the root, or when
	 * an exception is logged before a match. A match also resets mainContainer to the banner's
	 * parent.
	 */
	private View findBottomBanner(final ViewGroup main) {
		View banner = null;
		try {
			if (null != (banner = main.findViewById(R.id.bottomBanner))) {
				mainContainer = (ViewGroup) banner.getParent();
				return banner;
			}
			if (main.getParent() instanceof ViewGroup) {
				final ViewGroup pView = (ViewGroup) main.getParent();
				if (null != pView) {
					final View pBanner = pView
							.findViewById(R.id.bottomBanner);
					if (null == pBanner) {
						banner = findBottomBanner(pView);
					} else {
						mainContainer = (ViewGroup) pBanner.getParent();
						banner = pBanner;
					}
				}
			}
		} catch (final Exception e) {
			Logger.debug("CDCSliderFragment", "error in getBottomBanner: " + e.toString());
		}
		return banner;
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.debug("CDCSliderFragment", "onresume");
		// Listening only between onResume and onPause keeps license callbacks from reaching a
		// paused fragment.
		new LicenseManager(getActivity()).addListener(this);
		// State may have changed while the fragment was paused, so visibility is recomputed on
		// every resume.
		updateVisibility();
	}

	@Override
	public void onPause() {
		super.onPause();

		new LicenseManager(getActivity()).removeListener(this);
	}

	@Override
	public boolean takeAction() {

		// Reported before the registration check, so opens by unregistered users are also counted.
		reportConsoleOpened();

		// let us redirect user to product reg screen if not registered.
		final Context context = getActivity();
		if (!PreferenceReader.getBoolean(context, "user_registered")) {
			// jump to reg screen!

			Logger.debug("CDCSliderFragment", "not registered, should jump to registration");
			// The extras go into mAttrExtras before startActivity and carry the CDC show action as
			// the post-activation action. Returning true skips the base takeAction.
			Bundle extras = new Bundle();
			extras.putString("action_after_activation",
					"com.alvavo.cdc.show_cdc");
			extras.putInt("trigger_id", 5);
			mAttrExtras = extras;
			startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
			return true;
		}
		return super.takeAction();
	}

	@Override
	public void onLicenseChanged() {

		// The license type is fetched here only for the debug log.
		if (Logger.isLoggable("CDCSliderFragment", Log.DEBUG)) {
			final LicenseManager lm = new LicenseManager(getActivity());
			Logger.debug("CDCSliderFragment", "onLicenseChanged: "
					+ lm.getLicenseType());
		}

		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(updateRunnable);
		}
	}

	private final void updateVisibility() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		final boolean isFlex = ConfigManager.getInstance(activity).isFlexBuild();
		final boolean isPreinstall = com.zenrivio.registration.storage.RegistrationStorage.getInstance(activity).isPreInstalled();
		final boolean isCdcEnabled = ConfigManager.getInstance(activity).getBoolConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
		final boolean isUserRegistered = PreferenceReader.getBoolean(activity, "user_registered");
		final boolean isCDCInit = CdcInitState.getInstance(activity).isInitialized();
		final boolean isMlsTourEnabled = ConfigManager.getInstance(activity).isMlsQuickTourShown();
		final boolean isMlsTourCompleted = SettingsStore.getInstance(activity).isMlsQuickTourComplete();

		if (Logger.isLoggable("CDCSliderFragment", Log.DEBUG)) {
			Logger.debug("CDCSliderFragment", "Is flex: " + isFlex);
			Logger.debug("CDCSliderFragment", "Is Preinstall: " + isPreinstall);
			Logger.debug("CDCSliderFragment", "Is cdc enabled: " + isCdcEnabled);
			Logger.debug("CDCSliderFragment", "Is user reg: " + isUserRegistered);
			Logger.debug("CDCSliderFragment", "Is cdc init: " + isCDCInit);
			Logger.debug("CDCSliderFragment", "should show mls quicktour" + isMlsTourEnabled);
			Logger.debug("CDCSliderFragment", "mls quicktour complete" + isMlsTourCompleted);
		}

		boolean enable = false;
		// On flex pre-installed builds, the drawer requires the CDC config flag, plus a quick tour
		// that is either not configured or already complete. Unregistered users then see it
		// whatever their license; registered users need license type 1, 3 or 4. Init state is
		// ignored in this branch.
		if (isFlex && isPreinstall) {
			if (isCdcEnabled) {
				if ((!isMlsTourEnabled) || isMlsTourCompleted) {

					if (isUserRegistered) {

						final LicenseManager lm = new LicenseManager(activity);
						final int lic = lm.getLicenseType();
						if (1 == lic
								|| 3 == lic
								|| 4 == lic) {
							enable = true;
						}
					} else {
						enable = true;
					}
				}
			}
		} else {

			// In every other build, the flag, registration, init state and license type 1, 3 or 4
			// are all required. Example: registered, initialized, license 2 leaves enable false.
			if (isCdcEnabled && isUserRegistered && isCDCInit) {
				final LicenseManager lm = new LicenseManager(activity);
				final int lic = lm.getLicenseType();
				if (1 == lic
						|| 3 == lic
						|| 4 == lic) {
					enable = true;
				}
			}
		}
		if (Logger.isLoggable("CDCSliderFragment", Log.DEBUG)) {
			Logger.debug("CDCSliderFragment", "is lic active: " + enable);
		}

		// Only the first transition to visible is reported; later recomputations that stay visible
		// do not report again.
		if (enable && !shownFirstTime) { // 1st time shown
			Logger.debug("CDCSliderFragment", "in show first time");
			shownFirstTime = true;
			reportDrawerShown();
		}

		// Changes state only on a mismatch: shown while hidden unhides the fragment, and not shown
		// while visible hides it.
		if (enable == isHidden()) {
			setHidden(!enable);
		}
	}

	private void reportDrawerShown() {
		// Uses class equality, so the event is sent only when the host is exactly MainActivity,
		// not a subclass.
		if (getActivity().getClass().equals(MainActivity.class)) {
			CdcEventSender.sendEvent(getActivity(),
					CSPReportEventTask.EventType.genappevent, "showdevicedrawer",
					"",
					"",
					"",
					"");
		}
	}

	private void reportConsoleOpened() {
		// report audit event !
		final ReportSession session = new ReportSessionImpl(getActivity());
		// Nothing is built or sent when the report session is disabled; the field values are fixed
		// for every open.
		if (session.isEnabled()) {
			final Report report = ReportFactory
					.createReport("event");
			report.putField(
					"event", "cross_device_console_open");
			report.putField(
					"category", "Cross Device Console");
			report.putField("action",
					"Open Console");
			report.putField("feature",
					"Cross Device Console");
			report.putField(
					"screen", "Cross Device Console - Main Screen");
			report.putField(
					"interactive", "true");
			report.putField(
					"userInitiated", "true");
			session.send(report);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		final Activity activity = getActivity();
		if (activity != null) {
			Logger.debug("CDCSliderFragment", "Observer got notified.");
			activity.runOnUiThread(updateRunnable);
		}
	}

}
