/*
 * Robolectric tests of the scan target settings and the folder picker. The first test stores app
 * scanning off and extra data off, then toggles the folder and media checkboxes. It expects the
 * warning dialog only once nothing is left to scan. The second test creates nested temporary
 * folders and clicks the picker down the segments of the path. It expects the picker to finish and
 * store the deepest folder as the scan folder.
 */
package com.renratro.android.verizon.vmsp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.dialog.NoDataToScanWarningDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WhatToScanActivityTest
{
    /**
     * The rule creates a fresh temporary folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Turning off the last thing to scan warns; the folder option starts at the root. */
    @Test
    public void turningEverythingOffWarns()
    {
        // With app scanning and additional data off, media and folder are the only scan targets
        // left, so they decide when the warning fires.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("apps_to_scan", VerizonAppPrefs.AppsToScan.OFF.name())
                .putBoolean("scan_additional_data", false).commit();
        WhatToScanActivity activity = Robolectric.buildActivity(WhatToScanActivity.class).setup().get();
        // Folder turned on: the folder chooser row becomes visible.
        activity.findViewById(R.id.checkbox_scan_folder).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_folder_layout).getVisibility());
        // Media turned off while folder is still on: something remains to scan, so nothing is
        // started.
        activity.findViewById(R.id.checkbox_scan_media_files).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
        // Turning folder off now leaves nothing to scan, which starts the warning dialog.
        activity.findViewById(R.id.checkbox_scan_folder).performClick();
        assertEquals(NoDataToScanWarningDialog.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The picker opens folders that hold folders and picks the first one that holds none. */
    @Test
    public void pickerWalksDownToAFolderWithoutSubfolders() throws Exception
    {
        File leaf = temp.newFolder("photos", "leaf");
        ScanFolderActivity picker = Robolectric.buildActivity(ScanFolderActivity.class).setup().get();
        // The picker starts at the root, so the absolute path without its leading slash gives each
        // folder name to click in turn. For example, /tmp/junit1/photos/leaf gives tmp, junit1,
        // photos and leaf. Clicking leaf, which has no subfolders, picks it.
        for (String name : leaf.getAbsolutePath().substring(1).split("/"))
        {
            click(picker, name);
        }
        assertTrue(picker.isFinishing());
        assertEquals(leaf.getAbsolutePath(), ((VerizonAppPrefs) VerizonAppPrefs.getInstance(app)).getScanFolderPath());
    }

    /**
     * Clicks the row in the current listing whose item equals the name. Throws if no such folder
     * is listed, so a wrong walk fails at the first missing step.
     */
    private static void click(ScanFolderActivity picker, String name)
    {
        ListView list = picker.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (name.equals(list.getAdapter().getItem(i)))
            {
                // No row view is passed; the position doubles as the item id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }
}
