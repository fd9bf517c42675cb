/*
 * Pre-install scan results become an alert screen. PreInstallScanCallback records each result. For
 * an infected package that isn't installed yet, it stores the package name, label and a Base64 PNG
 * icon as meta on the first threat, then starts this activity with the threat as an intent extra.
 * onCreate reads the threat back and falls back to its object name when the meta is absent. It
 * decodes the icon, then fills the header and issue text. A result with no application info skips
 * the meta and alerts right away. A package that is already installed gets no alert at all.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.utils.AppFileActions;
import com.zenrivio.vsm.utils.ThreatUtils;
import app.scan.oas.AppPreInstallScanner;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsmandroid.base.AbsScanActivity;

import java.io.ByteArrayOutputStream;

/**
 * An activity to show the results of pre-install scanning
 */
public class AppPreInstallAlert extends AbsScanActivity {
    /**
     * Filled from the intent extra in onCreate and cleared in onDestroy.
     */
    private Threat       threat  = null;
    private String       pkgName = null;
    private String       appName = null;
    private Bitmap       icon    = null;

    /**
     * Default constructor
     */
    public AppPreInstallAlert() {

    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asf_preintsall_alert);

        Button btnOK = findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View vLogo = findViewById(R.id.logo);
        // The instanceof test also rejects a null view. The logo view is then sized exactly to its
        // drawable's intrinsic size.
        if (vLogo != null && (vLogo instanceof ImageView)) {
            Drawable dLogo = ((ImageView)vLogo).getDrawable();
            ViewGroup.LayoutParams lp = vLogo.getLayoutParams();
            lp.height = dLogo.getIntrinsicHeight();
            lp.width = dLogo.getIntrinsicWidth();
            vLogo.setLayoutParams(lp);
        }
        
        Intent myIntent = getIntent();
        threat = (Threat) myIntent.getParcelableExtra("extra_threat");
        // Without a threat nothing can be shown. The return is needed because finish does not stop
        // the rest of onCreate from running.
        if (threat == null) {
            Logger.warn("AppPreInstallAlert", "Why you woke me up for nothing?");
            finish();
            return;
        }

        // The meta keys are the ones PreInstallScanCallback writes. A threat sent without them, as
        // on the no-info path, shows its object name instead.
        pkgName = threat.getMeta("ThreatMeta.PkgName");
        if (pkgName == null) {
            pkgName = threat.getObjectName();
        }
        appName = threat.getMeta("ThreatMeta.AppName");
        if (appName == null) {
            appName = threat.getObjectName();
        }
        // Any failure to decode, including missing meta, gives null here, and updateHeader then
        // shows the threat's own icon.
        icon = decodeIcon(threat.getMeta("ThreatMeta.Icon"));
        if (Logger.isLoggable("AppPreInstallAlert", Log.DEBUG)) {
            Logger.debug("AppPreInstallAlert", "PkgName=" + pkgName);
            Logger.debug("AppPreInstallAlert", "AppName=" + appName);
        }

        // Must run after the fields above are set, because both header and description read them.
        refreshViews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        threat = null;
        pkgName = null;
        appName = null;
        icon = null;
    }

    private void refreshViews() {
        updateHeader();
        showDescription();
    }

    /**
     * Invoke this to show the applicable info
     */
    private void showDescription() {
        LinearLayout threatLayout = findViewById(R.id.threat_desc_layout);
        threatLayout.setVisibility(View.VISIBLE);

        TextView threatDesc = findViewById(R.id.vsm_details_issues_prefix);
        String description = String.format(
                getString(R.string.threat_details_file_desc),
                appName,
                getString(ThreatUtils.getTypeStringRes(threat.getType(), R.string.vsm_infection_type_suspicious)));
        threatDesc.setText(description);
        // The description is formatted and set but left hidden. Only the generic issues text from
        // showIssues is shown.
        threatDesc.setVisibility(View.GONE);
        
        showIssues();
    }

    /**
     * Updates the header area of the layout
     */
    private void updateHeader() {
        ImageView iconView = findViewById(R.id.title_icon);
        if (icon != null) {
            iconView.setImageBitmap(icon);
        } else {
            iconView.setImageDrawable(ThreatUtils.getThreatIcon(this, threat));
        }
        TextView nameView = findViewById(R.id.title_name);
        nameView.setText(appName);
        TextView descView = findViewById(R.id.title_desc);
        descView.setText(ThreatUtils.getThreatName(threat));
    }
    
    /**
     * Updates the issues area
     */
    private void showIssues() {
        TextView issues = findViewById(R.id.vsm_details_issues);
        // The view is looked up with a null check, so a layout without it still works.
        if (issues != null) {
            issues.setText(getString(R.string.vsm_str_alert_details_issues_desc));
            issues.setVisibility(View.VISIBLE);            
        }
    }


    /**
     * Trigger the Alert of pre-install scan from outside
     * @param ctx Context
     * @param threat Threat
     */
    public static void showAlert(Context ctx, Threat threat) {
        Intent it = IntentFactory.createForClass(ctx, AppPreInstallAlert.class);
        // A new task is needed because the activity is started from the application context, not
        // from an activity.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("extra_threat", threat);
        ctx.getApplicationContext().startActivity(it);
    }

    private static Bitmap drawableToBitmap(Drawable dw) {
        // First the drawable is drawn at its intrinsic size, then scaled to 96 by 96 without
        // filtering. This keeps the Base64 string stored in the threat meta to a fixed size.
        Bitmap bmpTemp = Bitmap.createBitmap(
                dw.getIntrinsicWidth(),
                dw.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bmpTemp);
        dw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        dw.draw(canvas);

        // create the scaled image
        return Bitmap.createScaledBitmap(bmpTemp, 96, 96, false);
    }

    private static String encodeBitmap(Bitmap bmp) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bytes = bos.toByteArray(); 
            // Base64.DEFAULT is used here and in decodeIcon, so the string round-trips unchanged.
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        }
        catch (Exception e) {
            // On any exception the error is logged and null is returned, so the caller stores null
            // meta.
            Logger.error("AppPreInstallAlert", "OOPS", e);
        }

        return null;
    }

    private static Bitmap decodeIcon(final String sz64) {
        try {
            byte[] bytes = Base64.decode(sz64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        catch (Exception e) {
            Logger.error("AppPreInstallAlert", "OOPS", e);
        }

        return null;
    }

    public static class PreInstallScanCallback implements AppPreInstallScanner.PreInstallListener {
        private final Context context;

        public PreInstallScanCallback(Context ctx) {
            // The application context is kept so the callback never holds an activity.
            context = ctx.getApplicationContext();
        }

        /** {@inheritDoc} */
        @Override
        public void onAppInfected(final String token, InfectedObj res, ApplicationInfo info) {
            // A null result means the package is clean. Only the safe result is saved.
            if (res == null) { // Safe
                AppFileActions.saveSafeResult(context, info.packageName);
                return;
            }

            //Save the scan result
            AppFileActions.saveThreatResult(context, res.getThreats()[0].getMalwareName(), res.getScanObj().getURI());
            // An archive the package manager can't parse comes without its info: the alert names the file.
            if (info == null) {
                // The threat keeps no package meta, so the alert falls back to its object name.
                showAlert(context, res.getThreats()[0]);
                return;
            }

            PackageManager pm = context.getPackageManager();
            try {
                // If lookup succeeds, the package is already installed and the alert is dropped.
                // NameNotFoundException means it is not installed yet, and the alert goes ahead.
                // Any other exception is logged, and the alert still goes ahead.
                pm.getPackageInfo(info.packageName, PackageManager.GET_PERMISSIONS);
                if (Logger.isLoggable("AppPreInstallAlert", Log.WARN)) {
                    Logger.warn("AppPreInstallAlert", "Too late to finish scan. Cancel alert for " + token);
                }
                return;
            }
            catch (PackageManager.NameNotFoundException ine) {
                // Not installed yet, go on with the alert
            }
            catch (Exception e) {
                if (Logger.isLoggable("AppPreInstallAlert", Log.ERROR)) {
                    Logger.error("AppPreInstallAlert", e.getMessage(), e);
                }
            }

            // Only the first threat of the infected object is shown and enriched.
            Threat th = res.getThreats()[0];
            final String pkgName = info.packageName;
            final String appName = (String)info.loadLabel(pm);

            // Extra package meta info 
            Drawable dIcon = ThreatUtils.getAppIcon(context, info.packageName);

            th.putMeta("ThreatMeta.PkgName",  pkgName);
            th.putMeta("ThreatMeta.AppName",  appName);
            // Without an app icon, no icon meta is written, and the alert falls back to the threat
            // icon.
            if (dIcon != null) {
                Bitmap b = drawableToBitmap(dIcon);
                String szIcon = encodeBitmap(b);
                th.putMeta("ThreatMeta.Icon",  szIcon);    
            }

            showAlert(context, th);
        }
    }
}
