/*
 * Lets the user browse the device's directory tree, starting at the filesystem root, and store one
 * folder as the scan folder in VerizonAppPrefs. Every navigation step goes through
 * changeRootFolder, which records the new currentPath, refreshes the subheader, rebuilds the
 * folder-name list from the subdirectories on disk and installs a fresh FolderListAdapter. Tapping
 * an entry either opens it or, when its recorded type is 0, saves its full path and closes; OK
 * saves the folder being shown, while the back arrow and the Back key climb one level.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.adapter.FolderListAdapter;
import com.renratro.android.verizon.vmsp.actionbar.ActionBarStyler;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.dialog.CannotOpenFolderErrorDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ScanFolderActivity extends ListActivity implements View.OnClickListener {
	private final Logger logger = LoggerFactory.getLogger(ScanFolderActivity.class);

	private String currentPath;
	private VerizonAppPrefs prefs;

	// The list of directories, which will be used to navigate.
	private List<String> folderNames = new ArrayList<String>();
	/**
	 * Type value per folder name, read in onListItemClick to choose between selecting and opening;
	 * loadFolders clears it on each reload but only fills folderNames.
	 */
	private HashMap<String, Integer> folderTypes = new HashMap<String, Integer>();

	private LinearLayout backButtonLayout;
	private TextView subheaderView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Apply ActionBar style
		new ActionBarStyler(getActionBar());

		setContentView(R.layout.scan_folder_parent_layout);
		setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

		prefs = (VerizonAppPrefs) AppSettings.getInstance(this);

		this.subheaderView = findViewById(R.id.textview_secondary_subheader);

		ImageButton folderBackButton = findViewById(R.id.imageview_folder_back);
		folderBackButton.setOnClickListener(this);

		this.backButtonLayout = findViewById(R.id.layout_folder_back_button);

		Button cancel = findViewById(R.id.button_cancel);
		cancel.setOnClickListener(this);

		Button ok = findViewById(R.id.button_ok);
		ok.setOnClickListener(this);
		// Runs last because it writes to subheaderView and backButtonLayout, which are only
		// assigned above; calling it earlier would dereference null fields.
		changeRootFolder("/");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String nextFolder = this.folderNames.get(position);
		// Type 0 selects the tapped folder, if readable, and closes the screen; any other type
		// navigates into it.
		if (this.folderTypes.get(nextFolder).intValue() == 0) {
			if (this.canReadFolder(nextFolder)) {
				this.saveSelectedFolder(buildChildPath(nextFolder));
				this.finish();
			} else {
				startActivity(new Intent(this, CannotOpenFolderErrorDialog.class));
			}
		} else {
			this.openFolder(nextFolder);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_folder_back:
			this.navigateUp();
			break;
		case R.id.button_ok:
			this.saveSelectedFolder(getCurrentPath());
			this.finish();
			break;
		case R.id.button_cancel:
			this.finish();
			break;
		}
	}

	private void loadFolders() {
		this.folderNames.clear();
		this.folderTypes.clear();
		File mainDir = new File(this.getCurrentPath());
		// The back button is hidden only where File.getParent() returns null, e.g. for "/".
		this.setBackButtonVisible(mainDir.getParent() != null);
		if (mainDir != null) {
			// listFiles returns null when the path cannot be listed, leaving the list empty;
			// regular files are skipped and names keep the order listFiles gives.
			File dirs[] = mainDir.listFiles();
			if (dirs != null) {
				for (int i = 0; i < dirs.length; i++) {
					if (dirs[i].isDirectory()) {
						this.folderNames.add(dirs[i].getName());
					}
				}
			}
		}

	}

	private void updateAdapter() {
		// Replace the list adapter with one for the current folder
		this.setListAdapter(new FolderListAdapter(this, this.folderNames, this.folderTypes, this.getCurrentPath()));

	}

	@Override
	public void onBackPressed() {
		// Back climbs one folder while a parent exists and only leaves the activity once the root
		// is reached.
		if (!navigateUp()) {
			super.onBackPressed();
		}

	}

	/**
	 * Returns true after moving to the parent, e.g. from "/sdcard/Music" to "/sdcard", and false
	 * at the root without changing anything.
	 */
	private boolean navigateUp() {
		boolean retVal = false;
		File currentFolder = new File(this.getCurrentPath());
		if (currentFolder.getParent() != null) {
			changeRootFolder(currentFolder.getParent());
			retVal = true;
		}
		return retVal;
	}

	private void changeRootFolder(String path) {

		// Must be set first: the subheader, the folder scan and the adapter below all read
		// getCurrentPath.
		this.currentPath = path;

		// Ask Display to be updated
		updateSubheader();

		// Reload the folder list
		logDebug("Root folder changed to, " + this.getCurrentPath() + ". Resetting list adaptor");
		loadFolders();
		updateAdapter();
	}

	private void openFolder(String folderName) {
		// Build up new rootPath
		String newPath = buildChildPath(folderName);
		changeRootFolder(newPath);
	}

	/**
	 * Avoids a doubled separator at the root: "/" + "sdcard" gives "/sdcard", while "/sdcard" +
	 * "/" + "Music" gives "/sdcard/Music".
	 */
	private String buildChildPath(String folderName) {
		String newPath = null;
		if (this.getCurrentPath().equals("/")) {
			newPath = this.getCurrentPath() + folderName;
		} else {
			newPath = this.getCurrentPath() + "/" + folderName;
		}
		return newPath;
	}

	private String getCurrentPath() {
		return this.currentPath;
	}

	private void updateSubheader() {
		this.subheaderView.setText(getCurrentPath());
	}

	private void setBackButtonVisible(boolean visible) {
		if (visible) {
			this.backButtonLayout.setVisibility(View.VISIBLE);
		} else {
			this.backButtonLayout.setVisibility(View.GONE);
		}
	}

	private void saveSelectedFolder(String path) {
		this.prefs.setScanFolder(path);
	}

	private boolean canReadFolder(String folderName) {
		// Tests the child path, the same one saveSelectedFolder would store, not currentPath.
		File folder = new File(this.buildChildPath(folderName));
		return folder.canRead();
	}

	private void logDebug(String msg) {
		this.logger.debug(msg);
	}

}
