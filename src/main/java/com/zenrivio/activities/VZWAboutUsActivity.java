package com.zenrivio.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener2;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.partner.analytics.AnalyticsEvents;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.utils.MdnResolver;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;
import com.quavevex.suite.R;

public class VZWAboutUsActivity extends BaseActivity implements View.OnClickListener,
        ActionBarListener2,ActivityPlugin {
    TextView versionTextView = null;
    TextView appVersionView = null;
    private TextView ccpaLinkView;
    private TextView deviceSupportIdView;
    private TextView deviceSupportIdValueView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        versionTextView = findViewById(R.id.about_us_version_text);
        ccpaLinkView = findViewById(R.id.ccpa_link);
        deviceSupportIdView =  findViewById(R.id.device_support_id);
        deviceSupportIdValueView = findViewById(R.id.device_support_id_value);
        appVersionView = findViewById(R.id.app_version);
        populateViews();
        logAboutUsView();
    }

    private void logAboutUsView() {
        AnalyticsEvents.trackScreen(this,
                getString(R.string.menu_about), null);
    }

    private void populateViews() {
        // A full version shows the configured version name; otherwise the integer version code is
        // shown as text, for example 42 becomes "42" after the version prefix.
        String appVersion = (ProductConfig.getBoolean(this,
                "is_fullVersion")) ? ProductConfig.getString(this,
                "product_verName")
                : getVersionCode();

        final String versionPrefix = getString(R.string.version_name);
        final String appVersionText = versionPrefix + appVersion;
        appVersionView.setText(appVersionText);
        // The accessibility description uses its own prefix resource, separate from the visible
        // one.
        appVersionView.setContentDescription(getString(R.string.version_name_desc)+appVersion);

        String copyright = StringFormatter.format(getString(R.string.copyright),
                new String[] {
                        getString(R.string.verizon_name)
        });
        versionTextView.append("\n" + copyright);

        String supportLink = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.SUPPORT_URL);
        String supportDescription = getString(R.string.support_desc, supportLink);
        Spannable supportDescriptionWithUnderLine = toUnderlinedSpannable(supportDescription);

        // The whole TextView gets this activity as click listener, and onClick picks the URL by
        // view id rather than from the span.
        setTextWithLinks(supportDescriptionWithUnderLine,R.id.support);

        String oslString = getString(R.string.open_source_licenses,
                ConfigManager.getInstance(this)
                        .getStringConfig(ConfigManager.Configuration.OPEN_SOURCE_LICENCE_URL));
        Spannable oslStringWithUnderLine = toUnderlinedSpannable(oslString);

        final TextView openSourceLicencesTextView = findViewById(R.id.open_source_licenses);
        // Same treatment as setTextWithLinks, written out inline.
        openSourceLicencesTextView.setText(oslStringWithUnderLine);
        openSourceLicencesTextView.setHighlightColor(Color.TRANSPARENT);
        openSourceLicencesTextView.setLinkTextColor(Color.BLACK);
        openSourceLicencesTextView.setOnClickListener(this);

        String privacyPolicyUrl = ConfigManager.getInstance(this)
                .getStringConfig(ConfigManager.Configuration.EULA_PRIVACY_POLICY_URL);
        String privacyPolicyString = getString(R.string.privacy_policy_text, privacyPolicyUrl);
        Spannable privacyPolicyStringWithUnderLine = toUnderlinedSpannable(privacyPolicyString);
        setTextWithLinks(privacyPolicyStringWithUnderLine,R.id.privacy_policy);

        String termsConditionsUrl = ConfigManager.getInstance(this)
                .getStringConfig(ConfigManager.Configuration.EULA_TERMS_CONDITIONS_URL);
        String termsConditionsString = getString(R.string.terms_and_conditions_text, termsConditionsUrl);
        Spannable termsConditionsStringWithUnderline = toUnderlinedSpannable(termsConditionsString);
        setTextWithLinks(termsConditionsStringWithUnderline,R.id.terms_and_conditions);

        // Each optional row is hidden with GONE so it takes no space, and it is filled only when
        // its hook allows it.
        if(isCcpaVisible()){
            ccpaLinkView.setVisibility(View.VISIBLE);
            showCcpaLink();
        }else {
            ccpaLinkView.setVisibility(View.GONE);
        }

        if(isDeviceIdVisible()) {
            deviceSupportIdView.setVisibility(View.VISIBLE);
            deviceSupportIdValueView.setVisibility(View.VISIBLE);
            showDeviceSupportId();
        } else {
            deviceSupportIdView.setVisibility(View.GONE);
            deviceSupportIdValueView.setVisibility(View.GONE);
        }

    }

    private void showDeviceSupportId() {
        // Looks up the same view held in deviceSupportIdView and sets its label.
        final TextView deviceIdView = findViewById(R.id.device_support_id);
        deviceIdView.setText(R.string.device_support_id);
        deviceIdView.setHighlightColor(Color.TRANSPARENT);
        deviceIdView.setLinkTextColor(Color.BLACK);
        // Mask the last four characters of the device id
        final String deviceId = MdnResolver.getDeviceId(getApplicationContext()).replaceAll("\\w{4}$","####");
        // Only the masked value is logged, and only when the tag is loggable at level 3.
        if (Logger.isLoggable("OpenSourceLicensesMenu",3)) {
            Logger.debug("OpenSourceLicensesMenu", "device id is: " + deviceId);
        }
        final TextView deviceIdValueView = findViewById(R.id.device_support_id_value);


        deviceIdValueView.setText(deviceId);
        deviceIdValueView.setHighlightColor(Color.TRANSPARENT);
        deviceIdValueView.setLinkTextColor(Color.BLACK);
    }

    private void showCcpaLink() {
            String ccpaUrl = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.VZW_CCPA_URL);
            String ccpaMdnString = getString(R.string.mdn_ccpa_title, ccpaUrl);
            Spannable ccpaMdnStringWithUnderline = toUnderlinedSpannable(ccpaMdnString);
            setTextWithLinks(ccpaMdnStringWithUnderline, R.id.ccpa_link);
    }

    private String getVersionCode(){
        return String.valueOf(ProductConfig.getInt(this,
                "product_verCode"));
    }

    private Spannable toUnderlinedSpannable(String oslString) {
        // Html.fromHtml turns anchors into URLSpans; each span's range then gets an UnderlineSpan
        // with flags 0.
        Spannable oslSpannableString = new SpannableString(Html.fromHtml(oslString));
        URLSpan[] urls = oslSpannableString.getSpans(0, oslSpannableString.length(), URLSpan.class);
        for (URLSpan span : urls) {
            UnderlineSpan underlSpan = new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint mTextPaint) {
                    mTextPaint.setUnderlineText(true);
                }
            };

            oslSpannableString.setSpan(underlSpan, oslSpannableString.getSpanStart(span),
                    oslSpannableString.getSpanEnd(span), 0);
        }
        return oslSpannableString;
    }

    private void setTextWithLinks(Spannable spannable, int viewId) {
        final TextView textView = findViewById(viewId);
        textView.setText(spannable);
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setLinkTextColor(Color.BLACK);
        textView.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // The open-source URL is passed under an extra whose key comes from a string resource, to
        // a dedicated web view started with single-top.
        if (view.getId() == R.id.open_source_licenses) {
            final String path = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.OPEN_SOURCE_LICENCE_URL);
            final Intent launchWebView = QuaveVexIntents.OPEN_SOURCE_LICENSE_WEBVIEW_ACTIVITY.getIntentObj(getApplicationContext());
            launchWebView.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchWebView.putExtra(getString(R.string.open_source_license), path);
            startActivity(launchWebView);
        } else if (view.getId() == R.id.support) {
            String supportUrl = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.SUPPORT_URL);
            String title = getString(R.string.label_support);
            openInAppWebView(supportUrl, title);
        } else if (view.getId() == R.id.privacy_policy) {
            String url = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.EULA_PRIVACY_POLICY_URL);
            String title = getString(R.string.eula_text_privacy_policy_desc);
            openInAppWebView(url,title);
        } else if (view.getId() == R.id.terms_and_conditions) {
            String url = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.EULA_TERMS_CONDITIONS_URL);
            String title = getString(R.string.terms_and_conditions_title);
            openInAppWebView(url,title);
        } else if (view.getId() == R.id.ccpa_link) {
            String ccpaUrl = ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.VZW_CCPA_URL);
            String title = getString(R.string.ccpa_title);
            openInAppWebView(ccpaUrl,title);
        }
    }

    /**
     * The parameter carries whichever link URL was tapped, not only CCPA; NEW_TASK is added on top
     * of single-top, and the URL and title go in the "url" and "title" extras.
     */
    private void openInAppWebView(String ccpaUrl, String title) {
        final Intent ccpaWebView = QuaveVexIntents.IN_APP_WEB_VIEW.getIntentObj(getApplicationContext());
        ccpaWebView.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ccpaWebView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ccpaWebView.putExtra("url",
                ccpaUrl);
        ccpaWebView.putExtra("title",
                title);
        startActivity(ccpaWebView);
    }

    @Override
    public boolean showBackButton() {
        return true;
    }

    /**
     * Hook for subclasses; when it returns false, the CCPA row is hidden and its text is never
     * built.
     */
    protected boolean isCcpaVisible(){
        return true;
    }

    /**
     * Hook for subclasses; when it returns false, both device-id views are hidden and the id is
     * never read.
     */
    protected boolean isDeviceIdVisible() {
        return true;
    }
}
