/*
 * Shows a license information page whose content is chosen by the info_key int extra. The default,
 * 0, gives a title containing the stored license count. A value of 1 gives the flex title,
 * subtitle and footer and hides the list of points. The first point always names the product, and
 * the close button finishes the page.
 */
package com.ixsarix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.StringFormatter;

public class LicenseInfoPage extends IxsaRixActivity {
    private final static String logTag = LicenseInfoPage.class.getSimpleName();

    @Override
    protected
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.subscription_screen_license_info);

        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.debug(logTag, "Total License = " + SettingsStore.getInstance(getApplicationContext()).getLicenseCount());

        TextView tvTitle = findViewById(R.id.title_main);
        TextView tvSubTitle = findViewById(R.id.title_sub);
        View pointsContainer = findViewById(R.id.point_container);
        TextView tvFooter = findViewById(R.id.footer);
        Intent intent = getIntent();
        // A missing extra reads as 0. A value other than 0 or 1 leaves the title empty and the
        // layout's default texts in place.
        int type = intent.getIntExtra("info_key", 0);
        TextView pointOne = findViewById(R.id.point_one);
        // Optional views are null-checked because the layout may not contain them.
        if (pointOne != null) {
            pointOne.setText(StringFormatter.format(getString(R.string.multi_license_popup_point_one), new String[]{ProductConfig.getString(this, "product_name")}));
        }
        String titleText = "";
        if (type == 0) {
            // Inserts the stored license count into the title, so for example a count of 3 fills
            // the title's placeholder with 3.
            titleText = StringFormatter.format(getString(R.string.multi_license_popup_title), new String[]{SettingsStore.getInstance(getApplicationContext()).getLicenseCount()});
        } else if (type == 1) {
            titleText = getString(R.string.flex_popup_title);
            if (pointsContainer != null) {
                pointsContainer.setVisibility(View.GONE);
            }
            if (tvSubTitle != null) {
                tvSubTitle.setText(R.string.flex_popup_sub_title);
            }

            if (tvFooter != null) {
                tvFooter.setText(R.string.flex_popup_footer);
            }
        }


        tvTitle.setText(titleText);

        ((Button) findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View view) {
                finish();
            }
        });
    }

}
