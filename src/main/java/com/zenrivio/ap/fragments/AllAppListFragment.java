/*
 * Shows every installed app in an expandable list, with a text box that filters it and a spinner
 * that re-sorts it through AppPrivacyManager. The base class's load callbacks set a static loading
 * flag, and while it is set, re-sorting and the filter's wait overlay are skipped. Typing in the
 * box starts an adapter filter. Its start and end callbacks post to the UI thread to show and hide
 * a wait panel, and they re-run the filter if the text changed meanwhile. Privacy changes and
 * finished cloud scans all lead to updateAllAppList, which posts updateUI to the UI thread.
 * Listeners are paired by lifecycle: the cloud scan listener from onResume to onPause, and the app
 * privacy listener from onViewCreated to onDestroy.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.AppPrivacy.cloudscan.CloudScanResult;
import com.zenrivio.AppPrivacy.cloudscan.listener.CloudScanListener;
import com.zenrivio.AppPrivacy.manager.CloudScanManager;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.data.AppDataFilter;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.verizon.view.VZWSpiner;
import com.zenrivio.widget.AlphaIndexerScrollBar;

import java.util.List;
import java.util.Locale;

public final class AllAppListFragment extends ExpandableAppListFragment
implements TextWatcher, AppDataFilter.AppFilterListener, AppListAdapter.OnSelectChangeListener, AppPrivacyManager.AppPrivacyListener {	    
    private static final String TAG = "AllAppListFragment";
    private EditText mAppFilter;
    private VZWSpiner mSpinner;
    private AlphaIndexerScrollBar mIndexerScrollBar;
    /**
     * Static, so one loading state is shared by every instance of this fragment; only onLoadStart
     * and onLoadEnd set it, and isLoading reads it.
     */
    private static boolean sIsLoading;
    /**
     * Sort code last handed to AppPrivacyManager (2, 1, 3, 5 or 4); each spinner choice is
     * compared against it so that choosing the same sort again does not resort.
     */
    private int mAppSortType;
    /**
     * Spinner labels in display order; onViewCreated replaces this array according to the locale,
     * and the selection listener indexes it by spinner position.
     */
    private int[] appSortTypes = {
    		R.string.ap_sort_app_by_high_low,
    		R.string.ap_sort_app_by_low_high,
    		R.string.ap_sort_app_by_category,
    		R.string.ap_sort_app_by_system};
    
    /**
     * Spinner adapter that draws the same row for the closed spinner and its drop-down, showing a
     * line only on the row whose index equals pos.
     */
    private class SortTypeAdapter extends ArrayAdapter<CharSequence> {

		private LayoutInflater mInflater;
		private CharSequence[] object;
		private int mResource;

		public SortTypeAdapter(Context context, int resource, CharSequence[] objects) {
			super(context, resource, objects);

			mInflater = LayoutInflater.from(context);
			this.mResource = resource;
			this.object = objects;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return createItemView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createItemView(position, convertView, parent);
		}

		private View createItemView(int position, View convertView,
				ViewGroup parent) {
			// Inflates a fresh row on every call instead of reusing convertView, so each row's
			// line always matches the current pos.
			final View view = mInflater.inflate(mResource, parent, false);

			TextView tv = view.findViewById(R.id.txt_list);
            
            View line = view.findViewById(R.id.view);
            // Because pos starts at -1, no row is marked until the first selection; INVISIBLE
            // keeps the line's space, so every row keeps the same height.
            if (position == pos) 
            {
            	line.setVisibility(View.VISIBLE);
            }
            else
            {
            	line.setVisibility(View.INVISIBLE);
            }
            
			// Concatenating with an empty string turns the CharSequence label into a String.
			tv.setText("" + object[position]);

			return view;
		}
	}
    
    /**
     * Index of the last spinner selection, read by SortTypeAdapter to mark that row; -1 means
     * nothing has been selected yet.
     */
    private int pos = -1;
    private class spinnerItemSelectListner implements AdapterView.OnItemSelectedListener
    {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) 
		{
			String sortType = "";
			// Stored before the switch so the marked row follows the choice even when the sort
			// code does not change.
			pos = position;   
			// Maps by position, except that the category label always takes the category branch:
			// 0→2, 1→1, 2→3, 3→5, 4→4. A repeated choice does nothing.
			switch(appSortTypes[position] == R.string.ap_sort_app_by_category ? 2 : position)
			{
			case 0:
				if(mAppSortType != 2)
				{
					mAppSortType = 2;
					AppPrivacyManager.getInstance(getActivity()).setSortType(mAppSortType);
					resortAllAppList(getActivity());
					sortType = getString(R.string.ap_sort_app_by_high_low);
				}
				break;
			case 1:
				if(mAppSortType != 1)
				{
					mAppSortType = 1;
					AppPrivacyManager.getInstance(getActivity()).setSortType(mAppSortType);
					resortAllAppList(getActivity());
					sortType = getString(R.string.ap_sort_app_by_low_high);
				}
				break;
			case 2:
				if(mAppSortType != 3)
				{
					mAppSortType = 3;
					AppPrivacyManager.getInstance(getActivity()).setSortType(mAppSortType);
					resortAllAppList(getActivity());
					sortType = getString(R.string.category);
				}
				break;
			case 3:
				if(mAppSortType != 5)
				{
					mAppSortType = 5;
					AppPrivacyManager.getInstance(getActivity()).setSortType(mAppSortType);
					resortAllAppList(getActivity());
					sortType = getString(R.string.system_app);
				}
				break;
			case 4:
				if(mAppSortType != 4)
				{
					mAppSortType = 4;
					AppPrivacyManager.getInstance(getActivity()).setSortType(mAppSortType);
					resortAllAppList(getActivity());
				}
				break;
			}
			
			// A report is sent only by branches that set sortType, so a repeated choice, or case
			// 4, which leaves sortType empty, sends nothing.
			Activity activity = getActivity();
			if(activity != null && !TextUtils.isEmpty(sortType))
				reportEventSortingReport(activity.getApplicationContext(),sortType);
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
    	
    }
	 
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// Layout resource for this screen, handed to the base class through mAttrLayout.
		mAttrLayout = R.layout.ap_all_app_list_fragment;
	}

	@Override
	protected ExpandableAppListAdapter createAppAdapter(Activity activity) {
		// Seeds the new adapter with the text already in the filter box, so a rebuilt list keeps
		// the user's filter; mAppFilter must already be bound by onViewCreated.
		AllAppListAdapter appListAdapter = new AllAppListAdapter(activity);
		appListAdapter.setInitFilterKeywords(mAppFilter.getText().toString());
		return appListAdapter;
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		  
		// getDisplayLanguage names the language in the default locale itself, so this is true only
		// for an English locale; other locales get just the high-low and category choices.
		boolean isEN = Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English");
		
		if(isEN == true)
		{
			appSortTypes = new int[]{
		    		R.string.ap_sort_app_by_high_low,
		    		R.string.ap_sort_app_by_low_high,
		    		R.string.ap_sort_app_by_category,
		    		R.string.ap_sort_app_by_system};
		}
		else
		{
			appSortTypes = new int[]{
				R.string.ap_sort_app_by_high_low,
		    	R.string.ap_sort_app_by_category};
		}
		mAppFilter = view.findViewById(R.id.filter_app);
        mAppFilter.addTextChangedListener(this);
        mAppFilter.setOnFocusChangeListener(focusChangeListener);
        mAppFilter.setOnTouchListener(touchListener);
        mIndexerScrollBar = view.findViewById(R.id.indexerScrollBar);
        
        // Resolves the label ids to strings in the same order, so spinner position i matches
        // appSortTypes[i].
        CharSequence[] data = new CharSequence[appSortTypes.length];
		for (int i = 0; i < appSortTypes.length; i++) {
			data[i] = getString(appSortTypes[i]);
		}
		
		mSpinner = view.findViewById(R.id.spinner_sort_app);
		SortTypeAdapter adapter = new SortTypeAdapter(getActivity(), R.layout.spinner_light_item, data);
		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(new spinnerItemSelectListner());
		mSpinner.setEnabled(true);
		
		// Hides the keyboard whenever the drop-down opens or closes, and swaps the background to
		// show which state it is in.
		mSpinner.setSpinnerEventsListener(new VZWSpiner.SpinnerEventsListener() {
			
			@Override
			public void onSpinnerOpened(Spinner spinner) {
				hideKeyboard(spinner);
				spinner.setBackgroundResource(R.drawable.spinner_backgroundup);
				
			}
			
			@Override
			public void onSpinnerClosed(Spinner spinner) {
				hideKeyboard(spinner);
				spinner.setBackgroundResource(R.drawable.spinner_background);
			}
		});
		// Writes sort code 2, the high-low choice at position 0, before reading it back; if the
		// manager returns the value just set, the spinner's default first row already matches
		// mAppSortType.
		AppPrivacyManager.getInstance(getActivity()).setSortType(2);
		mAppSortType = AppPrivacyManager.getInstance(getActivity()).getSortType();
        AppPrivacyManager.getInstance(getActivity()).registerListener(this);
		// Called last, after every view field and listener here has been set up.
		super.onViewCreated(view, savedInstanceState);

    }
	
	/**
	 * Uses the system display density and truncates the result: at density 1.5, 3 dp gives 4.5 and
	 * returns 4.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		return (int) (dp * displayMetrics.density);
	}
	
	/**
	 * Closes the soft keyboard when the filter box loses focus.
	 */
	View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus==false)
			{
				hideKeyboard(v);
			}
		}
	};
	
	/**
	 * Returning true consumes the touch, so the box's own touch handling does not run; the touch
	 * only gives it focus and forces the keyboard open.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mAppFilter.requestFocus();
			mAppFilter.setFocusableInTouchMode(true);
			showKeyboard();
			return true;
		}
	};
	
	public void hideKeyboard(View v) {
		// getActivity() is dereferenced here, so this must only run while the fragment is
		// attached.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mAppFilter, InputMethodManager.SHOW_FORCED);
	}

	
	private void updateSearchPanel()
	{
		
		// Sorting is locked while a load is running or while there is no list to sort.
		if(isLoading() || mListAdapter==null || mListAdapter.isEmpty())
		{
			mSpinner.setEnabled(false);
		}
		else
		{
			mSpinner.setEnabled(true);
		}
	}
	
	private void updateIndexer()
	{
		// Constant false, so every call hides the index scroll bar.
		final boolean isEnabled = false;
		showIndexerScrollBar(isEnabled);
	}
	
	private void showIndexerScrollBar(boolean isShown) {
		if (mIndexerScrollBar != null) {
			mIndexerScrollBar.setVisibility(isShown ? View.VISIBLE : View.GONE);
			
			if(isShown)
			{
				ExpandableListView listPanel = getExpandableListView();
				
				if(listPanel!=null)
				{
					mIndexerScrollBar.setEnabled(true);
					// The list's adapter is cast to SectionIndexer, so it must implement that
					// interface or the cast throws.
					mIndexerScrollBar.attach(listPanel,(SectionIndexer)listPanel.getExpandableListAdapter());
				}
			}
			
			
		}	
	}
	
	@Override
	public void onResume() {
		super.onResume();
   	 	// Registered under id 1 while resumed and removed in onPause with the same id and object,
   	 	// so scan results refresh the list only while the screen is in the foreground.
   	 	CloudScanManager.getInstance(getActivity()).registerListener(1, mAPFullScanListener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CloudScanManager.getInstance(getActivity()).unregisterListener(1, mAPFullScanListener);
	}
	
	@Override
	public void onDetach() {
		Logger.debug(TAG, "onDetach()");
		if (mListAdapter != null) {
			// Lets the adapter release what it holds before the fragment leaves its activity.
			mListAdapter.recycle();
		}
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Ends the privacy listening begun in onViewCreated and the filter listening added by
		// afterTextChanged.
		AppPrivacyManager.getInstance(getActivity()).unregisterListener(this);
		
		if(mListAdapter!=null)
		{
			mListAdapter.unregFilterListener(this);
		}

		super.onDestroy();
	}

	private void resortAllAppList(Activity activity) {
		// Skipped while loading, because onLoadEnd reapplies the list state when the load
		// finishes.
		if(isLoading())
			return;
		
		if(mListAdapter!=null)
		{
			mListAdapter.resortAppList();
			// Setting the adapter again after resorting makes the list show the new order, so
			// group expansion is reapplied afterwards from each group's expand flag.
			setListAdapter(mListAdapter);
		}
		
		updateSearchPanel();
		updateIndexer();
		
		if(mListAdapter!=null)
		{
			setExpandState();
		}	
	}
	
	

	@Override
	protected void onLoadStart() {
		Logger.debug(TAG, "onLoadStart ++++++++");
		// Raised before the base class starts the load, so sort and filter callbacks that arrive
		// in the meantime see it.
		setLoading(true);
		super.onLoadStart();
		mIndexerScrollBar.setEnabled(false);

		Logger.debug(TAG, "onLoadStart --------");
	}

	@Override
	protected void onLoadEnd() {
		Logger.debug(TAG, "onLoadEnd ++++++++");
		// Cleared before the base class finishes, so the refresh steps below are not blocked by
		// it.
		setLoading(false);
		super.onLoadEnd();

		setExpandState();
		updateSearchPanel();
		updateIndexer();
		// setExpandState above dereferences mListAdapter, so an adapter must exist by the time a
		// load ends.
		mListAdapter.registerOnSelectChangeListener(this);
		Logger.debug(TAG, "onLoadEnd --------");
	}

	private void setExpandState() {
		// Only expands the groups flagged expand; no group is ever collapsed here.
		int groupCount = mListAdapter.getGroupCount();
		ExpandableAppListAdapter.Group group;
		for (int i = 0; i < groupCount; i++) {
			group = mListAdapter.getGroup(i);
			if (group != null && group.expand) {
				mListPanel.expandGroup(i);
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	private void onWaitStart()
	{
		mListPanel.setEnabled(false);
		mIndexerScrollBar.setEnabled(false);
		
		// Covers the list with the loading panel, showing the wait message instead of the loading
		// one.
		mLoadingPanel.setVisibility(View.VISIBLE);
		mLoadingText.setText(R.string.ap_process_wait);
	}
	
	private void onWaitEnd()
	{
		mListPanel.setEnabled(true);
		mIndexerScrollBar.setEnabled(true);
		
		mLoadingPanel.setVisibility(View.GONE);
		// Restores the panel's usual loading text, so the next load shows the right message.
		mLoadingText.setText(R.string.ap_loading);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		Logger.debug(TAG, "afterTextChanged");
		if (mListAdapter != null)
		{
			// Registers this fragment for the filter's start and end callbacks before each filter
			// run.
			mListAdapter.regFilterListener(this);
			mListAdapter.filterData(s.toString());
		}
	}
	
	private static void setLoading(boolean isloading)
	{
		sIsLoading = isloading;
	}
	
	public static boolean isLoading()
	{
		return sIsLoading;
	}

	public void onProgressUpdate() {
	}

	/**
	 * Filter start callback. It shows the wait panel only when no load is running and the fragment
	 * is attached, and it posts to the UI thread because runOnUiThread is used for all view work
	 * here.
	 */
	@Override
	public void onPreExcecute() {
		Logger.debug(TAG, "onPreExcecute");
		Activity hostActivity = getActivity();
		if(hostActivity == null || isLoading())
            return;
		
		hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				// Checked again because the fragment can detach between posting the task and
				// running it.
				if(getActivity() == null)
					return;
				onWaitStart();
			}
		});
	}

	@Override
	public void onPostExcecute() 
	{
		Logger.debug(TAG, "onPostExcecute");
		if(isLoading())
			return;
		
		if(mListAdapter != null) 
		{
			// If the text changed while the filter ran, filter again with the box's current text
			// and leave the wait panel up; a later end callback removes it.
			if(mListAdapter.hasPendingFilterRequest())
			{
				mListAdapter.filterData(mAppFilter.getText().toString());
			}
			else
			{
				Activity hostActivity = getActivity();
				if(hostActivity == null)
		            return;
				
				hostActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() 
					{
						if(getActivity() == null)
							return;
						onWaitEnd();
						// Finishes the filter and reattaches the adapter, then refreshes the index
						// bar, the sort spinner and group expansion.
						mListAdapter.filterFinish();
						setListAdapter(mListAdapter);
						updateIndexer();
						updateSearchPanel();
						setExpandState();
					}
				});
			}
		}
	}
	
	@Override
	public void onAPStatusChanged(int status)
	{
		FragmentActivity activity = getActivity();
		if(activity == null)
			return;
		
		// bit 0x20 marks an app privacy change
		if(!AppPrivacyManager.getInstance(activity).isBusy() && (status & 0x20) != 0)
		{
			Logger.debug(TAG, "onAPStatusChanged : AppPrivacyChange");
			updateAllAppList();
		}
	}
	
	@Override
	public void onAppPrivacyKept(List<String> appList) 
	{
		Logger.debug(TAG, "onAppPrivacyKept");
		updateAllAppList();
	}
	
	/**
	 * All privacy and scan callbacks end here; updateUI is posted to the UI thread and dropped if
	 * the fragment has detached by then.
	 */
	private void updateAllAppList()
	{
		Activity hostActivity = getActivity();
		if(hostActivity != null)
		{
			hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if(getActivity() == null)
						return;
						updateUI();
				}
			});
		}
	}
	
	@Override
	public void onAppPrivacyRemoved(List<String> appList) {
		Logger.debug(TAG, "onAppPrivacyRemoved");
		updateAllAppList();
	}
	
	@Override
	public void onSelectChange() {
	}
	
	/**
	 * A single instance, so onPause unregisters the same object that onResume registered.
	 */
	private APFullScanListener mAPFullScanListener = new APFullScanListener();

    private class APFullScanListener implements CloudScanListener 
    {

        @Override
        public void onStart() { }

        @Override
        public void onReputationReceived(AppReputation hash, int current, int total) {
            
        }

        @Override
        public void onFinish(int status, CloudScanResult result) {            
        	// Any finished full scan refreshes the list, whatever its status.
        	updateAllAppList();

        }
    }
    
    /**
     * Sends one sort event, with the chosen label in its label field, and only when the report
     * session is enabled.
     */
    private void reportEventSortingReport(Context ctx,String SortType)
    {
    	ReportSession reportSession = new ReportSessionImpl(ctx);
        
        if (reportSession.isEnabled()) 
        {
        	Report report = ReportFactory.createReport("event");
        	report.putField("event","privacy_data_exposure_sort");
        	report.putField("feature","Privacy");
        	report.putField("screen","Privacy - Data Exposure - All");
        	report.putField("category","Data Exposure");
        	report.putField("action","Sort");
        	report.putField("label",SortType);
        	reportSession.send(report);
        	Logger.debug("REPORT","reportEventSortingReport");
        }
    }
	}
