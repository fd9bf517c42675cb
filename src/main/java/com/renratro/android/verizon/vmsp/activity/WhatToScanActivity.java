/*
 * Lets the user choose what a scan covers, a chosen folder and media files, and stores each choice
 * in the app prefs as soon as a box is clicked. The screen reloads the stored state on every
 * resume, so a folder picked in ScanFolderActivity shows when the user returns. Clearing either
 * option runs warnIfNothingToScan, which opens a warning dialog when no scan source is left. The
 * OK button only finishes, because every choice is already saved.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.dialog.NoDataToScanWarningDialog;

/**
 * Activity for the 'what to scan?' options
 */
public class WhatToScanActivity extends Activity implements View.OnClickListener
{
    private CheckBox scanFolderCheckBox;
    private CheckBox scanMediaFilesCheckBox;
    private RelativeLayout selectFolderLayout;
    /**
     * Shows the stored folder path through the scan_folder_path format string; an empty path means
     * no folder is chosen.
     */
    private TextView scanFolderPathView;

    private VerizonAppPrefs appPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.what_to_scan_layout);

        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

        appPrefs = (VerizonAppPrefs) AppSettings.getInstance(this);

        ImageButton selectFolderButton = findViewById(R.id.imageButton_select_folder);
        selectFolderButton.setOnClickListener(this);

        scanMediaFilesCheckBox = findViewById(R.id.checkbox_scan_media_files);
        scanMediaFilesCheckBox.setOnClickListener(this);

        scanFolderCheckBox = findViewById(R.id.checkbox_scan_folder);
        scanFolderCheckBox.setOnClickListener(this);

        selectFolderLayout = findViewById(R.id.select_folder_layout);

        scanFolderPathView = findViewById(R.id.textView_scan_folder_path);

        Button okButton = findViewById(R.id.button_ok);
        okButton.setOnClickListener(this);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reloading here rather than in onCreate picks up changes made in ScanFolderActivity.
        scanFolderPathView.setText(getString(R.string.scan_folder_path, appPrefs.getScanFolderPath()));
        scanFolderCheckBox.setChecked(appPrefs.isScanFolderEnabled());
        scanMediaFilesCheckBox.setChecked(appPrefs.isScanMediaFilesEnabled());

        updateFolderLayoutVisibility();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.imageButton_select_folder:
                Intent intent = new Intent(this, ScanFolderActivity.class);
                startActivity(intent);
                break;
            case R.id.checkbox_scan_folder:
                boolean scanFolderChecked = scanFolderCheckBox.isChecked();
                appPrefs.setScanFolderEnabled(scanFolderChecked);

                // Turning the folder off also sets the stored path to an empty string, which
                // warnIfNothingToScan reads as no folder.
                if (!scanFolderChecked)
                {
                    scanFolderPathView.setText(getString(R.string.scan_folder_path, ""));
                    appPrefs.setScanFolderPath("");
                    warnIfNothingToScan();
                }
                else
                {
                    // Turning the folder on with no saved path sets it to the root "/", so
                    // enabling it here never leaves the path empty.
                    if (appPrefs.getScanFolderPath().equals(""))
                    {
                        appPrefs.setScanFolderPath("/");
                    }

                    scanFolderPathView.setText(getString(R.string.scan_folder_path, appPrefs.getScanFolderPath()));
                }

                updateFolderLayoutVisibility();

                break;
            case R.id.checkbox_scan_media_files:
                boolean scanMediaChecked = scanMediaFilesCheckBox.isChecked();
                appPrefs.setScanMediaFiles(scanMediaChecked);

                // Only unchecking can leave nothing to scan, so the warning check is skipped when
                // the box is turned on.
                if (!scanMediaChecked)
                {
                    warnIfNothingToScan();
                }
                break;
            case R.id.button_ok:
                finish();
                break;
        }
    }

    private void updateFolderLayoutVisibility()
    {
        // GONE hides the folder picker row and frees its space in the layout while the folder
        // option is off.
        if (appPrefs.isScanFolderEnabled())
        {
            selectFolderLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            selectFolderLayout.setVisibility(View.GONE);
        }
    }

    private void warnIfNothingToScan()
    {

        VerizonAppPrefs appPrefs = (VerizonAppPrefs)VerizonAppPrefs.getInstance(getApplicationContext());
        // The local prefs supply the app and additional-data settings, and the field supplies the
        // folder and media settings; the apps setting is compared by its ordinal.
        int appsToScan = appPrefs.getAppsToScan().ordinal();
        // Warns only when all four sources are off: an empty folder path, media files off,
        // apps-to-scan at OFF, and additional data off. For example, unchecking the folder while
        // the other three are off opens the dialog.
        if (this.appPrefs.getScanFolderPath().equals("")
                && !this.appPrefs.isScanMediaFilesEnabled()
                && appsToScan == VerizonAppPrefs.AppsToScan.OFF.ordinal() && !appPrefs.isScanAdditionalDataEnabled())
        {
            Intent intent = new Intent(this, NoDataToScanWarningDialog.class);
            startActivity(intent);
        }
    }
}
