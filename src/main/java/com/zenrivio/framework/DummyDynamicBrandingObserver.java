/*
 * Listens for branding events and sends a single "lifecycle_branding" analytics event when a state
 * change arrives for app id 0; the other callbacks do nothing. The event records the activation
 * flow, which is "Install ID" if the "branding.referrer" config holds an install id and otherwise
 * depends on the forced-registration setting. It also carries the affiliate, package, license type
 * and branding id.
 */
package com.zenrivio.framework;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.dynamicbranding.DynamicBrandingObserver;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting;
import com.zenrivio.utils.LicenseUtils;
import com.zenrivio.wsstorage.ConfigManager;

public class DummyDynamicBrandingObserver implements DynamicBrandingObserver{

    private Context context;
	/**
	 * Only the application context is kept.
	 */
	public DummyDynamicBrandingObserver(Context context, AttributeSet attrs) {
	    this.context = context.getApplicationContext();
    }

    @Override
	public void onBrandingStarted(int appId) {
    }

    @Override
	public void onBrandingStateChanged(int appId) {
        // App id 0 is the only value that triggers the report.
        if (appId == 0) {
            reportLifecycleBranding();
        }
	}

    @Override
	public void onBrandingFailed(int appId) {
    }

    @Override
	public void onBrandingReset() {
	}
    
    private void reportLifecycleBranding() {
        ReportSession session = new ReportSessionImpl(context);
        if (session.isEnabled()) {
            Report report = reporting.ReportFactory
                    .createReport("event");
            report.putField("event", "lifecycle_branding");
            report.putField("category", "Lifecycle");
            report.putField("action", "Branding Determined");
            report.putField("feature", "General");
            report.putField("interactive", "false");

            // iid stays null when the branding config is absent; TextUtils.isEmpty treats null and
            // "" alike, so both cases fall through to the registration check.
            String iid = null;
            ConfigFile brandingCfgFile = (ConfigFile) new ConfigStorage(context).getStorage("branding.referrer");
            if (brandingCfgFile != null) {
                iid = brandingCfgFile.getString("iid", "");
                if (!TextUtils.isEmpty(iid)) {
                    report.putField("Product_Channel_ActivationFlow", "Install ID");
                }
                
            }
            
            // Skipped once an install id was found, so "Install ID" takes precedence; otherwise
            // FORCE_REGISTRATION true gives "Forced Registration" and false gives "Frictionless".
            if (TextUtils.isEmpty(iid)) {
                ConfigManager configMgr = ConfigManager.getInstance(context);
                if (configMgr != null) {
                    if (configMgr.getBoolConfig(ConfigManager.Configuration.FORCE_REGISTRATION)) {
                        // forced registration
                        report.putField("Product_Channel_ActivationFlow",
                                "Forced Registration");
                    } else {
                        // frictionless
                        report.putField("Product_Channel_ActivationFlow", "Frictionless");
                    }
                }
                
            }
            
            // The affiliate and package fields are added only when non-empty, and only a missing
            // affiliate is logged.
            String affid = ConfigManager.getInstance(context).getSkuPrefix(ConfigManager.Configuration.AFFID_SKU_PAIR);
            if (!TextUtils.isEmpty(affid)) {
                report.putField("Product_Affiliate", affid);
                Logger.debug("report lifecycle_branding", "affid: " + affid);
            }
            else {
                Logger.debug("report lifecycle_branding", "Can't get affid.");
            }
            
            String sku = ConfigManager.getInstance(context).getAffIdSku();
            if (!TextUtils.isEmpty(sku)) {
                report.putField("Product_Package", sku);
            }

            // The license type is always included; the branding id is added only when the config
            // file exists and "bid" is non-empty.
            report.putField("Product_License", LicenseUtils.getLicenseType(context));
            if (brandingCfgFile != null) {
                String bid = brandingCfgFile.getString("bid", "");
                if (!TextUtils.isEmpty(bid)) {
                    report.putField("Product_Channel_Branding", bid);
                }
            }
            session.send(report);
            
        }
    }
}
