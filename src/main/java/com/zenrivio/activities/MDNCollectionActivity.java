package com.zenrivio.activities;

import android.os.Bundle;

import com.zenrivio.plugin.PluginActivity;

import com.zenrivio.fragments.MDNNoticeFragment;
import com.quavevex.suite.R;

/**
 * Asks the user for the phone number (MDN): the notice, then the number. Its steps end it with the
 * number as its result ("key_collected_mdn").
 */
public class MDNCollectionActivity extends PluginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdn_collection);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, MDNNoticeFragment.newInstance()).commit();
        }
    }
}
