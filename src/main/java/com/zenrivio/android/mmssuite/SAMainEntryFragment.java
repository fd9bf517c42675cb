/*
 * Shows the web security entry on a status screen and keeps its colored summary and risk level
 * current. refreshStatus reads three sources together: SAStorageAgent's settings holder, the Wi-Fi
 * config file and WifiHelper. It reruns whenever any of them notifies this fragment, and also on
 * start, on selection and on enable changes. The fields are filled in onAttach and
 * onInitializeAttributes, and the listeners are registered only between onStart and onStop. A
 * click sends an analytics event carrying the current level, and takeAction opens the feature, its
 * disabled action, or phone activation.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.device.DeviceAdminChecker;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preferences.PreferenceReader;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.sa.resources.R;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.network.WifiConnection;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wifi.config.WifiConfigProvider;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.utils.QuaveVexIntents;

public class SAMainEntryFragment extends StatusFeatureFragment
        implements ConfigFile.Listener, WifiHelper.Listener {

    private static final String THIS_TAG = "SAMainEntryFragment";
    /**
     * Shared settings holder from SAStorageAgent.getSettingsStorage; its "protection" key drives
     * the web protection check.
     */
    protected SAComponentHolder storageAgent = null;
    protected ConfigFile wifiStorage = null;
    /**
     * Plain label text placed before the on/off state word in the default summary.
     */
    protected String summary;
    /**
     * Set in onAttach; it supplies the current Wi-Fi risk level and the network and risk callbacks
     * below.
     */
    private WifiHelper wifiMonitor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        wifiMonitor = WifiHelper.getInstance(activity);
    }

    @Override
    protected void onInitializeAttributes(Context context) {

        super.onInitializeAttributes(context);

        mAttrFeature = context.getString(R.string.feature_sa_mainpage);

        mAttrIcon = R.drawable.bg_screen_grain;
        mAttrTitle = context.getString(R.string.mms_sa_main_title);

        summary = context.getString(R.string.mms_entry_summary);

        mAttrFragmentClass = SAMMSMainFragment.class.getName();
        storageAgent = SAStorageAgent.getSettingsStorage(context);
        // The provider instance is cast to ConfigFile so this fragment can register as its
        // listener and read "WiFiprotection".
        wifiStorage = (ConfigFile) WifiConfigProvider.getInstance(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        storageAgent.addListener(this);
        wifiStorage.addListener(this);
        wifiMonitor.addListener(this);
        // Refresh once on start so that changes made while no listener was registered still show.
        refreshStatus();
    }

    @Override
    public void onStop() {
        wifiMonitor.removeListener(this);
        wifiStorage.removeListener(this);
        storageAgent.removeListener(this);
        super.onStop();
    }

    @Override
    public void onStorageChanged(ConfigFile configFile, String key) {
        // Only keys that feed refreshStatus trigger a refresh. The same callback serves both the
        // settings holder and the Wi-Fi config file.
        if (key.equals("protection") || key.equals("WiFiprotection")
                || key.equals("accesibility_enabled")) {
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    refreshStatus();
                }
            });
        }
    }

    @Override
    protected void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        refreshStatus();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        refreshStatus();
    }

    /**
     * Rebuilds the summary and level from scratch on each call. Nothing is set when the activity
     * is gone or the feature is not enabled, so the previous status stays.
     */
    private void refreshStatus() {
        Logger.debug("SAMainEntryFragment", "refreshFragment");
        Activity activity = getActivity();
        if (activity == null)
            return;

        if (this.isFeatureEnable()) {
            RiskLevel level = RiskLevel.Safe;
            // risk_color is a color resource, and risk_color_code is a string resource for the
            // trailing state word.
            int risk_color = R.color.text_safe;
            int risk_color_code = R.string.state_on;
            //check web protect status
            LicenseManager featureConfig = new LicenseManager(activity);
            boolean web_protect_status = false;
            // web_protect_status means the web feature is licensed but the user has turned
            // "protection" off.
            if (featureConfig.isAvailable(activity.getString(
                    R.string.feature_sa)) && !storageAgent.getBoolean("protection", false))
                web_protect_status = true;
            //check gp status
            boolean gp_risk_show = false;
            if (featureConfig.isAvailable(activity.getString(
                    R.string.feature_wifi_protection))
                    && !wifiStorage.getBoolean("WiFiprotection", false)) {
                gp_risk_show = true;
            }
            // Wi-Fi protection being off only counts when the EWiFiProtection component is also
            // enabled.
            if (gp_risk_show && !MSSComponentConfig.EWiFiProtection.isEnabled(activity.getApplicationContext()))
                gp_risk_show = false;
            // Read the Wi-Fi risk now; it is applied below. The summary is HTML: the label, then
            // the state word in the resource color written as six hex digits. The mask drops the
            // alpha byte, so a color of 0xFF4CAF50 becomes "4CAF50".
            WifiRisk.RiskLevel webRiskLevel = wifiMonitor.getRiskLevel();
            //set default stat
            String risk_summary = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
                    summary, ContextCompat.getColor(this.getContext(), risk_color) & 0xffffff,
                    this.getContext().getString(risk_color_code));

            // Any one of these switches the entry to Reminding with the off state word: web or
            // Wi-Fi protection switched off, accessibility disabled, or a required permission
            // missing.
            if (gp_risk_show || web_protect_status || DeviceAdminChecker.isAccessibilityDisabled(getContext()) || !PermissionUtils.hasPermissions(activity, SAComponent.getRequiredPermissions())) {
                level = RiskLevel.Reminding;
                risk_color = R.color.text_reminder;
                risk_color_code = R.string.state_off;
                risk_summary = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
                        summary, ContextCompat.getColor(this.getContext(), risk_color) & 0xffffff,
                        this.getContext().getString(risk_color_code));
            }
            // The Wi-Fi risk is only shown when the Wi-Fi off reminder is not, and it then
            // replaces the summary entirely. Example: with everything switched on, risk High gives
            // Risk with the attack text. Risk Medium gives Reminding with the open Wi-Fi text,
            // even if the check above already chose Reminding.
            if (!gp_risk_show) {
                if (WifiRisk.RiskLevel.Medium == webRiskLevel) {
                    level = RiskLevel.Reminding;
                    risk_color = R.color.text_reminder;
                    risk_summary = String.format("<font color=\"#%06X\">%s</font>",
                            ContextCompat.getColor(this.getContext(), risk_color) & 0xffffff,
                            this.getContext().getString(R.string.sa_openwifi_found));
                } else if (WifiRisk.RiskLevel.High == webRiskLevel) {
                    level = RiskLevel.Risk;
                    risk_color = R.color.text_risk;
                    risk_summary = String.format("<font color=\"#%06X\">%s</font>",
                            ContextCompat.getColor(this.getContext(), risk_color) & 0xffffff,
                            this.getContext().getString(R.string.sa_wifi_attack));
                }
            }
            //set web summary text
            setSummary(Html.fromHtml(risk_summary));
            setStatus(level);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Runs after the base click handling, so the reported label reflects getStatus at that
        // moment.
        reportMenuClick();
    }

    /**
     * Always returns true. When the feature is not enabled, a registered user goes to the disabled
     * action and anyone else goes to phone activation.
     */
    @Override
    public boolean takeAction() {
        if (isFeatureEnable()) {
            super.takeAction();
        } else {
            if (PreferenceReader.getBoolean(getActivity(), "user_registered")) {
                startActivity(mAttrDisabledAction);
            } else {
                // for web security, go to activation directly
                Bundle b = new Bundle();
                // The main web security action is recorded as the step to take after activation.
                b.putString("action_after_activation", "mcafee.vzw.intent.action.main.sa");
                mAttrExtras = b;

                startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
            }
        }
        return true;
    }

    /**
     * Sends nothing when the fragment is detached or reporting is disabled. The status maps Safe
     * to Green, Risk to Red and Reminding to Orange; any other level leaves the label out.
     */
    private void reportMenuClick() {
        Activity activity = getActivity();
        Context context = null;
        if (activity != null) {
            context = activity.getApplicationContext();
        }
        if (context == null) {
            return;
        }

        ReportSession session = new ReportSessionImpl(context);
        if (session.isEnabled()) {
            Report report = ReportFactory.createReport("event");
            report.putField("event", "application_menu_web");
            report.putField("category", "Application");

            report.putField("action", "Menu - Web Security");
            report.putField("feature", "General");
            report.putField("screen", "Application - Main Screen");
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            RiskLevel level = getStatus();
            if (level == RiskLevel.Safe) {
                report.putField("Event.Label.1", "Green");
            } else if (level == RiskLevel.Risk) {
                report.putField("Event.Label.1", "Red");
            } else if (level == RiskLevel.Reminding) {
                report.putField("Event.Label.1", "Orange");
            }
            session.send(report);
        }
    }

    /**
     * All three WifiHelper callbacks ignore their arguments and only queue a full refreshStatus
     * through TaskRunner.
     */
    @Override
    public void onNetworkChanged(final AccessPoint connection) {

        Logger.debug(THIS_TAG, "onConnect");
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                refreshStatus();
            }
        });

    }

    @Override
    public void onRiskChanged(WifiConnection riskSource, WifiRisk risk, Object extra) {

        Logger.debug(THIS_TAG, "onRiskFound");
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                refreshStatus();
            }
        });
    }

    @Override
    public void onStatusChanged() {

        Logger.debug(THIS_TAG, "onDisconnect");
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                refreshStatus();
            }
        });
    }

}
