/*
 * Shows trusted apps and ignored files together in one list and lets the user act on each.
 * reloadItems rebuilds the shared items list from the trusted-threat and ignore-file SDK services,
 * and the inner adapter reads that list by position. Change callbacks from both services rebuild
 * the list through TaskRunner. Tapping an ignored file rebuilds a Threat and passes it to
 * AlertDetails. The delete button on a trusted app either untrusts a system package in the
 * background or opens an uninstall dialog. A pending uninstall is held in three fields that
 * survive recreation through the saved instance state. The uninstall runs on BackgroundExecutor,
 * and its result is posted back to the UI thread, where finishUninstall untrusts the package.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ActivityResultBroker;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.utils.AppFileActions;
import com.zenrivio.utils.ViewBackgrounds;
import com.zenrivio.vsm.core.utils.PackageInfoHelper;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.vsm.sdk.IgnoreFileManager;
import com.zenrivio.vsm.sdk.IgnoreFileManager.IgnoreFileListener;
import com.zenrivio.vsm.sdk.IgnoreFileManager.IgnoredFile;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsm.sdk.TrustedThreatManager;
import com.zenrivio.vsm.sdk.TrustedThreatManager.TrustedListener;
import com.zenrivio.vsm.sdk.TrustedThreatManager.TrustedThreat;
import com.zenrivio.vsm.utils.ThreatUtils;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.ArrayList;

public class TrustedListView extends SubPaneFragment implements
		IgnoreFileListener, TrustedListener {

	/**
	 * Null until onCreateView builds it, so reloadItems checks it before notifying.
	 */
	private ThreatListAdapter adapter = null;
	private ListView listView = null;
	private Context appContext = null;

	private TextView summaryView = null;
	private TrustedThreatManager trustedThreatMgr = null;
	private IgnoreFileManager ignoreFileMgr = null;
	/**
	 * Shared between reloadItems, which clears and refills it, and the adapter, which reads it by
	 * position. It holds TrustedThreat and IgnoredFile objects, trusted threats first.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	private ImageView mLabelImage = null;
	private View mRootView = null;

	/**
	 * Sets the layout the base fragment inflates. It also keeps the application context, which
	 * outlives the fragment, for the SDK, package and configuration lookups made later, some from
	 * background threads.
	 */
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.trusted_list_view;
		appContext = context.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		TextView title = view.findViewById(R.id.pageTitle);
		title.setText(R.string.vsm_str_trusted_app_title);

		mRootView = view;
		summaryView = view.findViewById(R.id.pageSummary);
		mLabelImage = view.findViewById(R.id.premium_label);

		// Posted rather than called directly: setEmptyText and getListView go through getView(),
		// which returns null until onCreateView has returned.
		TaskRunner.post(new Runnable(){
			@Override
			public void run(){
				reloadItems();
			}
		});

		listView = view.findViewById(android.R.id.list);
		listView.setDrawSelectorOnTop(true);
		listView.setSelector(android.R.color.transparent);

		listView.setAnimationCacheEnabled(false);
		listView.setAlwaysDrawnWithCacheEnabled(false);
		listView.setDrawingCacheEnabled(false);
		listView.setScrollingCacheEnabled(false);

		adapter = new ThreatListAdapter(getActivity());

		listView.setAdapter(adapter);
		// Only ignored-file rows react to a row tap; trusted-app rows act through their own delete
		// button. If the Threat cannot be rebuilt from the stored fields, the error is logged and
		// no UI is shown.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                if (item instanceof IgnoreFileManager.IgnoredFile)
                {

                    IgnoreFileManager.IgnoredFile ignoredFile = (IgnoreFileManager.IgnoredFile) item;
                    Threat threat;
                    try {
                        threat = Threat.create(ContentType.FILE.getTypeString(), ignoredFile.path, Threat.Type.getType(ignoredFile.typeId), ignoredFile.signature,
                                              ignoredFile.category, ignoredFile.label, 0, ignoredFile.path);
                    } catch (Exception e) {
                        Logger.error("TrustedListView", e.getMessage(), e);
                        return;
                    }
                    AlertDetails.ignoreAndHideThreatWithUi(getActivity(), threat);
                }
                
            }
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Services are looked up by string key and either may be null. reloadItems and onDestroy
		// check for that before using them.
		trustedThreatMgr = (TrustedThreatManager) SdkManager.getInstance(
				appContext).getService("sdk:TrustedThreatMgr");

		ignoreFileMgr = (IgnoreFileManager) SdkManager.getInstance(appContext)
				.getService("sdk:IgnoreFileMgr");

		// Registration here is paired with removal in onDestroy, so change callbacks arrive for
		// the whole life of the fragment.
		if (trustedThreatMgr != null) {
			trustedThreatMgr.addListener(this);
		}

		if (ignoreFileMgr != null){
			ignoreFileMgr.registerListener(this);
		}
	}

	/**
	 * Reloads the list when the trusted threats change.
	 */
	@Override
	public void onChanged() {
		reloadItemsAsync();
	}

	/**
	 * Skipped once the fragment is detached, because reloadItems calls getString and touches
	 * views.
	 */
	private void reloadItemsAsync() {
		if (getActivity() != null) {
			TaskRunner.post(new Runnable() {
				@Override
				public void run() {
					reloadItems();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * The changed file itself is not used; the whole list is rebuilt.
	 */
	@Override
	public void onThreatChanged(IgnoredFile info) {
		reloadItemsAsync();
	}

	/**
	 * Rebuilds items from both services, then updates the empty view or the summary and the
	 * premium label. Label example: freemium feature 1 present, license type 2 and the VSM feature
	 * enabled make it visible. Type 3 or 4 hides it. If feature 1 is absent, its visibility is
	 * left unchanged.
	 */
	private void reloadItems() {
		items.clear();
		if (trustedThreatMgr != null) {
			items.addAll(trustedThreatMgr.getTrustedThreats());
		}

		if (ignoreFileMgr != null) {
			items.addAll(ignoreFileMgr.getIgnoredFiles());
		}

		// In the empty case the summary text is not touched, so it keeps whatever it showed
		// before.
		if (items.isEmpty()) {
			setEmptyText(getString(R.string.vsm_str_trusted_app_list_empty));
			TextView tv = mRootView.findViewById(android.R.id.empty);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			getListView().setEmptyView(tv);
			// force the listview to re-evaluate which view should be visible
			getListView().invalidateViews();
		} else {
			summaryView.setText(R.string.vsm_str_trusted_app_summary);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
        boolean hasTrusted = ConfigManager.getInstance(appContext).hasFreemiumFeature(1);
        if (mLabelImage != null && hasTrusted)
        {
            LicenseManager mLicManager = new LicenseManager(appContext);
            if (mLicManager.getLicenseType() != 3
                && mLicManager.getLicenseType() != 4)
            {
                if (mLicManager.isFeatureEnabled(getString(R.string.feature_vsm))) {
                    mLabelImage.setVisibility(View.VISIBLE);
                }
                else{
                    mLabelImage.setVisibility(View.GONE);
                }
            }
            else{
                mLabelImage.setVisibility(View.GONE);
            }
        }

	}

	/**
	 * Pending uninstall request. A position of -1 or a null package means nothing is pending. A
	 * non-empty app name is what makes onActivityCreated reopen the dialog after recreation.
	 */
	private int uninstallPosition = -1;
	private String uninstallPackage = "";
	private String uninstallAppName = "";
	private AlertDialogCompat confirmDialog = null;

	/**
	 * Serves both dialog buttons and cancel. The negative button also arrives in onClick with a
	 * non-positive which, so it is handled the same way as a cancel.
	 */
	private class UninstallDialogListener implements DialogInterface.OnCancelListener,
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			processUninstallChoice(DialogInterface.BUTTON_POSITIVE == which);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			processUninstallChoice(false);
		}

		private void processUninstallChoice(boolean bUninst) {
			if (bUninst) {
                // Deletes the package through ThreatManager on a background thread. AppFileActions
                // hears about the outcome only when an app name was resolved. The result reaches
                // finishUninstall on the UI thread only if the fragment still has an activity;
                // otherwise the pending fields stay set.
                BackgroundExecutor.execute(new Runnable(){
                    public void run() {
                        Logger.debug("TrustedListView", "procAction submit runnable.");
                        ThreatManager mgr = (ThreatManager)SdkManager.getInstance(appContext).getService("sdk:ThreatMgr");
                        if (mgr == null) {
                            Logger.debug("TrustedListView", "get THREAT_MGR return null.");
                            return;
                        }
                        String appName = PackageInfoHelper.getAppName(appContext, uninstallPackage);
                        boolean deleted = mgr.performAction(ActionType.Delete.getTypeString(), 
                                Threat.fromContent(ContentType.APP.getTypeString(), uninstallPackage), TrustedListView.this);
                        if (null != appName) {
                            if (Logger.isLoggable("TrustedListView", Log.DEBUG)) {
                                Logger.debug("TrustedListView", "getAppName: " + appName + " deleted: " + deleted);
                            }
                            if (deleted) {
                                AppFileActions.onAppRemoved(appContext, appName);
                            }
                            else{
                                AppFileActions.onAppRemoveFailed(appContext, appName);
                            }
                        }
                        final boolean uninstallSuccess = deleted;
                        Activity activity = getActivity();
                        if (null != activity) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    finishUninstall(uninstallSuccess);
                                }
                            });
                        }
                    }
                });
			} else {
				// Clears the request. The empty app name keeps onActivityCreated from reopening
				// the dialog.
				uninstallPosition = -1;
				uninstallPackage = null;
				uninstallAppName = "";
			}
		}
	}

	/**
	 * Stores the request before the dialog appears, so onSaveInstanceState can persist it while
	 * the dialog is open.
	 */
	private void beginUninstall(String title, String pkgName, int position) {
		uninstallPackage = pkgName;
		uninstallAppName = title;
		uninstallPosition = position;
		showUninstallDialog(title);
	}

	/**
	 * A single listener instance handles both buttons and cancel. confirmDialog is kept so
	 * onDestroy can dismiss it.
	 */
	private void showUninstallDialog(String appName) {
		AlertDialogCompat.Builder ab = new AlertDialogCompat.Builder(getActivity());
		UninstallDialogListener uninstallDialogListener = new UninstallDialogListener();
		ab.setTitle(R.string.vsm_str_uninstall_pup);

		ab.setMessage(getActivity().getResources().getString(
				R.string.vsm_str_query_uninstall_pup, appName));

		ab.setPositiveButton(R.string.vsm_str_btn_remove, 0,
				uninstallDialogListener);
		ab.setNegativeButton(R.string.vsm_str_btn_close, 1,
				uninstallDialogListener);

		ab.setOnCancelListener(uninstallDialogListener);
		confirmDialog = ab.create();
		confirmDialog.show();
	}
	
	/**
	 * Acts only when a request is pending and the delete succeeded. items is not edited here, so
	 * the size check reflects the list as it was last loaded. The pending fields are cleared
	 * afterwards, so a second call does nothing.
	 */
	private void finishUninstall(boolean bUninst) {
		if (uninstallPackage != null && uninstallPosition != -1 && bUninst) {
			boolean isUnTrustedSuccess = trustedThreatMgr.untrustPackage(uninstallPackage);

			if (isUnTrustedSuccess) {
				if (items.size() == 0) {
					setEmptyText(getString(R.string.vsm_str_trusted_app_list_empty));
					TextView tv = mRootView.findViewById(android.R.id.empty);
					getListView().setEmptyView(tv);
				} else {
					summaryView.setText(R.string.vsm_str_trusted_app_summary);
				}
			}

			adapter.notifyDataSetChanged();
			uninstallPosition = -1;
			uninstallPackage = null;
			uninstallAppName = null;
		}
	}
	
	/**
	 * Every result is also forwarded to the shared ActivityResultBroker after the base class
	 * handles it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ActivityResultBroker.getInstance().onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Persists the pending uninstall under three keys that onActivityCreated reads back.
	 */
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.zenrivio.vsmandroid.TrustedListView.StatUninstApp", uninstallAppName);
		outState.putString("com.zenrivio.vsmandroid.TrustedListView.StatUninstPkg", uninstallPackage);
		outState.putInt("com.zenrivio.vsmandroid.TrustedListView.StatUninstPos", uninstallPosition);
	}
	
	/**
	 * Reopens the confirmation dialog with the saved package and position when a non-empty app
	 * name was saved. After a cancel the name is "" and after finishUninstall it is null, so
	 * neither case reopens it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState != null){
			uninstallAppName = savedInstanceState.getString("com.zenrivio.vsmandroid.TrustedListView.StatUninstApp");
			uninstallPackage = savedInstanceState.getString("com.zenrivio.vsmandroid.TrustedListView.StatUninstPkg");
			uninstallPosition = savedInstanceState.getInt("com.zenrivio.vsmandroid.TrustedListView.StatUninstPos");
			if(uninstallAppName != null && uninstallAppName.length() != 0){
				beginUninstall(uninstallAppName, uninstallPackage, uninstallPosition);
			}
		}
	}

    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Reloads every time the fragment becomes visible; reloadItems notifies the adapter itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        TaskRunner.post(new Runnable(){
            @Override
            public void run(){
                reloadItems();
            }
        });
    }

	/**
	 * Detaches from both services and closes any open confirmation dialog before the base class
	 * tears down.
	 */
	@Override
	public void onDestroy() {
		if (trustedThreatMgr != null) {
			trustedThreatMgr.removeListener(this);
		}
		if (ignoreFileMgr != null) {
			ignoreFileMgr.unregisterListener(this);
		}
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
		super.onDestroy();
	}

    /**
     * Sets the text only when an android.R.id.empty view exists and is a TextView.
     */
    protected void setEmptyText(CharSequence text) {
        View emptyView = getView().findViewById(android.R.id.empty);
        if (emptyView != null && (emptyView instanceof TextView)) {
            ((TextView) emptyView).setText(text);
        }
    }

    /**
     * Returns null when the fragment has no view yet or has lost it.
     */
    protected ListView getListView() {
		View view = getView();
		ListView listView = null;
		if (view != null) {
			listView = view.findViewById(android.R.id.list);
		}
		return listView;
	}

	/**
	 * Reads the outer items list directly, so it must be notified after every change to that list.
	 */
	private class ThreatListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ThreatListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The two types correspond to getItemViewType: 0 for trusted apps and 1 for ignored files.
		 * Any other object maps to -1, and getView then leaves the row as it was passed in.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			final Object item = getItem(position);
			if (item instanceof TrustedThreat) {
				return 0;
			} else if (item instanceof IgnoredFile) {
				return 1;
			}
			return -1;
		}

		private View createTrustedAppRow() {
			View row = inflater.inflate(R.layout.vsm_trusted_app_list_item,
					null);
			row.setTag(new TrustedAppHolder(row));
			return row;
		}

		private View createIgnoredFileRow() {
			View row = inflater.inflate(R.layout.vsm_ignored_file_list_item,
					null);
			row.setTag(new IgnoredFileHolder(row));
			return row;
		}

		/**
		 * Only risk 4 is shown as high. Every other value is shown as medium, including 2 and the
		 * default 3 from bindIgnoredFile. The text color is set in both cases.
		 */
		private void setRiskRating(int risk, TextView view) {
			int color = 0;
			String text = "";
			switch (risk) {
			case 4:
				text = getString(R.string.app_risk_rating_high);
				color = R.color.text_risk;
				break;
			case 2:
			default:
				text = getString(R.string.app_risk_rating_medium);
				color = R.color.text_reminder;
				break;
			}
			view.setText(text);
			if (color != 0) {
				view.setTextColor(getResources().getColor(color));
			}
		}

		/**
		 * When the type id cannot be resolved, riskLevel stays 3 and the row shows medium risk.
		 * The status button does the same thing as tapping the row.
		 */
		private void bindIgnoredFile(IgnoredFileHolder holder,
				final IgnoredFile ignoredFile, final int position) {

			final String filePath = ignoredFile.path;
			Threat.Type threatType = null;
			int riskLevel = 3;

			try {
				threatType = Threat.Type.getType(ignoredFile.typeId);
			} catch (Exception e) {
				Logger.error("TrustedListView", e.getMessage(), e);
			}

			if (threatType != null) {
				riskLevel = ThreatUtils.getRiskLevel(threatType);
			}

			holder.pathView.setText(filePath);
			setRiskRating(riskLevel, holder.riskView);
			holder.statusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				    Threat threat;
				    try {
				        threat = Threat.create(ContentType.FILE.getTypeString(), ignoredFile.path, Threat.Type.getType(ignoredFile.typeId), 
				                                ignoredFile.signature, ignoredFile.category, ignoredFile.label, 0, ignoredFile.path);
				    } catch (Exception e) {
				        Logger.error("TrustedListView", e.getMessage(), e);
				        return;
				    }

	                AlertDetails.ignoreAndHideThreatWithUi(getActivity(), threat);
				}
			});
			applyRowBackground(holder.rowView, position);
		}

		/**
		 * Chooses the background variant from the row's place in the list. With 1 item it uses 3.
		 * With 4 items, position 0 uses 1, position 3 uses 2, and positions 1 and 2 use 0.
		 */
		private void applyRowBackground(View row, int position) {
			int backgroundType;
			
			int totalCount = getCount();
			if(totalCount == 1){
				backgroundType = 3;
			}else if (position == 0) {
				backgroundType = 1;
			} else if (position == getCount() - 1) {
				backgroundType = 2;
			} else {
				backgroundType = 0;
			}
			ViewBackgrounds.applyBackground(row, R.drawable.bg_entry,
					backgroundType);
		}

		/**
		 * The row position is stored as the button tag and read back on click, so a recycled row
		 * reports its current position. System packages are only untrusted. Other packages go
		 * through the uninstall dialog, with the package name used as the title.
		 */
		private void bindTrustedApp(TrustedAppHolder holder,
				final TrustedThreat trusted, final int position) {
			String packageName = trusted.packageName;
			String appName = null;

			holder.pkgNameView.setText(packageName);
			appName = PackageInfoHelper.getAppName(appContext, packageName);
			holder.appNameView.setText(appName);
			holder.iconView.setImageDrawable(ThreatUtils.getAppIcon(appContext,
					packageName));

			holder.deleteButton.setFocusable(true);
			holder.deleteButton.setClickable(true);

			holder.deleteButton.setTag(Integer.valueOf(position));
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = ((Integer) v.getTag()).intValue();
					String pkgName = trusted.packageName;
					boolean isSystemApp = isSystemPackage(appContext, pkgName);
					if (isSystemApp) {
						removeTrustedThreat(pkgName, pkgName, index);
					} else {
						beginUninstall(pkgName, pkgName, index);
					}
				}
			});

			applyRowBackground(holder.rowView, position);
		}

		/**
		 * A recycled row is reused only when its tag holds the holder for the needed type;
		 * otherwise a new row of the right layout is inflated. Either way the row is rebound to
		 * the current item.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			View row = convertView;
			int itemType = getItemViewType(position);
			if (row == null) {
				Object holder;
				if (itemType == 0) {
					row = createTrustedAppRow();
					final TrustedThreat trusted = (TrustedThreat) items
							.get(position);
					holder = row.getTag();
					bindTrustedApp((TrustedAppHolder) holder, trusted, position);
				} else if (itemType == 1) {
					row = createIgnoredFileRow();
					final IgnoredFile ignoredFile = (IgnoredFile) items
							.get(position);
					holder = row.getTag();
					bindIgnoredFile((IgnoredFileHolder) holder, ignoredFile,
							position);
				}
			} else {
				Object holder = row.getTag();
				if (itemType == 0) {
					if (holder instanceof TrustedAppHolder) {
						final TrustedThreat trusted = (TrustedThreat) items
								.get(position);
						bindTrustedApp((TrustedAppHolder) holder, trusted,
								position);
					} else {
						row = createTrustedAppRow();
						final TrustedThreat trusted = (TrustedThreat) items
								.get(position);
						holder = row.getTag();
						bindTrustedApp((TrustedAppHolder) holder, trusted,
								position);
					}
				} else if (itemType == 1) {
					if (holder instanceof IgnoredFileHolder) {
						final IgnoredFile ignoredFile = (IgnoredFile) items
								.get(position);
						bindIgnoredFile((IgnoredFileHolder) holder,
								ignoredFile, position);
					} else {
						row = createIgnoredFileRow();
						final IgnoredFile ignoredFile = (IgnoredFile) items
								.get(position);
						holder = row.getTag();
						bindIgnoredFile((IgnoredFileHolder) holder,
								ignoredFile, position);
					}
				}
			}
			return row;
		}

		/**
		 * Caches the child views of a trusted-app row so binding does not search the layout again.
		 */
		class TrustedAppHolder {
			ImageView iconView;
			TextView appNameView;
			TextView pkgNameView;
			ImageButton deleteButton;
			View rowView;

			TrustedAppHolder(View row) {
				rowView = row;
				iconView = (ImageView) row
						.findViewById(R.id.trusted_app_list_app_icon);
				appNameView = (TextView) row
						.findViewById(R.id.trusted_app_list_item_appname);
				pkgNameView = (TextView) row
						.findViewById(R.id.trusted_app_list_item_pkgname);
				deleteButton = (ImageButton) row
						.findViewById(R.id.trusted_app_list_delete_icon);
			}
		}

		/**
		 * Caches the child views of an ignored-file row for rebinding.
		 */
		class IgnoredFileHolder {
			TextView pathView;
			TextView riskView;
			ImageButton statusButton;
			View rowView;

			IgnoredFileHolder(View row) {
				rowView = row;
				pathView = (TextView) row
						.findViewById(R.id.ignore_file_list_item_path);
				riskView = (TextView) row
						.findViewById(R.id.ignore_file_list_item_risk);
				statusButton = (ImageButton) row
						.findViewById(R.id.ignore_file_list_status_icon);
			}
		}
	}


	/**
	 * Untrusts the package on a background thread; appName and position are not used. It does not
	 * touch items or the adapter, so the list changes only on a later reload, such as from
	 * onChanged or onResume.
	 */
	private void removeTrustedThreat(final String appName,
			final String pkgName, final int position) {
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				TrustedThreatManager mgr = (TrustedThreatManager) SdkManager
						.getInstance(appContext).getService(
								"sdk:TrustedThreatMgr");
				mgr.untrustPackage(pkgName);
			}
		});
	}

	/**
	 * Returns false for an empty name and for any lookup failure, such as a package that is not
	 * installed. It returns true only when ApplicationInfo.FLAG_SYSTEM is set.
	 */
	private static boolean isSystemPackage(Context context, String packageName) {
		boolean isSysApp = false;

		final boolean emptyPackageName = TextUtils.isEmpty(packageName);
		if (!emptyPackageName) {
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
				if (appInfo != null) {
					if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						isSysApp = true;
					}
				}
			} catch (Exception e) {
				isSysApp = false;
			}
		}

		return isSysApp;
	}
}
