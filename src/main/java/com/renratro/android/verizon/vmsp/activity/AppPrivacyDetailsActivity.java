/*
 * Shows privacy details for one package whose id comes in the intent extra. onCreate fetches that
 * package's PrivacyReputation once and builds bullet lists from its descriptions and risky
 * libraries. onResume fills in the name, version, icon, risk level, app-type label and category,
 * then calls updateButtons to choose which of Trust, Remove and OK appear. The appId and
 * reputation fields are shared by all of these steps. onActivityResult closes the screen when
 * request code 0 returns and the package is no longer installed.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.util.util.AppFilterUtils;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.actionbar.NoTabActionBarActivity;
import com.renratro.android.verizon.vmsp.appdata.AppDataHelper;
import com.renratro.android.verizon.vmsp.appdata.AppReviewItem;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.helper.RiskDisplayHelper;
import com.renratro.android.verizon.vmsp.view.TextLinkHelper;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;
import com.zenrivio.cloudscan.mc20.ReputationDesc;
import com.zenrivio.cloudscan.mc20.RiskyLib;

import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AppPrivacyDetailsActivity extends NoTabActionBarActivity 
{
    private static final Logger logger = LoggerFactory.getLogger(AppPrivacyDetailsActivity.class);
    
    private VerizonAppPrefs prefs;
    private AppReviewItem appInfo;
    /**
     * Null when the privacy manager has no entry for appId. In that case the list building in
     * onCreate and the type and category block in onResume are skipped.
     */
    PrivacyReputation reputation;
    String appId;
    private ImageView appIconView;
    private TextView appNameView;
    private TextView appVersionView;
    private ImageView riskIconView;
    private TextView riskLevelView;
    private TextView categoryView;
    private LinearLayout accessMessageLayout;
    private LinearLayout riskyLibLayout;
    private RelativeLayout categoryLayout;
    private TextView riskyLibInfoView;
    private TextView appTypeView;
    
    // UI
    private Button trustAppButton;
    private Button removeAppButton;
    private Button okButton;    
    
    // Helpers
    private AppDataHelper appDataHelper = null;
    
    // Listeners
    View.OnClickListener trustClickListener = new TrustClickListener(this);
    View.OnClickListener removeClickListener = new RemoveClickListener(this);
    View.OnClickListener okClickListener = new PrivacyDetailsOkClickListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_app_details_vsp);
        
        // Set UI
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));
        
        // Create the app data helper object
        appDataHelper = new AppDataHelper(getApplicationContext());
        
        // The cast assumes the shared settings instance is the app's own preferences subclass; any
        // other type throws ClassCastException.
        prefs = (VerizonAppPrefs) AppSettings.getInstance(getApplicationContext());
         
        appId = getIntent().getStringExtra("com.renratro.android.verizon.vmsp.app.id");
        
        appInfo = new AppReviewItem(appId, -1, -1, -1, null);
        // Fetched once per activity creation. onResume and updateButtons read this same object.
        reputation = AppPrivacyMgr.getInstance(AppPrivacyDetailsActivity.this).getPrivacyReputation(appId);

        appIconView = findViewById(R.id.Privacy_app_details_app_icon);
        appNameView = findViewById(R.id.Privacy_app_details_app_name);
        appVersionView = findViewById(R.id.Privacy_app_details_app_version);
        riskIconView = findViewById(R.id.Privacy_app_details_risk_icon);
        riskLevelView = findViewById(R.id.Privacy_app_details_risk_level);
        categoryView = findViewById(R.id.Privacy_app_details_category);
        categoryLayout = findViewById(R.id.Privacy_app_details_categorylayout);
        
        appTypeView = findViewById(R.id.Privacy_app_details_apptype);
        riskyLibInfoView = findViewById(R.id.risky_lib_info);
        
        accessMessageLayout = findViewById(R.id.access_message_layout);
        riskyLibLayout = findViewById(R.id.risky_lib_layout);

        if(null != reputation)
        {
            List<ReputationDesc> rdescList = reputation.descList;
            List<RiskyLib> riskyLibs = reputation.riskyLib;
            if (null != rdescList)
            {
                // index gives each description view an id counting up from 0. Null entries are
                // skipped and use no id.
                int index = 0;
                for (ReputationDesc rdesc : rdescList)
                {
                    if (null != rdesc )
                    {
                        TextView riskymsgText = new TextView(this);

                        riskymsgText.setText("\u2022 "+rdesc.desc);
                        riskymsgText.setId(index++);
                        riskymsgText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        accessMessageLayout.addView(riskymsgText);
                    }
                }
            }
            else
            {
                // A null description list produces a single "no description" bullet. An empty but
                // non-null list adds nothing.
                TextView riskymsgText = new TextView(this);

                riskymsgText.setText("\u2022 "+getString(R.string.privacy_app_details_no_description_text));
                riskymsgText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                accessMessageLayout.addView(riskymsgText);
            }
            if (null != riskyLibs)
            {
                int index = 0;
                for (RiskyLib riskyLib : riskyLibs)
                {
                    if (null != riskyLib)
                    {
                        
                        // Each library adds a bold name line and then one bullet line per
                        // description. A library with two descriptions adds three views.
                        TextView riskymsgText = new TextView(this);

                        riskymsgText.setText(riskyLib.name);
                        riskymsgText.setId(index++);
                        riskymsgText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        riskymsgText.setTypeface(Typeface.DEFAULT_BOLD);
                        riskyLibLayout.addView(riskymsgText);
                          
                        List<String> descList = riskyLib.descList;
                        
                        if(null != descList)
                        {
                            for (String desc : descList)
                            {
                                TextView riskymsgTextlib = new TextView(this);

                                riskymsgTextlib.setText("\u2022 "+desc);
                                riskymsgTextlib.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                riskyLibLayout.addView(riskymsgTextlib);
                            }
                        }
                        
                    }
                }
            }
            else
            {
                // With no library list, both the library layout and its info text are hidden.
                riskyLibLayout.setVisibility(View.GONE);
                riskyLibInfoView.setVisibility(View.GONE);
            }
        }
        
        // Get the buttons
        trustAppButton = findViewById (R.id.Privacy_app_details_trust_app);
        removeAppButton = findViewById (R.id.Privacy_app_details_remove_app);
        okButton = findViewById(R.id.Privacy_app_details_ok);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // update the icon view, buttons etc.
        updateButtons(reputation);
        
        if(null != appInfo)
        {
            Context context = getApplicationContext();
            String appName = appInfo.getAppName(context);
            appNameView.setText(appName);
            String version = appInfo.getVersion(context);
            appVersionView.setText(version);
            if (null != appIconView) {
                Drawable icon = AppStateUtil.getAppIcon(getApplicationContext(), appInfo.getPackageName());
                appIconView.setImageDrawable(icon);
            }
                    
            riskIconView.setImageResource(RiskDisplayHelper.getRiskIcon(reputation, getApplicationContext()));
            riskLevelView.setText(RiskDisplayHelper.getRiskText(reputation, getApplicationContext()));
        }
         
        if(null != reputation)
        {
            // The label is the first match among whitelisted, system app, and notable and trusted
            // by the user. If none matches, appTypeView keeps its visibility from the layout.
            if(reputation.whiteListed == 1)
            {
                appTypeView.setVisibility(View.VISIBLE);
                appTypeView.setText(getString(R.string.appreview_whitelisted));
            }
            else if(appInfo.isSystemApp(getApplicationContext()))
            {
                appTypeView.setVisibility(View.VISIBLE);
                appTypeView.setText(getString(R.string.systemapp));
            }
            else if(reputation.notable == 1 && RiskDisplayHelper.isTrustedByUser(reputation.pkgName, getApplicationContext()))
            {
                appTypeView.setVisibility(View.VISIBLE);
                appTypeView.setText(getString(R.string.trusted_by_you));
            }
            
            // The category row is shown only when a category exists. Otherwise it keeps its
            // visibility from the layout.
            if(reputation.category != null){
                categoryLayout.setVisibility(View.VISIBLE);
                categoryView.setText(reputation.category);
            }
        }
       
        TextView privacyText = findViewById(R.id.Privacy_app_details_learnmore);
        TextLinkHelper.addLink(privacyText, getString(R.string.privacylearnmore), AppStateUtil.getLinkColor(this), 
                new LearnMoreClickListener(this));
    }
    
    /**
     * Show/Hide the following buttons:
     *    - Trust App
     *    - Remove App
     *    - Ok Button
     *
     */
    private void updateButtons (PrivacyReputation reputation)
    {
        // Becomes true only when the Trust button is made visible. Otherwise the Trust button is
        // hidden.
        boolean okButtonShown = false;
        boolean systemApp;
        int appFlag = 0;
        // Trust App
        
        try
        {

            // If the package is not found, the error is only logged and appFlag stays 0, so
            // systemApp is whatever isSystemApp(0) returns.
            appFlag = this.getApplicationContext().getPackageManager().getApplicationInfo(appId, PackageManager.GET_META_DATA).flags;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            logger.debug("error in getting the application flags");
        }

        systemApp = AppFilterUtils.isSystemApp(appFlag);
        // Trust needs all of these: not whitelisted, notable equal to 1, not a system app, and
        // either no manager instance or the app not already kept.
        if(reputation != null && reputation.whiteListed == 0 && reputation.notable == 1 && !systemApp) 
        {
            AppPrivacyMgr appPrivacyMgr = AppPrivacyMgr.getInstance(getApplicationContext());
            if((reputation.notable > 0 && ((appPrivacyMgr == null) || ( ! appPrivacyMgr.isAppKept(reputation.pkgName)))))
            {
                trustAppButton.setOnClickListener(trustClickListener);
                trustAppButton.setVisibility(Button.VISIBLE);
                okButtonShown = true;
            }
        }
        if(!okButtonShown)
        {
            trustAppButton.setVisibility(Button.GONE);
        }
        
        // Remove App
        boolean removeButtonShown = false;
        
        // Remove is considered only when whiteListed is below 1. Without a reputation, Remove is
        // hidden.
        if(reputation != null && reputation.whiteListed < 1)
        {
            if(reputation.notable > 0 && !systemApp)
            {
                removeAppButton.setVisibility(Button.VISIBLE);
                if (AppFilterUtils.isSystemApp(appFlag))
                {  
                    removeAppButton.setClickable(false);
                    removeAppButton.setEnabled(false);
                }
                else
                {
                    removeAppButton.setClickable(true);
                    removeAppButton.setEnabled(true);
                    removeAppButton.setOnClickListener(removeClickListener);
                }
                removeButtonShown = true;
            }
            else if (!AppFilterUtils.isSystemApp(appFlag))
            {
                if(reputation.rating > 2) 
                {
                    removeAppButton.setVisibility(Button.VISIBLE);
                    removeAppButton.setClickable(true);
                    removeAppButton.setEnabled(true);
                    removeAppButton.setOnClickListener(removeClickListener);
                    removeButtonShown = true;
                }
            }
        }
        if(!removeButtonShown)
        {
            removeAppButton.setVisibility(Button.GONE);
        }
        
        // Show the OK button only when no other button is present
        if ((removeAppButton.getVisibility() == Button.VISIBLE) || (trustAppButton.getVisibility() == Button.VISIBLE))
        {
            okButton.setVisibility(Button.GONE);
        }
        else
        {
            okButton.setVisibility(Button.VISIBLE);
            okButton.setOnClickListener(okClickListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            case 0:
                // After request code 0 returns, the screen closes only if appId is no longer
                // installed. If the package is still there, the screen stays open.
                if(!isPackageInstalled(appId,this)){
                    finish();
                }
                break;
        }
    }

    /**
     * Returns false only when the package manager throws NameNotFoundException for the name.
     */
    public boolean isPackageInstalled(String packagename, Context context) {
        boolean found = true;
        try {
            context.getPackageManager().getApplicationInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

}
