package com.zenrivio.app;

import android.os.Bundle;

import com.zenrivio.mms.resources.R;

/**
 * A BaseActivity whose content is the one sub pane its screens place their fragments in.
 */
public class BaseActivity2 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assistant_csf_screen);
    }
}
