/*
 * Shows the privacy details of one installed app whose package name arrives in the
 * "app_package_name_extra" intent extra. onCreate loads the app record from AppAssistRepository,
 * attaches the package manager's ApplicationInfo, finds the views, and then takes one of two
 * paths. If the package manager knows the package, it binds the category texts, icon and risk
 * meter; if not, it switches the screen to an uninstalled state. showRiskLevel maps the app's
 * privacy impact rating onto a low, medium or high access text and a risk meter image taken from
 * the riskMeterIcons table. A result code of 101 from a started activity is passed back to the
 * caller and closes this screen.
 */
package com.renratro.android.app_assist.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.android.app_assist.InstalledApp;
import com.renratro.android.app_assist.data.AppAssistRepository;
import com.renratro.android.common.features.FeatureChecker;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.psscore.analytics.UITracker;
import com.renratro.android.psscore.analytics.UITrackerRepository;
import com.renratro.android.resources.R;
import com.renratro.android.util.analytics.AnalyticsParam;
import com.renratro.psscore.utils.ConfigurationManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class PrivacyAppDetailsActivity extends BaseActivityWithApplicationHeader {

    private final static Logger logger = LoggerFactory.getLogger(PrivacyAppDetailsActivity.class);

    private TextView nameText;
    private TextView identityText;
    private TextView locationText;
    private TextView frequencyText;
    private TextView userTrustText;
    private TextView infoText;
    private TextView noDeviceAccessText;
    private ImageView privacyImage;
    private ImageView dividerImage;
    private Button uninstallButton;
    /**
     * False only when the package manager throws NameNotFoundException for the requested package;
     * a null repository record leaves it true.
     */
    private boolean appFound;

    //Bitmap scaling constants
    private final int iconMaxHeight = 70;
    private final int iconMaxWidth = 70;

    InstalledApp installedApp;
    SQLiteDatabase database = null;

    /**
     * Drawable ids indexed by risk level 0 to 10, filled by loadRiskMeterIcons in onCreate.
     * showRiskLevel reads only indexes 1 to 10, because a level of 0 hides the image instead.
     */
    public int[] riskMeterIcons;
    
    // app repository
    AppAssistRepository appRepository;
    
    final UITracker tracker;
    
    /**
     * The tracker is fetched here because the field is final, so getTracker receives this activity
     * before any lifecycle callback has run.
     */
    public PrivacyAppDetailsActivity() {
    	super();
    	tracker = UITrackerRepository.Instance.getTracker(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId());
        
        // The help icon flag is read from ConfigurationManager under a per-screen key, with true
        // passed as the default value.
        updateHeader(true, true, ConfigurationManager.getInstance().get("Android_PrivacyAppDetailsActivity_ShouldShowHelpIcon", Boolean.class, true));

        appRepository = AppAssistRepository.getInstance(getApplicationContext());

        Intent callingIntent = getIntent();
        String appPackageName = callingIntent.getStringExtra("app_package_name_extra");

        // Null when the repository has no record for the package; in that case no package manager
        // lookup is made and appFound stays true.
        installedApp = appRepository.getInstalledApp(appPackageName);
        appFound = true;
        try {
            if(null != installedApp){
            	PackageManager pm = getPackageManager();
            	// Throws NameNotFoundException when the package is no longer installed, which is
            	// how the uninstalled state below is chosen.
            	ApplicationInfo appInfo = pm.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
                installedApp.setAppInfo(appInfo);
            }
        } catch(PackageManager.NameNotFoundException nnfe) {
            appFound = false;

            logger.info("App name not found in package manager. [Package name : " + appPackageName + "]");
        }

        // Every lookup must come after setContentView and before bindAppDetails or
        // showUninstalledState, which both write to these fields.
        userTrustText = findViewById(userTrustTextId());
        identityText = findViewById(identityTextId());
        locationText = findViewById(locationTextId());
        infoText = findViewById(infoTextId());
        frequencyText = findViewById(frequencyTextId());
        noDeviceAccessText = findViewById(noDeviceAccessTextId());
        // privacyImage is the risk meter image; its id comes from the overridable
        // getApplicationHeaderView.
        privacyImage = findViewById(getApplicationHeaderView());
        dividerImage = findViewById(dividerImageId());
        riskMeterIcons = loadRiskMeterIcons();
        nameText = findViewById(nameViewId());
        uninstallButton = findViewById(uninstallButtonId());
       
        // When installedApp is null but appFound is true, bindAppDetails runs but skips all its
        // work, so the layout's default contents stay on screen.
        if (appFound)
            bindAppDetails(installedApp);
        else
            showUninstalledState();
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // With no repository record no view event is sent; otherwise the event name is "View_"
        // followed by the app name.
        if (installedApp != null) {
            tracker.onAction("View_" + installedApp.getAppName(), new AnalyticsParam[] { new AnalyticsParam("AppName", installedApp.getAppName()), new AnalyticsParam("AppUID", installedApp.getAppUid()) });
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child activity returning 101 is passed up with the same code and this screen finishes,
        // so the code can travel back through a chain of screens.
        if (resultCode == 101) {
            setResult(101);
            finish();
        }
    }

    /**
     * This getter and userTrustTextId are protected, so a subclass can point the risk meter image
     * and trust text at other view ids.
     */
    protected int getApplicationHeaderView() {
        return R.id.privacy_image;
    }

    protected int userTrustTextId() {
        return R.id.user_trust_text;
    }

    private int iconViewId() {
        return R.id.app_details_icon_imageview;
    }

    private int layoutId() {
        return R.layout.privacy_app_details;
    }

    private int identityTextId() {
        return R.id.app_details_identity;
    }

    private int locationTextId() {
        return R.id.app_details_Location;
    }

    private int infoTextId() {
        return R.id.app_details_Info;
    }

    private int frequencyTextId(){
        return R.id.app_details_Frequency;
    }

    private int noDeviceAccessTextId() {
        return R.id.app_no_device_access;
    }

    private int uninstallButtonId() {
        return R.id.app_details_uninstall_button;
    }

    private String noDeviceAccessText() {
        return getString(R.string.no_device_access);
    }

    private String lowAccessText() {
        return getString(R.string.device_access_low);
    }

    private String mediumAccessText() {
        return getString(R.string.device_access_medium);
    }

    private String highAccessText() {
        return getString(R.string.device_access_high);
    }

    private String ratingInProgressText() {
        return getString(R.string.rating_in_progress);
    }

    private int dividerImageId() {
        return R.id.app_details_divider0;
    }

    /**
     * Builds the table fresh on each call; entry i is the meter image for imageLevel i, so the
     * array must keep exactly 11 entries in this order.
     */
    protected int[] loadRiskMeterIcons() {
        int[] riskMeterIcons = new int[11];
        riskMeterIcons[0] = R.drawable.risk_meter_0;
        riskMeterIcons[1] = R.drawable.risk_meter_1;
        riskMeterIcons[2] = R.drawable.risk_meter_2;
        riskMeterIcons[3] = R.drawable.risk_meter_3;
        riskMeterIcons[4] = R.drawable.risk_meter_4;
        riskMeterIcons[5] = R.drawable.risk_meter_5;
        riskMeterIcons[6] = R.drawable.risk_meter_6;
        riskMeterIcons[7] = R.drawable.risk_meter_7;
        riskMeterIcons[8] = R.drawable.risk_meter_8;
        riskMeterIcons[9] = R.drawable.risk_meter_9;
        riskMeterIcons[10] = R.drawable.risk_meter_10;
        return riskMeterIcons;
    }
	
	 private int nameViewId() {
	       
	        return R.id.app_details_name_textview;
	    }

	/**
	 * Fills the screen from the record: icon capped at 70 by 70 pixels, name, four category lines,
	 * the no-access note, the risk meter and the uninstall button listener. A null record leaves
	 * every view untouched.
	 */
	private void bindAppDetails(final InstalledApp appInfo){

        this.installedApp = appInfo;
        ImageView iconView = findViewById(iconViewId());

        if(null != appInfo){
            //Set up the initial view
            iconView.setAdjustViewBounds(true);
            iconView.setMaxHeight(iconMaxHeight);
            iconView.setMaxWidth(iconMaxWidth);

            Drawable icon = appInfo.loadIcon(this);
            iconView.setImageDrawable(icon);
            nameText.setText(appInfo.getAppName());

            String identityString = appInfo.parseIdentityCategory(appInfo.getCategory());
            if (null != identityString){
                // The bold label is the view's current text from the layout, followed by the
                // parsed list; a label "Identity:" with list "Contacts" becomes "<b>Identity:</b>
                // Contacts". The label must still be the layout's value when this runs.
                Spanned identityList = Html.fromHtml("<b>"+identityText.getText()+"</b> " + identityString);
                identityText.setText(identityList);
                identityText.setVisibility(View.VISIBLE);
            } else {
                // A null list clears the row and uses GONE, so the row's space collapses out of
                // the layout.
                identityText.setText(null);
                identityText.setVisibility(View.GONE);
            }

            String locationString = appInfo.parseLocationCategory(appInfo.getCategory());
            if (null != locationString){
                Spanned locationList = Html.fromHtml("<b>"+locationText.getText()+"</b> " + locationString);
                locationText.setText(locationList);
                locationText.setVisibility(View.VISIBLE);
            } else {
                locationText.setText(null);
                locationText.setVisibility(View.GONE);
            }

            String infoString = appInfo.parseCommunicationCategory(appInfo.getCategory());
            if (null != infoString){
                Spanned infoList = Html.fromHtml("<b>"+infoText.getText()+"</b> " + infoString);
                infoText.setText(infoList);
                infoText.setVisibility(View.VISIBLE);
            } else {
                infoText.setText(null);
                infoText.setVisibility(View.GONE);
            }

            String freqString = appInfo.parseResourceCategory(appInfo.getCategory());
            if (null != freqString){
                Spanned freqList = Html.fromHtml("<b>"+frequencyText.getText()+"</b> " + freqString);
                frequencyText.setText(freqList);
                frequencyText.setVisibility(View.VISIBLE);
            } else {
                frequencyText.setText(null);
                frequencyText.setVisibility(View.GONE);
            }

            // The note appears only when all four parse calls returned null; showRiskLevel may
            // later replace its text.
            if (null == identityString && null == freqString && null == locationString && null == infoString) {
                noDeviceAccessText.setText(noDeviceAccessText());
                noDeviceAccessText.setVisibility(View.VISIBLE);
            }

            showRiskLevel(appInfo);
            uninstallButton.setOnClickListener(new UninstallClickListener(this, appInfo));
        }
    }

    /**
     * Used when the package manager no longer knows the package. INVISIBLE keeps each view's space
     * so the layout does not shift, and only the name view carries a message; the icon and
     * no-access note are left as they are.
     */
    private void showUninstalledState() {
        privacyImage.setVisibility(View.INVISIBLE);
        nameText.setText(R.string.application_uninstalled_no_app_info);
        identityText.setVisibility(View.INVISIBLE);
        locationText.setVisibility(View.INVISIBLE);
        infoText.setVisibility(View.INVISIBLE);
        frequencyText.setVisibility(View.INVISIBLE);
        uninstallButton.setVisibility(View.INVISIBLE);
        dividerImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Both calls only ask the runtime for a collection; neither forces one to happen.
     */
    private void collectGarbage() {
        System.gc();
        Runtime.getRuntime().gc();
    }
    
    @Override 
    protected void onDestroy() {
        collectGarbage();
        super.onDestroy();
    }

    /**
     * Turns the rating into two values: imageLevel selects the meter drawable and summaryLevel
     * selects the text. Ratings 0 to 4 give the low text, 5 to 7 medium and 8 to 10 high, with 0
     * and 1 sharing meter image 1. Any other rating leaves both at 0, which means rating in
     * progress.
     */
    private void showRiskLevel(final InstalledApp appInfo) {
        String riskText = null;

        // Map the privacy impact rating to a summary level (0 = rating pending) and a risk meter image
        int summaryLevel = 0;
        int imageLevel = 0;
        int privacyImpact = appInfo.getPrivacyImpact();
        if((privacyImpact == 0) || (privacyImpact == 1)){
            summaryLevel = 1;
            imageLevel = 1;
        } else if(privacyImpact == 2){
            summaryLevel = 1;
            imageLevel = 2;
        } else if(privacyImpact == 3){
            summaryLevel = 1;
            imageLevel = 3;
        } else if(privacyImpact == 4){
            summaryLevel = 1;
            imageLevel = 4;
        } else if(privacyImpact == 5){
            summaryLevel = 2;
            imageLevel = 5;
        } else if(privacyImpact == 6){
            summaryLevel = 2;
            imageLevel = 6;
        } else if(privacyImpact == 7){
            summaryLevel = 2;
            imageLevel = 7;
        } else if(privacyImpact == 8){
            summaryLevel = 3;
            imageLevel = 8;
        } else if(privacyImpact == 9){
            summaryLevel = 3;
            imageLevel = 9;
        } else if(privacyImpact == 10){
            summaryLevel = 3;
            imageLevel = 10;
        }

        // Once a text is picked summaryLevel becomes 999, which serves only to skip the pending
        // branch below. Rating 6 gives summaryLevel 2, the medium text, then 999, so the meter
        // shows riskMeterIcons[6].
        if(summaryLevel == 1){
            riskText = lowAccessText();
            summaryLevel = 999;
        } else if(summaryLevel == 2){
            riskText = mediumAccessText();
            summaryLevel = 999;
        } else if(summaryLevel == 3){
            riskText = highAccessText();
            summaryLevel = 999;
        } else if(summaryLevel == 0){
            riskText = ratingInProgressText();
        }

        userTrustText.setText(riskText);

        // For a pending rating the meter is hidden and the no-access view is reused for the help
        // text; that view's visibility stays as bindAppDetails or the layout left it.
        if(summaryLevel == 0){
            privacyImage.setVisibility(View.GONE);
            this.noDeviceAccessText.setText(R.string.wifi_upload_helptext);
        } else {
            privacyImage.setImageDrawable(
                this.getResources().getDrawable(
                    this.riskMeterIcons[imageLevel]));
            privacyImage.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * @return true if the App Assist functionality should be enabled, false otherwise.
     */
    protected boolean isAppAssistEnabled() {
        FeatureChecker fchecker = new FeatureChecker(this);
        return fchecker.isEnabled();
    }
}
