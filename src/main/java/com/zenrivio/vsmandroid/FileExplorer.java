package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.MessageToast;
import com.zenrivio.utils.PathUtils;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsmandroid.base.AbsScanActivity;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

@SuppressWarnings("rawtypes")
public class FileExplorer extends AbsScanActivity implements OnClickListener,
		OnItemClickListener {
	private final byte fileTypeAll = 0;
	private final byte pathSeparator = '/';
	private final String rootDir = "/";
	private final String defaultDir = "/";

	private byte fileType = fileTypeAll;
	private String topmostPath = rootDir;
	private String curPath = rootDir;

	private String toUpperFolder = null;

	private ListView fileListView = null;
	private TextView curPathView = null;
	private FEItemsAdapter adapter = null;

	private Button okButton = null;
	private Button cancelButton = null;

	public void onClick(View v) {
		if (v.equals(cancelButton)) {
			finishWithResult(RESULT_CANCELED);
		} else if (v.equals(okButton)) {
			finishWithResult(RESULT_OK);
		}
	}

	/**
	 * Back always walks up a level and is consumed, so the default back handling does not run.
	 * Only the OK and Cancel buttons finish the activity.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goUp();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onItemClick(AdapterView parent, View view, int pos, long id) {
		// Row 0 is the "to upper" entry only when curPath differs from topmostPath. This matches
		// the condition in populateList, so both checks must change together.
		if (pos == 0 && curPath.equals(topmostPath) == false) {
			goUp();
		} else {
			enterItem(pos);
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		if (outState == null) {
			return;
		}

		outState.putByte("fileType", fileType);
		outState.putString("curPath", curPath);
		outState.putString("topmostPath", topmostPath);
		outState.putString("toUpperFolder", toUpperFolder);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			fileType = savedInstanceState.getByte("fileType");

			curPath = savedInstanceState.getString("curPath");
			topmostPath = savedInstanceState.getString("topmostPath");

			toUpperFolder = savedInstanceState.getString("toUpperFolder");
		}

		// Load the directory and show the content
		if (loadCurrentDir() == false) {
			// If this current path is invalid (maybe deleted or inaccessible
			// from this User ID), then load the default directory
			curPath = defaultDir;
			loadCurrentDir();
		}
	}

	@Override
	public void onDestroy() {
		// Listeners are detached so the views no longer hold this activity as a callback.
		if (cancelButton != null) {
			cancelButton.setOnClickListener(null);
		}

		if (okButton != null) {
			okButton.setOnClickListener(null);
		}

		if (fileListView != null) {
			fileListView.setOnItemClickListener(null);
		}

		topmostPath = null;
		curPath = null;
		toUpperFolder = null;

		fileListView = null;
		curPathView = null;
		adapter = null;

		okButton = null;
		cancelButton = null;

		super.onDestroy();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When preparation fails, no layout is set and no views exist.
		if (canCreate(savedInstanceState) == false) {
			return;
		}

		setContentView(R.layout.vsm_file_explorer);
		initViews();
		
        Customization cust = Customization.getInstance(this);
        if (cust.isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SHOW_SUB_TITLE)) {
        	setTitle(getTitle() + " :: " + getString(R.string.vsm_str_fe));
        }
	}

	private void initViews() {
		curPathView = findViewById(R.id.id_file_explorer_cur_path);
		fileListView = findViewById(R.id.id_file_explorer_file_list);
		fileListView.setOnItemClickListener(this);

		cancelButton = findViewById(R.id.id_file_explorer_cancel);
		okButton = findViewById(R.id.id_file_explorer_ok);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		Resources r = getResources();
		toUpperFolder = r.getString(R.string.vsm_str_file_explorer_to_upper);
		adapter = new FEItemsAdapter(this);

		// With a saved state, nothing is loaded here. onRestoreInstanceState runs after onCreate,
		// then restores the fields and loads the directory.
		if (hasSavedState()) {
			return;
		}

		// No need to restore the current path from Bundle
		// Just get path info from Intent extras
		readIntentExtras();

		// Load the directory and show the content
		if (loadCurrentDir() == false) {
			// If this current path is invalid (maybe deleted or inaccessible
			// from this User ID), then load the default directory
			curPath = defaultDir;
			loadCurrentDir();
		}
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		fileType = intent.getByteExtra("fileType", fileTypeAll);

		String tmpPath = intent.getStringExtra("startDir");
		if (tmpPath != null) {
			// Trailing separators are removed; for example, "/sdcard//" becomes "/sdcard". A value
			// of only "/" yields null, which falls back to rootDir. A missing extra keeps the
			// default "/".
			curPath = trimTrailingChar(tmpPath, (char) pathSeparator);
			if (curPath == null) {
				curPath = rootDir;
			}
		}

		tmpPath = intent.getStringExtra("topmostDir");
		if (tmpPath != null) {
			topmostPath = trimTrailingChar(tmpPath, (char) pathSeparator);
			if (topmostPath == null) {
				topmostPath = rootDir;
			}
		}
	}

	// If aString is empty or consists only of c, null is returned.
	private String trimTrailingChar(String aString, char c) {
		int index = aString.length() - 1;
		while (index >= 0 && aString.charAt(index) == c) {
			--index;
		}

		return (index < 0) ? null : aString.substring(0, index + 1);
	}

	/**
	 * Finish the activity with the result code
	 * 
	 * @parameter result Specified result, can be RESULT_OK or RESULT_CANCELED.
	 */
	private void finishWithResult(int result) {
		if (result == RESULT_OK) {
			Intent data = new Intent();
			// The caller receives the directory currently shown, under the key "retValue". Result
			// codes other than OK and CANCELED do nothing.
			data.putExtra("retValue", curPath);

			setResult(result, data);
			finish();
		} else if (result == RESULT_CANCELED) {
			setResult(result);
			finish();
		}
	}

	/**
	 * Go up to the upper folder.
	 */
	private void goUp() {
		String backupPath = curPath;
		// Nothing is loaded when already at topmostPath; clampToTopmost has then only shown a
		// toast.
		if (clampToTopmost() && loadCurrentDir() == false) {
			// Can't load the current directory
			// So restore the 'current path' to the previous value
			curPath = backupPath;
		}
	}

	/**
	 * Returns false only when curPath already equals topmostPath. Otherwise it moves curPath one
	 * level up, but never above topmostPath. Example with topmost "/sdcard": "/sdcard/a" has
	 * parent "/sdcard", which is the topmost itself, so it clamps to "/sdcard". For "/x" the parent
	 * is the root, which lies outside any non-root topmost, so it also clamps to topmost.
	 */
	private boolean clampToTopmost() {
		boolean valid = true;

		if (curPath.equals(topmostPath) == true) {
			showToast(R.string.vsm_str_file_explorer_alert_is_topmost_dir);
			valid = false;
		} else {
			int separatorIndex = curPath.lastIndexOf(pathSeparator);
			String cur= curPath.substring(0, separatorIndex);
			// Both paths are compared in canonical form as a path-prefix check. A parent that is
			// topmostPath or lies outside it clamps to topmostPath.
			String top = toCanonicalPath(topmostPath);
			String parent = toCanonicalPath(cur.length() == 0 ? rootDir : cur);
			boolean inside = top.equals(rootDir) ? (parent.equals(rootDir) == false)
					: parent.startsWith(top + rootDir);
			if (inside == false) {
				curPath = topmostPath;
			} else {
				// Go up only one level
				curPath = curPath.substring(0, separatorIndex);
			}
		}

		return valid;
	}

	/**
	 * Enter the item specified by the given position.
	 * 
	 * @parameter pos The position of the item, count from 0.
	 * 
	 * @return void
	 */
	private void enterItem(int pos) {
		String backupPath = curPath;

		changeDirectory(pos);

		// A failed load leaves the list untouched, because loadDirectory only repopulates on
		// success. Restoring curPath keeps the label and list consistent. Clicking a plain file
		// ends here with no toast.
		if (loadCurrentDir() == false) {
			// Can't load the current directory
			// So restore the 'current path' to the previous value
			curPath = backupPath;
		}
	}

	/**
	 * Construct a valid directory name and store into curPath
	 * 
	 * @parameter pos The position of the directory name.
	 * 
	 * @return void
	 */
	private void changeDirectory(int pos) {
		// Avoids a double separator at the root. For example, "/" + "a" gives "/a", while
		// "/sdcard" gives "/sdcard/a".
		if (curPath.equals(rootDir) == false) {
			// '/' is reserved for root directory.
			// For any other directory, need to append one more '/'.
			curPath += "/";
		}

		curPath += adapter.getItemName(pos);

		if (Logger.isLoggable("FileExplorer", Log.DEBUG)) {
			Logger.debug("FileExplorer", "before m_strCurPath = " + curPath);
		}

		// The canonical form resolves "." and ".." and symbolic links, so the shown path and the
		// returned "retValue" are the resolved path.
		curPath = PathUtils.normalizePath(curPath);
		curPath = toCanonicalPath(curPath);

		if (Logger.isLoggable("FileExplorer", Log.DEBUG)) {
			Logger.debug("FileExplorer", "after m_strCurPath = " + curPath);
		}
	}

	/*
	 * Load the current directory (specified by curPath) The content of
	 * directory will be loaded and shown on UI. If we can't load the current
	 * directory for some reason (maybe inaccessible), this method will return
	 * false and display alert to user.
	 * 
	 * @return true: Successfully load the current directory false: No permission
	 * or invalid path
	 */
	private boolean loadCurrentDir() {
		boolean valid = loadDirectory(curPath);
		if (valid) {
			updatePathLabel();
		}

		return valid;
	}

	/*
	 * Load the directory specified by the given path. The content of directory
	 * will be loaded and shown on UI. If we can't load the current directory
	 * for some reason (maybe inaccessible), this method will return false and
	 * display alert to user.
	 */
	private boolean loadDirectory(String dir) {
		boolean valid = false;
		File f = new File(dir);

		if (f.isDirectory()) {
			File[] files = f.listFiles();
			// listFiles returns null when the directory cannot be listed, so both checks guard
			// populateList.
			if (f.canRead() && files != null) { 
				valid = true;
				populateList(files);
			} else {
				showToast(R.string.vsm_str_file_explorer_alert_cannot_open_cur_dir);
			}
		}
		// Do nothing for files

		return valid;
	}

	private void populateList(File[] files) {
		final int TO_UPPER_ITEM = 0;

		adapter.clear();

		int offset = 0;
		if (curPath.equals(topmostPath) == false) {
			adapter.add(toUpperFolder, FEItemsAdapter.TYPE_TO_UPPER_FOLDER);
			offset = TO_UPPER_ITEM + 1;
		}

		for (File file : files) {
			// fileType 0 lists everything, 2 lists folders only and 1 lists files only. Any other
			// value lists no entries.
			if (fileType == fileTypeAll) {
				if (file.isDirectory()) {
					adapter.add(file.getName(),
							FEItemsAdapter.TYPE_NORMAL_FOLDER);
				} else {
					adapter.add(file.getName(), FEItemsAdapter.TYPE_NORMAL_FILE);
				}
			} else if (fileType == 2 && file.isDirectory()) {
				adapter.add(file.getName(), FEItemsAdapter.TYPE_NORMAL_FOLDER);
			} else if (fileType == 1 && file.isFile()) {
				adapter.add(file.getName(), FEItemsAdapter.TYPE_NORMAL_FILE);
			}
		}

		// Sorting starts at offset so the "to upper" entry stays at row 0 and only real names are
		// ordered.
		adapter.sort(offset, adapter.getCount());
		fileListView.setAdapter(adapter);
	}

	private void showToast(int resId) {
		MessageToast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	private void updatePathLabel() {
		Resources r = getResources();
		String curPathDesc = String.format(
				r.getString(R.string.vsm_str_file_explorer_cur_path), curPath);
		curPathView.setText(curPathDesc);
	}

	private static class FEItemsAdapter extends BaseAdapter {
		public static final int TYPE_TO_UPPER_FOLDER = 0;
		public static final int TYPE_DISK = 1;
		public static final int TYPE_NORMAL_FOLDER = 2;
		public static final int TYPE_NORMAL_FILE = 3;

		private Bitmap diskIcon = null;
		private Bitmap dirIcon = null;
		private Bitmap unknownIcon = null;
		private Bitmap upIcon = null;

		private LayoutInflater inflater = null;
		private FEItemsArray items = null;

		static class ViewHolder {
			ImageView icon;
			TextView nameView;
		}

		public FEItemsAdapter(Context context) {
			inflater = LayoutInflater.from(context);

			diskIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.vsm_fse_disk);
			dirIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.vsm_fse_dir);
			unknownIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.vsm_fse_unknown);
			upIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.vsm_fse_to_upper);

			items = new FEItemsArray();
		}

		public void clear() {
			items.clear();
			notifyDataSetChanged();
		}

		/**
		 * No change notification happens here. populateList sets the adapter again after all
		 * additions, which refreshes the list.
		 */
		public void add(String name, int type) {
			items.add(name, type);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * The position itself serves as the item. Names are read through getItemName.
		 */
		@Override
		public Object getItem(int position) {
			return Integer.valueOf(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.vsm_file_explorer_item,
						null);

				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.id_file_explorer_file_type);

				holder.nameView = (TextView) convertView
						.findViewById(R.id.id_file_explorer_file_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(items.getName(position));

			int type = items.getType(position);
			Bitmap btm = unknownIcon;

			switch (type) {
			case TYPE_NORMAL_FILE:
				btm = unknownIcon;
				break;

			case TYPE_NORMAL_FOLDER:
				btm = dirIcon;
				break;

			case TYPE_DISK:
				btm = diskIcon;
				break;

			case TYPE_TO_UPPER_FOLDER:
				btm = upIcon;
				break;
			}
			holder.icon.setImageBitmap(btm);

			// The background level marks the item's position in the list.
			Drawable itemBg = convertView.getBackground();

			int level = 0; // Default level

			if (position == 0) {
				if (getCount() <= 1) {
					// Topmost & Bottom-most item
					level = 3;
				} else {
					// Topmost item
					level = 1;
				}
			} else if (position == getCount() - 1) {
				// Bottom-most item
				level = 2;
			}

			itemBg.setLevel(level);

			return convertView;
		}

		public String getItemName(int pos) {
			return items.getName(pos);
		}

		public void sort(int from, int to) {
			items.sort(from, to);
		}

		static class FEItemsArray {
			static class FileItem {
				public String name = null;
				public int type;
			}

			static class ItemComparator implements Comparator, Serializable {
				public int compare(Object o1, Object o2) {
					FileItem i1 = (FileItem) o1;
					FileItem i2 = (FileItem) o2;
					// Null items or names sort first.
					if (i1 == null || i1.name == null) {
						return -1; // Null is less than anything else
					} else if (i2 == null || i2.name == null) {
						return 1;
					} else {
						// The comparison is case-sensitive, so "Zeta" sorts before "alpha".
						return i1.name.compareTo(i2.name);
					}
				}

				/**
				 * The comparator has no fields, so there is nothing to write or read.
				 */
				private void writeObject(ObjectOutputStream stream)
						throws IOException {
				}

				private void readObject(ObjectInputStream stream)
						throws IOException, ClassNotFoundException {
				}
			}// end of inner class ItemComparator

			private int count = 0;
			private FileItem[] entries = null;

			public FEItemsArray() {
				clear();
			}

			/**
			 * A fresh array of 20 replaces the old one, so a large listing does not keep its grown
			 * capacity.
			 */
			public void clear() {
				count = 0;
				entries = createEntries(20);
			}

			private FileItem[] createEntries(int length) {
				FileItem[] e = new FileItem[length];
				for (int i = 0; i < length; ++i) {
					e[i] = new FileItem();
				}

				return e;
			}

			public void add(String name, int type) {
				// Capacity starts at 20 and grows by 30 each time, giving 20, 50, then 80. Slots
				// at count and beyond hold empty FileItems with null names.
				if (count >= entries.length) {
					grow();
				}

				entries[count].name = name;
				entries[count].type = type;
				++count;
			}

			private void grow() {
				int oldLength = entries.length;
				int newLength = oldLength + 30;

				FileItem[] e = createEntries(newLength);

				System.arraycopy(entries, 0, e, 0, oldLength);
				entries = e;
			}

			public String getName(int pos) {
				String name = null;

				// Positions past count give null or -1 rather than reading placeholder slots.
				if (pos < count) {
					name = entries[pos].name;
				}

				return name;
			}

			public int getType(int pos) {
				int type = -1;

				if (pos < count) {
					type = entries[pos].type;
				}

				return type;
			}

			public int size() {
				return count;
			}

			/**
			 * Callers must keep to within count, because later slots are unused placeholders.
			 */
			public void sort(int from, int to) {
				Arrays.sort(entries, from, to, new ItemComparator());
			}
		}// end of inner class FEItemsArray
	}// end of inner class FEItemsAdapter

	/**
	 * If canonicalization throws, the absolute path is used instead. If that also fails, the input
	 * is returned unchanged.
	 */
	public static String toCanonicalPath(String aPath) {
		try {
			aPath = new File(aPath).getCanonicalPath(); // normalize path
		} catch (Exception ex) {
			try {
				aPath = new File(aPath).getAbsolutePath(); // fallback
			} catch (Exception e) {
				/* ignore */
			}
		}
		return aPath;
	}
}
