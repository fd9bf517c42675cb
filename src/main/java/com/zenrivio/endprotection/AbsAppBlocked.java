package com.zenrivio.endprotection;

import android.os.Bundle;
import android.view.View;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.vsm.resources.R;

/**
 * The blocked-app screen: the app named by the pkg extra was brought up while it holds a threat.
 * Its buttons hand the user's choice (settings, allow, cancel, remove) to the subclass.
 */
public abstract class AbsAppBlocked extends BaseActivity implements View.OnClickListener {
    /** The blocked app's package, from the intent's pkg extra. */
    protected String packageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_blocked);
        packageName = getIntent().getStringExtra("com.zenrivio.endprotection.AbsAppBlocked.pkg");
        findViewById(R.id.settings_link).setOnClickListener(this);
        findViewById(R.id.btn_allow).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_remove).setOnClickListener(this);
        onReportScreen();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.settings_link) {
            onSettings();
        } else if (id == R.id.btn_allow) {
            onAllow();
            finish();
        } else if (id == R.id.btn_cancel) {
            onCancel();
            finish();
        } else if (id == R.id.btn_remove) {
            onRemove(packageName);
        }
    }

    protected abstract void onSettings();

    protected abstract void onAllow();

    protected abstract void onCancel();

    protected abstract void onRemove(String pkg);

    protected abstract void onReportScreen();
}
