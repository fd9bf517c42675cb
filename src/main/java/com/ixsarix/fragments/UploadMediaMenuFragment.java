/*
 * Shows the media items known to a backup manager as a sortable checklist and lets the user upload
 * all new items, the checked ones or the non-video ones, cancel uploads, rescan or clear the
 * index. After the view is created, findNewCount asks the manager to scan on a background thread.
 * When onStatusChanged gets status 2, it copies the ids into mediaIds, rebuilds the sorted
 * mediaIdObjects and resets checkedStates, and the adapter draws rows from those arrays. All
 * upload actions go through one reused UploadTask that queues work on a background executor.
 * Per-item callbacks post UI updates that find rows through viewHolders.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.activities.RestoreListener;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.BackupManager2;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.managers.PriceStateListener;
import com.ixsarix.utils.PermissionRequester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

/**
 * Also listens to the backup manager. Callbacks such as onStatusChanged, onItemUpdated and
 * onItemProgress post all their view work through runOnUiThread before touching any view.
 */
public class UploadMediaMenuFragment extends SubPaneFragment implements AdapterView.OnItemClickListener,
				          RestoreListener, PriceStateListener  {
    
    /**
     * Bundle keys shared by onSaveInstanceState and restoreState; changing one side without the
     * other loses the saved checks, scroll position or sort type.
     */
    private final String selectedIdsKey = "save_file_select_ids";
    private final String listPositionKey = "save_file_list_pos";
    private final String sortTypeKey = "save_file_list_sort_type";
    
    /** 
     * Request code of the upload action that waits for a result. */
    private static int pendingAction = -1;
    
    /**
     * Used here only to read the app name that becomes the activity title.
     */
    private DataStorage mediaStorage; 
    /**
     * Application context kept for the settings and network checks done in the click handlers and
     * in UploadTask.
     */
    private Context appContext;
    /**
     * Request codes passed to PermissionRequester and matched again in onActivityResult; they are
     * separate from the action values inside UploadTask.
     */
    private final int ACTION_UPLOAD_ALL_NEW = 15;
    private final int ACTION_UPLOAD_SELECTED = 16;
    /**
     * Ids in the order the backup manager returns them; the upload loops, the check helpers and
     * getCount all walk this array, while display order comes from mediaIdObjects.
     */
    private int[] mediaIds = new int[0];    
    /**
     * Boxed copy of mediaIds sorted by FileComparator; a list position indexes this array, so row
     * n shows mediaIdObjects[n].
     */
    private Integer[] mediaIdObjects = new Integer[0];
    private MediaAdapter mediaAdapter;
    
    /**
     * Shared manager obtained in onViewCreated and released in onDestroy only when no backup is
     * running.
     */
    private BackupManager2 backupManager;
    /**
     * True when the layout contains the multi-pane indicator; progress updates then invalidate the
     * whole list.
     */
    private boolean isMultiPane = false;
    
    /**
     * Supported sort options
     */
    private final int[] sortTypeOptions = {
        R.string.ws_uploadmedia_sort_by_type,
        R.string.ws_uploadmedia_sort_by_size,
        R.string.ws_uploadmedia_sort_by_date,
        R.string.ws_uploadmedia_sort_by_a_z,
        R.string.ws_uploadmedia_sort_by_z_a 
    };
    
    /**
     * Current sort type.  
     */
    private int sortType = sortTypeOptions[0];
    
    /**
     * Maps a media id to the holder last bound to it. Rows are recycled, so a holder can later
     * show a different id, which is why the callbacks compare the icon tag before drawing.
     */
    private Hashtable<Integer, ViewHolder> viewHolders = new Hashtable<Integer, ViewHolder>(15);
    /**
     * Checked flag per media id, read by getView and by the selected-upload loop on the background
     * thread; an id with no entry counts as unchecked.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();
    
    /**
     * One task reused by all three upload entry points; setAction before run picks what it does.
     */
    private UploadTask uploadTask = new UploadTask();   
    
    /**
     * Sets the layout and feature attributes used by the superclass, and keeps the application
     * context for later checks.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        
        mAttrLayout = R.layout.upload_media_menu;
        mAttrFeature = "ws.view.upload";
        appContext = context.getApplicationContext();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        
        // The multi-pane layout is recognized only by whether this view exists.
        View multiPaneView = view.findViewById(R.id.multi_pane_indicator);
        isMultiPane = (multiPaneView != null);
        this.setHasOptionsMenu(true);
        TextView title = view.findViewById(R.id.pageTitle);
        if (title != null) {
            title.setText(R.string.ws_uploadmedia_fragment_title);    
        }
        
        TextView summary = view.findViewById(R.id.pageSummary);
        summary.setVisibility(View.GONE);
        
        Button uploadSelected = view.findViewById(R.id.ButtonUploadSelect);
        uploadSelected.setOnClickListener(new View.OnClickListener(){
               public void onClick(View v){
                   onUploadSelectedClick();
               }           
            }
        );
        // Both buttons start disabled; updateUploadButtons turns them on once the adapter reports
        // a non-empty list and no backup is running.
        uploadSelected.setEnabled(false);
        Button uploadAllNew = view.findViewById(R.id.ButtonUploadAllNew);
        uploadAllNew.setOnClickListener(new View.OnClickListener(){
               public void onClick(View v){
                   onUploadAllNewClick();
               }
        });
        uploadAllNew.setEnabled(false);
        
        // Translate the kind of sort types supported
        CharSequence[] spnTypes = new CharSequence[sortTypeOptions.length];
        // Labels follow the order of sortTypeOptions, so spinner position n maps back to
        // sortTypeOptions[n] in SortSpinnerListener.
        for (int i = 0; i < sortTypeOptions.length; ++i) {
            spnTypes[i] = getString(sortTypeOptions[i]);
        }

        Spinner spinner = view.findViewById(R.id.spinner_sorttype_list);
        final SortTypeAdapter sortSpinnerAdapter = new SortTypeAdapter(getActivity(),
                R.layout.spinner_item, spnTypes);
        sortSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(sortSpinnerAdapter);
        spinner.setOnItemSelectedListener(new SortSpinnerListener());
        
        mediaStorage = DataStorage.getInstance(getActivity());
        String dataTitle = mediaStorage.getAppName();
        getActivity().setTitle(dataTitle);
        // The fragment is passed as both listener arguments, so scan status and per-item events
        // reach the callbacks near the end of this class.
        backupManager = BackupManager2.getInstance(getActivity(), this, this);
        
        mediaAdapter = new MediaAdapter(getActivity());
        setMediaAdapter(mediaAdapter);
        
        ListView list = getListView();
        if (list != null) {
            list.setOnItemClickListener(this);
            // This text shows whenever the adapter's getCount returns zero.
            View emptyView = view.findViewById(android.R.id.empty);
            if (emptyView != null && emptyView instanceof TextView) {
                ((TextView) emptyView).setText(R.string.ws_uploadmedia_no_media);        
                list.setEmptyView(emptyView);        
            }
        }
        
        // The list stays hidden behind the progress panel until onStatusChanged(2) or restoreState
        // calls hideProgress.
        showProgress();
    }
    
    /**
     * Saves only ids whose flag is true, plus the first visible row and the sort type, which is a
     * string resource id rather than a position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        ArrayList<Integer> listIds = new ArrayList<Integer>();
        for (int i = 0; i < checkedStates.size(); ++i) {
            if (checkedStates.valueAt(i)) {
                listIds.add(checkedStates.keyAt(i));
            }
        }
        
        int listPosition = 0;        
        final ListView listView = getListView();
        if (listView != null) {
            listPosition = listView.getFirstVisiblePosition();
        }
        
        outState.putIntegerArrayList(selectedIdsKey, listIds);
        outState.putInt(listPositionKey, listPosition);
        outState.putInt(sortTypeKey, sortType);
    }
    
    /**
     * Picks how to rebuild the list from the manager's current state. With no saved bundle, or at
     * state 0, a new scan starts. At state 1 the progress panel is shown through onStatusChanged.
     * Any other state reuses the manager's ids through restoreState without rescanning.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        
        if (savedInstanceState == null) {
            findNewCount();
        } else if (backupManager.getState() == 0) {
            findNewCount();
        } else if (backupManager.getState() == 1) {
            onStatusChanged(backupManager.getState());
        } else {
            restoreState(savedInstanceState);
        }
    }
    
    /**
     * Order matters here. sortType is read first so refreshMediaList sorts with it. The saved
     * checks are applied afterwards because refreshMediaList(true) clears checkedStates and resets
     * every id to false. Example: saved ids [7, 9] become true again after the reset, and the
     * select button is enabled because the saved list is not empty.
     */
    private void restoreState(Bundle b) {
        ArrayList<Integer> listIds = null;
        int listPosition = 0;
        
        if (b != null) {
            listIds = b.getIntegerArrayList(selectedIdsKey);
            listPosition  = b.getInt(listPositionKey, 0);
            // Falls back to the first sort option when the key is missing.
            sortType = b.getInt(sortTypeKey, R.string.ws_uploadmedia_sort_by_type);
        }
        
        mediaIds = backupManager.getMediaIds();
        refreshMediaList(true);
        
        if (listIds != null) {            
            final int length = listIds.size();
            if (length > 0) {
                Button uploadSelected = getView().findViewById(R.id.ButtonUploadSelect);
                uploadSelected.setEnabled(true);
            }
            for (int i = 0; i < length; ++i)
            {
                checkedStates.put(listIds.get(i), true);
            }
        }
        
        hideProgress();
        notifyAdapterChanged();
        
        final ListView listView = getListView();
        if (listView != null) {
            // Scrolls to the saved first visible row only after the adapter has been told about
            // the new data.
            listView.setSelection(listPosition);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    /**
     * While a backup is running, the shared manager is kept so uploads continue after the fragment
     * is gone; otherwise the singleton is released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!backupManager.isBackupRunning()){
            Logger.info("UploadMediaMenuFragment", "onDestroy() Backup is not running");
            BackupManager2.release();
        } else {
            Logger.info("UploadMediaMenuFragment", "onDestroy() Backup is running");
        }
    }
    
    /*
     * Handle result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == Activity.RESULT_OK) {
            return;
        }
        // The request code picks which upload continues, and pendingAction is reset to -1 once
        // that upload has been started.
        switch (requestCode) {
            case ACTION_UPLOAD_ALL_NEW:
                Logger.debug("UploadMediaMenuFragment", "saved action id is - continueUploadAllNewFiles ");
                uploadAllNewFiles2();
                pendingAction = -1;
                break;
            case ACTION_UPLOAD_SELECTED:
                Logger.debug("UploadMediaMenuFragment", "saved action id is - continueUploadSelectedFiles");
                uploadSelectedFiles();
                pendingAction = -1;
                break;
            default:
                break;
        }
    }
    
    /**
     * Returns null before the view exists or after it is destroyed, so every caller checks for
     * null.
     */
    protected ListView getListView() {
        final View view = getView();
        if (view == null) {
            return null;
        }
        return (ListView) view.findViewById(android.R.id.list);
    }
    
    /**
     * Does nothing when the list is missing, leaving the adapter unattached.
     */
    protected void setMediaAdapter(ListAdapter adapter) {
        ListView list = getListView();
        if (list != null) {
            list.setAdapter(adapter);
        }
    }
    
    /**
     * showProgress and hideProgress set the progress panel and the list to opposite visibilities;
     * both do nothing without a view.
     */
    private void showProgress() {
        final View view = getView();
        if (view == null) {
            return;
        }
        final View pviews = view.findViewById(R.id.upload_progress_panel);
        if (pviews != null) {
            pviews.setVisibility(View.VISIBLE);
        }
        final ListView listView = getListView();
        if (listView == null) {
            return;
        }
        listView.setVisibility(View.GONE);
    }
    
    private void hideProgress() {
        final View view = getView();
        if (view == null) {
            return;
        }
        
        final View pviews = view.findViewById(R.id.upload_progress_panel);
        if (pviews != null) {
            pviews.setVisibility(View.GONE);
        }
        final ListView listView = getListView();
        if (listView == null) {
            return;
        }
        listView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Looks up a different view id from the panel toggled above; onPrepareOptionsMenu uses the
     * result to keep menu actions disabled while that view is shown.
     */
    private boolean isUploadProgressShown() {
        final View view = getView();
        if (view == null) {
            return false;
        }
        
        final View pviews = view.findViewById(R.id.upload_progress_view);
        if (pviews != null) {
            return pviews.isShown();
        }
        return false;
    }
    
    /**
     * Used during scans, for empty lists and while uploads run. It also puts this fragment back as
     * the item click listener, undoing the null listener set when an upload starts.
     */
    private void disableUploadButtons() {
        final View view = getView();
        if (view == null) {
            return;
        }
        
        Button selectButton = view.findViewById(R.id.ButtonUploadSelect);
        selectButton.setEnabled(false);
        
        Button newButton = view.findViewById(R.id.ButtonUploadAllNew);
        newButton.setEnabled(false);
        if (getListView() != null) {
            getListView().setOnItemClickListener(this);
        }
    }
    
    /**
     * The select button follows whether any listed id is checked, while the upload-new button is
     * always enabled here.
     */
    private void updateUploadButtons() {
        final View view = getView();
        if (view == null) {
            return;
        }
        
        Button selectButton = view.findViewById(R.id.ButtonUploadSelect);
        if (isNoneChecked()) {
            selectButton.setEnabled(false);
        } else {
            selectButton.setEnabled(true);
        }
        
        Button newButton = view.findViewById(R.id.ButtonUploadAllNew);
        newButton.setEnabled(true);
    }
    
    /**
     * Besides switching the sort spinner, this always resets the progress text to the searching
     * message when that view exists.
     */
    private void setSpinnerEnabled(boolean enabled) {
        final View view = getView();
        if (view == null) {
            return ;
        }
        
        Spinner spinner = view.findViewById(R.id.spinner_sorttype_list);
        spinner.setEnabled(enabled);
        TextView view2 = getView().findViewById(R.id.tvUploadMediaProgress);
        if(view2 != null)
            view2.setText(getResources().getString(R.string.ws_searching_text));
        }
    
    /*
     * Upload the checked files, asking first when only unmetered networks may be used
     * and none is available
     */
    protected void onUploadSelectedClick(){
        // pendingAction is a static field, so the stored request code outlives this fragment
        // instance until onActivityResult clears it.
        if (SettingsStore.getInstance(appContext).isWifiOnly()) {
            NetworkChecker checker = new NetworkChecker(appContext);
            if (!checker.isAvailable(NetworkManager.Constraint.UnMetered)) {
                pendingAction = ACTION_UPLOAD_SELECTED;
                PermissionRequester.request(UploadMediaMenuFragment.this, ACTION_UPLOAD_SELECTED);
            } else  {
                uploadSelectedFiles();
            }
        } else {
            uploadSelectedFiles();
        }
    }
    
    /**
     * Ignored while a backup is running. run() only queues the upload loop on BackgroundExecutor,
     * so this returns before any file is sent. Item clicks stay detached until
     * disableUploadButtons attaches the listener again.
     */
    protected void uploadSelectedFiles(){
        
        if(backupManager.isBackupRunning())
            return;
        
        if (uploadTask != null) {
            uploadTask.setAction(UploadTask.UPLOAD_SELECTED);
            uploadTask.run();
            if (getListView() != null) {
                getListView().setOnItemClickListener(null);  
            }
        }
    }
    
    /**
     * Only ids not yet backed up change, so backed-up rows keep their current flag.
     * invalidateViews makes the visible rows bind again and reread checkedStates in getView.
     */
    private void setAllChecked(boolean checked) {
        Logger.debug("UploadMediaMenuFragment", "checkAllFiles() +++");
        for (int i=0; i < mediaIds.length; i++) {
            if(!backupManager.isBackedUp(mediaIds[i]))
                checkedStates.put(mediaIds[i],checked);
        }
        
        Logger.debug("UploadMediaMenuFragment", "checkAllFiles() invalidate listview ");
        final ListView listView = getListView();
        if (null != listView) {
            listView.invalidateViews();
        }
        Logger.debug("UploadMediaMenuFragment", "checkAllFiles() ---");
    }
    
    /**
     * Same network check as onUploadSelectedClick, but with the all-new request code.
     */
    protected void onUploadAllNewClick() {
        if (SettingsStore.getInstance(appContext).isWifiOnly()) {
            NetworkChecker checker = new NetworkChecker(appContext);
            if (!checker.isAvailable(NetworkManager.Constraint.UnMetered)) {
                pendingAction = ACTION_UPLOAD_ALL_NEW;
                PermissionRequester.request(UploadMediaMenuFragment.this, ACTION_UPLOAD_ALL_NEW);
            } else  {
                uploadAllNewFiles2();
            }
        } else {
            uploadAllNewFiles2();
        }
    }
       
    /**
     * Same running-backup guard and listener handling as uploadSelectedFiles, with the task in its
     * upload-new mode.
     */
    protected void uploadAllNewFiles2(){
        if(backupManager.isBackupRunning())
            return;
        Logger.debug("UploadMediaMenuFragment", "uploadAllNewFiles() ++++++++");
        
        if(uploadTask != null) {
            uploadTask.setAction(UploadTask.UPLOAD_NEW);
            uploadTask.run();
            if (getListView() != null) {
                getListView().setOnItemClickListener(null);  
            }
        }    
        Logger.debug("UploadMediaMenuFragment", "uploadAllNewFiles() --------");
    }
    
    /**
     * Called after every item update and progress event, so the button state follows whether the
     * manager still reports a running backup.
     */
    private void checkUploadFinish() {
        if(backupManager.isBackupRunning()){
            Logger.debug("UploadMediaMenuFragment"," checkUploadFinish  upload in progress !!!");
            disableUploadButtons();
        } else {
            Logger.debug("UploadMediaMenuFragment"," checkUploadFinish  upload finished or not started !!!");
            updateUploadButtons();
        }
        
    }
    
    /**
     * Buttons and spinner are disabled first so no upload or resort starts while the manager scans
     * off the UI thread; the list is refilled when onStatusChanged receives status 2.
     */
    public void findNewCount() {
        Logger.debug("UploadMediaMenuFragment", "Finding new count");
        disableUploadButtons();
        setSpinnerEnabled(false);
        BackgroundExecutor.execute(new Runnable(){
            public void run(){
                backupManager.findNewMedia();
            }
        });
    }
    
    /**
     * With updateCheckStates true, the checks and view holders are cleared and every id is reset
     * to unchecked. With false, as after a sort change, the existing array is refilled in place
     * and the checks are kept. Only lists of two or more ids are sorted.
     */
    private void refreshMediaList(boolean updateCheckStates)
    {
        if (updateCheckStates) {
            checkedStates.clear();
            if (this.viewHolders != null) {
                viewHolders.clear();
            }
        }
        if (0 >= mediaIds.length) {
            Logger.debug("UploadMediaMenuFragment", "empty list!");
            mediaIdObjects = new Integer[0];
        } else if (1 == mediaIds.length) {
            mediaIdObjects = new Integer[1];
            mediaIdObjects[0] =  mediaIds[0];
            if (updateCheckStates) {
                checkedStates.put(mediaIds[0], false);
            }
        } else {
            if (updateCheckStates) {
                mediaIdObjects = new Integer[mediaIds.length]; 
            }
            for (int j=0; j < mediaIds.length; j++) {
                mediaIdObjects[j] = mediaIds[j];
                if (updateCheckStates) {
                    checkedStates.put(mediaIds[j], false);
                }
            }
            // A sort failure is only logged; the rows then show the array in whatever order it
            // holds.
            try {
                Arrays.sort(mediaIdObjects, new FileComparator());
            } catch (Exception e) {
                Logger.error("UploadMediaMenuFragment", "cant sort media files", e); 
            }
        }
    }
    
    /*
     * Make check boxes in sync with check box in list item
     */
    public void onItemClick(AdapterView<?> arg0, View view, int position,
            long id) {
        // The row id is the media id set in getView, so view.getId() keys checkedStates directly.
        // Clicks are ignored during a running backup and on items already backed up.
        final CheckBox checkBox = view.findViewById(R.id.uploadMediaCheckbox);
        
        if (checkBox == null) {
            return;
        }
        
        if(backupManager.isBackupRunning())
            return;
        
        if (backupManager.isBackedUp(view.getId()))
            return;
        
        final Button selectButton = getView().findViewById(R.id.ButtonUploadSelect);
        
        // Unchecking may leave nothing checked, so the select button is recomputed; checking
        // always enables it.
        if (checkBox.isChecked()) {
            checkBox.setChecked(false);
            checkedStates.put(view.getId(), false);
            if(isNoneChecked())
                selectButton.setEnabled(false);
            else
                selectButton.setEnabled(true);
        } else {
            checkBox.setChecked(true);
            checkedStates.put(view.getId(), true);
            selectButton.setEnabled(true);
        }
    }
    
    /**
     * Only ids in the current mediaIds count, so stale keys left in checkedStates are ignored; an
     * empty list returns true.
     */
    private boolean isNoneChecked() {
        for (int i = 0; i < mediaIds.length; ++i){
            if (checkedStates.get(mediaIds[i], false)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Holds one action at a time. Each branch queues a loop on BackgroundExecutor, and that loop
     * reads mediaIds, checkedStates and the manager when it runs, not when run() is called.
     */
    private class UploadTask implements Runnable {
        static final int UPLOAD_NEW = 1;
        static final int UPLOAD_PHOTOS = 2;
        static final int UPLOAD_SELECTED = 3;
        
        private int action = UPLOAD_NEW;
        
        /**
         * Unknown values are ignored, so the previous action stays in effect.
         */
        public void setAction(int action) {
            if (action == UPLOAD_NEW || action == UPLOAD_PHOTOS || action == UPLOAD_SELECTED) {
                this.action = action;
            }
        }

        /**
         * Reads and clears the static upload flag in BackupManager, so only the first run after
         * the flag is set sees true.
         */
        private boolean takeUploadFlag() {
            boolean flag = BackupManager.isUploadFlagSet();
            if (flag) {
                // Consume the flag
                BackupManager.setUploadFlag(false);
            }
            return flag;
        }

        public void run() {
            // The value passed to every upload call is true only when isWifiOnly is set and no
            // flag was taken. Setting on with flag unset gives true. Setting on with flag set
            // gives false. Setting off gives false whatever the flag.
            boolean uploadPermited = SettingsStore.getInstance(appContext).isWifiOnly();
            boolean flagTaken = takeUploadFlag();

            if(uploadPermited){
                if(!flagTaken)
                    uploadPermited = true;
                else
                	uploadPermited = false;
            }
            switch (action) {
            case UPLOAD_NEW:
            	// Marks every not-yet-backed-up id as checked on the calling thread; the
            	// background loop then uploads those same ids.
            	setAllChecked(true);
                final boolean finalUploadPermitted1 = uploadPermited;
                BackgroundExecutor.execute(new Runnable(){
                    public void run(){
                            for (int i = 0; i < mediaIds.length; ++i) {
                                if (!backupManager.isBackedUp(mediaIds[i]))
                                    backupManager.upload(mediaIds[i],finalUploadPermitted1);
                            }
                    }
                });
                break;
                
            case UPLOAD_PHOTOS:
                // Checks the non-video items that are not backed up, and the loop then sends each
                // of them with uploadPhoto.
                selectAllPhotos();
                final boolean finalUploadPermitted = uploadPermited;
                BackgroundExecutor.execute(new Runnable(){
                        public void run(){
                                for (int i = 0; i < mediaIds.length; ++i) {
                                    if(!backupManager.isVideo(mediaIds[i])) {
                                        if(!backupManager.isBackedUp(mediaIds[i]))
                                            backupManager.uploadPhoto(mediaIds[i],finalUploadPermitted);
                                    }
                                }
                        }
                });
                break;
            
            case UPLOAD_SELECTED:
                // Uploads whatever is checked when the background loop reads checkedStates; the
                // selection is not copied at click time.
                final boolean finalUploadPermitted2 = uploadPermited;
                BackgroundExecutor.execute(new Runnable(){
                        public void run(){
                                for (int i = 0; i < mediaIds.length; ++i) {
                                    if (checkedStates.get(mediaIds[i], false)) {
                                        if (Logger.isLoggable("UploadMediaMenuFragment", Log.DEBUG)) {
                                            Logger.debug("UploadMediaMenuFragment", " uploadSelectedFiles : "
                                                    + backupManager.getName(mediaIds[i]));
                                        }
                                        backupManager.upload(mediaIds[i],finalUploadPermitted2);
                                    }
                                }
                        }
                });
                break;

            default:
                break;
            }
        }
    }

    /**
     * The ArrayAdapter holds no items of its own. getCount reports mediaIds.length and getView
     * binds from mediaIdObjects, so notifyDataSetChanged after those arrays are rebuilt is what
     * refreshes the list.
     */
    private class MediaAdapter extends ArrayAdapter<Object> {
        
        private Context context;
        
        MediaAdapter(Activity activity) {
            
            super(activity, R.layout.upload_media_menu_row, R.id.label);
            this.context = activity;
        }
        
        /**
         * Also drives the controls each time the list asks for its size. With no ids, both buttons
         * and the spinner are disabled. Otherwise the buttons update unless a backup is running,
         * and the spinner is enabled only for two or more ids.
         */
        @Override
        public int getCount() {
            if (mediaIds.length <= 0) {
                disableUploadButtons();
                setSpinnerEnabled(false);
                return 0;
            }
            
            if (backupManager != null && !backupManager.isBackupRunning()) {
                updateUploadButtons();
            }
            
            if (mediaIds.length == 1) {
                setSpinnerEnabled(false);
            } else {
                setSpinnerEnabled(true);
            }
            
            return mediaIds.length;
        }
        
        /**
         * Reuses convertView through the holder stored in its tag. Each bind stamps the media id
         * on the icon tag, the cancel button id and the row id, records the holder in viewHolders,
         * and lets onItemUpdated fill the icon, labels and progress on a later UI pass.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View row = null;
            ViewHolder holder = null;
            if(Logger.isLoggable("UploadMediaMenuFragment", Log.DEBUG)) {
                Logger.debug("UploadMediaMenuFragment", "IconicAdapter  getView: position " + position);
            }
            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.upload_media_menu_row, null);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) row.findViewById(R.id.uploadMediaCheckbox);
                holder.icon = (ImageView) row.findViewById(R.id.icon);
                holder.label = (TextView) row.findViewById(R.id.label);
                holder.subLabel = (TextView) row.findViewById(R.id.subLabel);
                holder.progressBar = (ProgressBar) row.findViewById(R.id.MenuProgressBar);
                holder.cancelButton = (ImageButton) row.findViewById(R.id.CancelButton);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder)row.getTag();
            }
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.icon.setTag(mediaIdObjects[position]);
            holder.cancelButton.setId(mediaIdObjects[position]);
            holder.checkBox.setChecked(checkedStates.get(mediaIdObjects[position], false));
            viewHolders.put(mediaIdObjects[position], holder);
            onItemUpdated(mediaIdObjects[position]);
            row.setId(mediaIdObjects[position]);
            // The listener reads the id back from the button, so a recycled row cancels the item
            // it currently shows.
            holder.cancelButton.setOnClickListener(new Button.OnClickListener(){
                    
                    public void onClick(View v) {
                        int id = v.getId();
                        backupManager.cancelUpload(id);                        
                    }
                });
            return row;
            }
        }
    
    /**
     * Labels come straight from sortTypeOptions, so getCount and getItem stay in step with the
     * position mapping in SortSpinnerListener.
     */
    private class SortTypeAdapter extends ArrayAdapter {
        
        private Context context;
        
        public SortTypeAdapter(Context context, int textViewResourceId, CharSequence[] objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }
        
        public int getCount() {
            return sortTypeOptions.length;
        }
        
        public CharSequence getSortLabel(int position) {
            return context.getText(sortTypeOptions[position]);
        }
        
        public long getItemId(int position) {
            return 0;
        }
        
        public Object getItem(int position){
            return getSortLabel(position);
        }
    }
    
    private class SortSpinnerListener implements AdapterView.OnItemSelectedListener {
        
        /**
         * Position n selects sortTypeOptions[n]. When sortType already holds that value nothing is
         * resorted; otherwise the list is resorted and the checks are kept.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id) {
            if (sortType != sortTypeOptions[position])
            {
                sortType = sortTypeOptions[position];
                refreshMediaList(false);
                mediaAdapter.notifyDataSetChanged();
            }
            if(Logger.isLoggable("UploadMediaMenuFragment", Log.DEBUG)) {
                Logger.debug("UploadMediaMenuFragment", "spinnerItemSelectListner onItemSelected()  position: " + position + " id: " + id);
            }
        }
        
        public void onNothingSelected(AdapterView<?> arg0) {
        }
        
    }
    
    /**
     * Holds a row's child views so getView and the callbacks avoid repeated findViewById lookups.
     */
    private class ViewHolder{
        CheckBox checkBox;
        ImageView icon;
        TextView label;
        TextView subLabel;
        ProgressBar progressBar;
        ImageButton cancelButton;
    }
    
    /**
     * Orders boxed media ids by the field that sortType selects, reading sortType on every
     * comparison. The helpers fetch each value from the backup manager, so every comparison makes
     * several manager calls.
     */
    private class FileComparator implements Comparator {
        
        public int compare(Object object1, Object object2) {
            
            return compareIds((Integer) object1, (Integer) object2);
        }
        
        /**
         * Smaller values sort first here and in the size and date helpers. Example: sizes 300 and
         * 120 return 1, so the item of size 120 comes first.
         */
        private int compareByType(int file1, int file2){
            if(backupManager.getMediaType(file1) > backupManager.getMediaType(file2))
                return 1;
            else if(backupManager.getMediaType(file1) < backupManager.getMediaType(file2))
                return -1;
            else
                return 0;
        }
        
        private int compareBySize(int file1, int file2){
            if(backupManager.getSize(file1) > backupManager.getSize(file2))
                return 1;
            else if(backupManager.getSize(file1) < backupManager.getSize(file2))
                return -1;
            else
                return 0;
        }
        
        private int compareByDate(int file1, int file2){
            if(backupManager.getDate(file1) > backupManager.getDate(file2))
                return 1;
            else if(backupManager.getDate(file1) < backupManager.getDate(file2))
                return -1;
            else
                return 0;
        }
        
        /**
         * A null name for the first id orders it before the second. Otherwise String.compareTo
         * decides, so for example "B" sorts before "a".
         */
        private int compareByNameAscending(int file1, int file2){
            
            if(backupManager.getName(file1) != null) {
                if(backupManager.getName(file1).compareTo(backupManager.getName(file2)) > 0)
                    return 1;
                else if(backupManager.getName(file1).compareTo(backupManager.getName(file2)) < 0)
                    return -1;
                else 
                    return 0;
            }
            else
                return -1;
        }
        
        /**
         * Mirror of the ascending rule: the string results are negated, and a null first name
         * orders that id after the other.
         */
        private int compareByNameDescending(int file1, int file2){
            
            if(backupManager.getName(file1) != null) {
                if(backupManager.getName(file1).compareTo(backupManager.getName(file2)) > 0)
                    return -1;
                else if(backupManager.getName(file1).compareTo(backupManager.getName(file2)) < 0)
                    return 1;
                else 
                    return 0;
            }
            else
                return 1;
        }
        
        /**
         * sortType holds a string resource id, so it is compared with the option values. Any value
         * that equals none of the first four options falls through to descending names.
         */
        public int compareIds(Integer obj1, Integer obj2)
        {   
            int file1 = obj1.intValue();
            int file2 = obj2.intValue();
                    
            if(sortType == sortTypeOptions[0]) //sort by type
                return compareByType(file1,file2);                       
            else if(sortType == sortTypeOptions[1]) //sort by size
                return compareBySize(file1,file2);             
            else if(sortType == sortTypeOptions[2]) //sort by date
                return compareByDate(file1,file2);
            else if(sortType == sortTypeOptions[3]) //sort by name in ascending order
                return compareByNameAscending(file1,file2);
            else                                    //sort by name in descending order
                return compareByNameDescending(file1,file2);			    
        }
    }

    /*
     * Callback methods
     */
    
    @Override
    public void onDataTypeChanged(DataTypes state) {
    }

    /**
     * Time in milliseconds of the last status other than 2; onStatusChanged uses it to space the
     * list reload at least two seconds after that status.
     */
    private long lastUpdateTime;
    
    /**
     * The null check covers callbacks that arrive before onViewCreated has created the adapter.
     */
    private void notifyAdapterChanged() {
        if (mediaAdapter != null) {
            mediaAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Status 2 blocks the calling thread until 2000 ms have passed since the last other status.
     * Example: last update at 1000 and now 1500 gives diff 1500 and a 1500 ms sleep, while now
     * 3500 gives a negative diff and no sleep. Any other status only records the time before the
     * UI step.
     */
    @Override
    public void onStatusChanged(final int status) {
        if (status == 2) {
            final long current = new Date().getTime();
            long diff = 2000 - (current - lastUpdateTime);
            if (diff > 0) {
                try {
                    Thread.sleep(diff);
                } catch (InterruptedException e) {
                }
            }
        } else {
            lastUpdateTime = new Date().getTime();
        }
        
        // The activity is checked again inside the runnable because the fragment may detach before
        // the runnable runs.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable(){
            
            public void run(){
               
                if (getActivity() == null) {
                    return;
                }
                switch (status) {
                case 1:
                    showProgress();
                    break;
                case 2:
                        mediaIds = backupManager.getMediaIds();
                        
                        refreshMediaList(true);
                        
                        hideProgress();
                        
                        notifyAdapterChanged();                        
                   
                    break;
                }
            }
        });
        
    }
    
    /**
     * Draws a row's icon, labels, progress controls and check from the manager's current state for
     * that item; getView calls it on every bind, and it also serves as a listener callback.
     */
    @Override
    public void onItemUpdated(final int mediaId) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        activity.runOnUiThread(new Runnable(){
            
            public void run(){
                if (viewHolders == null) {
                    return;
                }
                ViewHolder viewHolder;
                viewHolder = viewHolders.get(mediaId);

                if(viewHolder == null) {
                   return;
                }
                final Object tag = viewHolder.icon.getTag();
                final Integer idValue = (Integer)tag;
               
                // A recycled holder may now show another id; returning here keeps this item's data
                // out of that row.
                if (idValue.intValue() != mediaId) {
                    return;
                }
                
                final Bitmap thumb = backupManager.getThumbnail(mediaId);
                if (thumb != null) {
                    viewHolder.icon.setImageBitmap(thumb);                    
                }
                else if (!backupManager.isVideo(mediaId))
                    viewHolder.icon.setImageResource(R.drawable.ws_photos);
                else
                    viewHolder.icon.setImageResource(R.drawable.ws_videos);
                viewHolder.label.setText(backupManager.getName(mediaId));
                viewHolder.subLabel.setText(backupManager.getDescription(mediaId));
                if (!backupManager.isUploading(mediaId)) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.cancelButton.setVisibility(View.GONE);
                }
                else {
                    // An uploading item is forced to checked so the row and checkedStates agree. A
                    // backed-up item is then unchecked, and that result wins when both apply.
                    if (backupManager.isQueued(mediaId)) { // If queued, clear the progress
                        viewHolder.progressBar.setProgress(0);
                    }
                    if (!viewHolder.checkBox.isChecked()) {
                        viewHolder.checkBox.setChecked(true);
                        checkedStates.put(mediaId, true);
                    }
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.cancelButton.setVisibility(View.VISIBLE);
                }
                if (backupManager.isBackedUp(mediaId)) {
                    viewHolder.checkBox.setChecked(false);
                    checkedStates.put(mediaId, false);
                    final View view = getView();
                    if (view != null) {
                        Button selectButton = view.findViewById(R.id.ButtonUploadSelect);
                        if(isNoneChecked())
                            selectButton.setEnabled(false);
                        else
                            selectButton.setEnabled(true);
                    }
                }
                // Refreshes the buttons after each row update so they follow the running state.
                checkUploadFinish();
            }
        });        
    }
    
    /**
     * Uses the same holder lookup and tag check as onItemUpdated. In multi-pane layouts the whole
     * list is invalidated after each update.
     */
    @Override
    public void onItemProgress(final int mediaId, final int progress, final int max) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        activity.runOnUiThread(new Runnable(){
            
            public void run(){
                if (viewHolders == null) {
                    return;
                }
                ViewHolder viewHolder;
                viewHolder = viewHolders.get(mediaId);
                if(viewHolder == null)
                   return;
                
                final Object tag = viewHolder.icon.getTag();
                final Integer idValue = (Integer)tag;
               
                if (idValue.intValue() != mediaId) {
                    return;
                }
                viewHolder.progressBar.setMax(max);
                viewHolder.progressBar.setProgress(progress);
                viewHolder.subLabel.setText(backupManager.getDescription(mediaId));
                if (isMultiPane) {
                    ListView listView = getListView();
                    if (null != listView)
                        listView.invalidateViews();
                }
                checkUploadFinish();
            }
        });        
    }
    
    /*
     * OptionMenu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Item ids 0 to 3 added here are the ids that onPrepareOptionsMenu and
        // onOptionsItemSelected switch on.
        super.onCreateOptionsMenu(menu, menuInflater);
        
        MenuItem mainMenu;
        
        mainMenu = menu.add(Menu.NONE, 0, Menu.NONE, R.string.refresh_string);
        mainMenu = menu.add(Menu.NONE, 1, Menu.NONE, R.string.ws_delete_index_media);
        mainMenu = menu.add(Menu.NONE, 2, Menu.NONE, R.string.ws_uploadmedia_all_media);
        mainMenu = menu.add(Menu.NONE, 3, Menu.NONE, R.string.ws_uploadmedia_cancel_all);
        
        // Replace the intent
        mainMenu = menu.findItem(R.id.menu_settings);
        // If the menu already holds a settings item, it is pointed at an intent built by
        // IntentFactory for the backup settings action.
        if (null != mainMenu) {    
            mainMenu.setIntent(IntentFactory.create(getActivity(),"mcafee.intent.action.settings.backup"));
        }
    }
    
    /**
     * Everything starts disabled. Refresh and delete-index are enabled only when no backup runs,
     * the manager's state is 2 and the upload progress view is hidden. The photo action also needs
     * a non-video item. Cancel-all is enabled exactly while a backup runs.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // Disable all options by default
        menu.findItem(0).setEnabled(false);
        menu.findItem(1).setEnabled(false);   
        menu.findItem(3).setEnabled(false);
        menu.findItem(2).setEnabled(false);
        
        if (null == backupManager) {
            return;
        }
        
        if (!backupManager.isBackupRunning() && 2 == backupManager.getState() && !isUploadProgressShown()) {
            menu.findItem(0).setEnabled(true);
            menu.findItem(1).setEnabled(true);
            if(hasUnprocessedItem())
                menu.findItem(2).setEnabled(true);
        }
        menu.findItem(3).setEnabled(backupManager.isBackupRunning());
    }
    
    /**
     * True as soon as any listed id is not a video; an empty list gives false.
     */
    private boolean hasUnprocessedItem() {
        
        if(backupManager == null)
            return false;
        for(int i=0;i<mediaIds.length;i++){
            if(!backupManager.isVideo(mediaIds[i]))
                return true;
        }
        return false;
    }
    
    /**
     * Videos and backed-up items are skipped, and their flags stay as they are.
     */
    private void selectAllPhotos(){
        Logger.debug("UploadMediaMenuFragment", "checkAllPhotos() +++");
        for(int i=0;i<mediaIds.length;i++){
            if(backupManager.isVideo(mediaIds[i]))
                continue;
            else if(!backupManager.isBackedUp(mediaIds[i]))
                checkedStates.put(mediaIds[i], true);
        }
        
        Logger.debug("UploadMediaMenuFragment", "checkAllPhotos() invalidate listview");
        final ListView listView = getListView();
        if (null != listView) {
            listView.invalidateViews();
        }
        
        Logger.debug("UploadMediaMenuFragment", "checkAllPhotos() ---");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);
        switch (menuItem.getItemId()) {
        
        case 0:
            findNewCount();
            return true;
            
        // The text is set after findNewCount because setSpinnerEnabled inside that call writes the
        // searching message to the same view; a failed deleteIndex shows a short toast instead.
        case 1:
            if (backupManager.deleteIndex()) {
               findNewCount();
               TextView view = getView().findViewById(R.id.tvUploadMediaProgress);
               if(view != null)
                   view.setText(getResources().getString(R.string.ws_re_upload_text));
            }
            else
                MessageToast.makeText(getActivity(), R.string.ws_delete_index_media_error, Toast.LENGTH_SHORT).show();
            return true;
            
        // Starts the photo upload directly, without the network check the two buttons perform.
        case 2:
            if (uploadTask != null) {
                uploadTask.setAction(UploadTask.UPLOAD_PHOTOS);
                uploadTask.run();
                if (getListView() != null) {
                    getListView().setOnItemClickListener(null);  
                }
            }
            return true;
        // Cancels every listed id and unchecks them at once. A background pass then waits 500 ms,
        // cancels again and schedules a second uncheck 500 ms later. The timeline is roughly
        // cancel at 0, second cancel near 500 ms, and uncheck near 1000 ms.
        case 3:            
            for(int i = 0; i < mediaIds.length; i++){
                backupManager.cancelUpload(mediaIds[i]);
            }
            setAllChecked(false);
            BackgroundExecutor.execute(new Runnable(){
                public void run(){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    for(int i=0;i<mediaIds.length;i++){
                        backupManager.cancelUpload(mediaIds[i]);
                    }
                    TaskRunner.postDelayed(new Runnable(){
                        public void run(){
                                setAllChecked(false);  
                        }
                    }, 500);
                }
            });
            return true;
        default:
            break;
            
        }
        return false;
    }
    
    /**
     * getActivity must be non-null when this is called; finish runs on the UI thread, and any
     * exception from it is only logged at debug level.
     */
    public void finishForcely() {
        Logger.debug("UploadMediaMenuFragment", "finishForcely");
        
        getActivity().runOnUiThread(new Runnable(){
            public void run(){
                try {
                    finish();
                } catch (Exception e){
                    if (Logger.isLoggable("UploadMediaMenuFragment", Log.DEBUG)) {
                        Logger.debug("UploadMediaMenuFragment", "Exception while finishing activity forcely ", e);
                    }
                }
            }
        });
    }

    /**
     * Data-type callbacks, like onDataTypeChanged above, are accepted and ignored by this screen.
     */
    @Override
    public void onDataTypeProgress(DataTypes types, int max, int progress) {
    }

}
