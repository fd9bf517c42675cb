package com.ixsarix.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quavevex.suite.R;

import java.io.File;

/**
 * The screen the system opens to manage the app's storage: it tells what clearing removes and, on
 * Reset, clears the app's settings (for every holder of them), databases and files. A subclass notes what must survive in
 * onPermissionCheck and writes it back in onSaveState.
 */
public class IxsaRixBaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_space);
        findViewById(R.id.ButtonReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetClicked();
            }
        });
    }

    protected void onResetClicked() {
        onPermissionCheck();
        clearData();
        onSaveState();
        finish();
    }

    protected void onPermissionCheck() {
    }

    protected void onSaveState() {
    }

    private void clearData() {
        String[] prefs = new File(getApplicationInfo().dataDir, "shared_prefs").list();
        if (prefs != null) {
            for (String name : prefs) {
                if (name.endsWith(".xml")) {
                    getSharedPreferences(name.substring(0, name.length() - 4), MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
        for (String database : databaseList()) {
            deleteDatabase(database);
        }
        for (String file : fileList()) {
            deleteFile(file);
        }
    }
}
