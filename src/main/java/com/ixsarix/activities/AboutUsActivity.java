package com.ixsarix.activities;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.utils.StringFormatter;

import java.util.regex.Pattern;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener, ActionBarListener, ActivityPlugin {

    TextView versionText = null;
    TextView legalText = null;
    ImageView backImage = null;
    private static final String IS_FULLVERSION = "is_fullVersion";
    TextView headerText = null;
    TextView logoHeader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        versionText = findViewById(R.id.about_us_version_text);
        legalText = findViewById(R.id.about_us_legal_text);
        backImage = findViewById(R.id.about_us_back_image);
        backImage.setOnClickListener(this);
        headerText = findViewById(R.id.about_us_header_text);
        logoHeader = findViewById(R.id.mcafee_logo_header);
        // This call must come after every findViewById above, because populateViews uses each
        // field directly; if the layout lacks one of these ids, that field is null and
        // populateViews fails.
        populateViews();
    }

    private void populateViews() {

        logoHeader.setText(ProductConfig.getString(this, "product_name"));
        // Full versions show the configured version name; otherwise getVersionLabel turns the
        // integer version code into text, so code 42 is shown as "42".
        String version = ProductConfig.getBoolean(this, IS_FULLVERSION)? ProductConfig.getString(this, "product_verName"): getVersionLabel();
        versionText.setText(getString(R.string.ws_about_us_version)+" "+ version);
        
        String company  = getString(R.string.company_name)+",";
        
        String copyright = StringFormatter.format(getString(R.string.ws_about_us_copyright),new String[]{company});
        versionText.append("\n"+ copyright);
        
        String supportUrl = getString(R.string.service_url);
        String legalUrl = getString(R.string.legal_url);
        String supportString = getString(R.string.support_desc, supportUrl);
        String legalString = getString(R.string.legal_desc, legalUrl);
        
        // Each URL is inserted into its description through getString's format arguments.
        legalText.setText(supportString);
        legalText.append("\n\n" + legalString);

        Pattern pattern = Pattern.compile(supportUrl);
        Linkify.addLinks(legalText, pattern, "https://");
        pattern = Pattern.compile(legalUrl);
        Linkify.addLinks(legalText, pattern, "https://");
    }

    private String getVersionLabel() {
        return String.valueOf(ProductConfig.getInt(this, "product_verCode"));
    }

    @Override
    public void onClick(View v) {
        // The back image is the only view registered with this listener, so a click from any other
        // id does nothing.
        if(v.getId() == R.id.about_us_back_image) {
            finish();
        }
    }
}
