/*
 * Shows a non-dismissable list of new features and closes only through the done button.
 * loadFeatures reads parallel title, description and icon resource arrays by index, skips entries
 * FeatureFilter rejects, fills the product name into each description and hands the result to a
 * list adapter. Back presses and touches outside the window are ignored.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.config.ProductConfig;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.verizon.view.FontLoader;
import com.ixsarix.activities.FeatureListAdapter;
import com.ixsarix.utils.StringFormatter;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewActivity extends BaseActivity implements ActionBarListener, ActivityPlugin{
    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.whats_new_screen);
        
        // setFinishOnTouchOutside exists only from Honeycomb on, hence the version gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }

        setupViews();
    }

    private void setupViews() {
        TextView screenTitle = findViewById(R.id.ScreenTitle);
        Button btnDone = findViewById(R.id.action_done);
        btnDone.setTypeface(FontLoader
                .getTypeface(this, getString(R.string.vsm_bold_font)));
        ListView featureList = findViewById(R.id.features_list);
        
        screenTitle.setTypeface(screenTitle.getTypeface(), Typeface.BOLD);
        btnDone.setOnClickListener(doneClickListener);

        List<FeatureInfo> features = loadFeatures();
        featureList.setAdapter(new FeatureListAdapter(getApplicationContext(), this, features));
    }
    
    private List<FeatureInfo> loadFeatures() {
        // The three arrays are read index by index; the loop runs over the titles, so descriptions
        // and icons need at least as many entries.
        String[] titles = getResources().getStringArray(R.array.whats_new_page_feature_title);
        String[] desc = getResources().getStringArray(R.array.whats_new_page_feature_sub);
        TypedArray icons = getResources().obtainTypedArray(R.array.whats_new_page_feature_icon);
        String productName = ProductConfig.getString(this, "product_name");
        String[] values = {productName};
        
        List<FeatureInfo> featureList = new ArrayList<FeatureInfo>();
        FeatureFilter filter = new FeatureFilter(this);
        for (int i = 0, numOfFeatures = titles.length; i < numOfFeatures; i++) {            
            if (filter.shouldShow(i)) {
                // getResourceId returns 0 when an entry has no icon resource.
                FeatureInfo feature = new FeatureInfo(titles[i], StringFormatter.format(desc[i], values), icons.getResourceId(i, 0));
                featureList.add(feature);
            }
        }

        // The TypedArray is recycled once every icon id has been read.
        icons.recycle();
        return featureList;
    }
    
    @Override
    public void onBackPressed() {
        /* do nothing */
    }
    
    /**
     * Decides per array index whether a feature is shown: index 0 (init scan) follows the
     * init_scan_download_app_only setting, which defaults to true when unset, and every other
     * index is always shown.
     */
    private static class FeatureFilter {
        private boolean initScanDownloadAppOnly;
        
        public FeatureFilter(Context context) {
            ConfigStorage storage = new ConfigStorage(context);
            // The global misc storage is cast to ConfigFile to read its boolean setting.
            ConfigFile miscSettings = (ConfigFile) storage.getStorage("global.misc");
            initScanDownloadAppOnly = miscSettings.getBoolean("init_scan_download_app_only", true);
        }
        
        public boolean shouldShow(int index) {
            switch (index) {
            case 0: //init scan
                return initScanDownloadAppOnly;
            }

            return true;
        }
    }
}
