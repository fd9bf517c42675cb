/*
 * Shows the after-scan results screen with one row each for memory, battery, internal storage and
 * external storage, plus a performance-details row and a tips link. onCreate binds the rows and
 * starts the shared ScanController, and onDestroy stops it again. onResume closes the screen when
 * AppManager reports no scanned apps; otherwise it reads the action id. getApplicationHeaderView
 * fills the rows: each reading becomes one of three colours, and the colour is then mapped to a
 * dot drawable and a high, medium or low label. Tapping a row opens its details activity with the
 * action id and records a named event for that id through ProblemChoiceRecorder.
 */
package com.renratro.android.mts.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renratro.android.mts.R;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.apps.AppUsageFilter;
import com.renratro.android.mts.scan.ScanController;
import com.renratro.android.mts.storage.ScanResult;
import com.renratro.android.mts.storage.ScanResultProvider;
import com.renratro.android.mts.stats.ProblemChoiceRecorder;
import com.renratro.android.mts.util.AccountUtil;
import com.renratro.android.mts.util.BatteryUtil;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.SizeFormatter;

public class ScanResultsActivity extends BaseAfterScanActivity implements
		View.OnClickListener{
	/**
	 * Runs during field initialization, before onCreate, through the overridable createAppManager
	 * hook, so an override cannot rely on fields declared in its own subclass being set yet.
	 */
	private final AppManager deviceStatus = createAppManager();
	private View batteryLayout, memoryLayout, storageLayout,
			externalStorageLayout;
	private ScanController scanner;
	private ImageView batteryResultIcon, internalStorageResultIcon,
			externalStorageResultIcon, memoryResultIcon;
	private TextView memUsageTextView, batUsageTextView,
			internalStorageUsageTextView, externalStorageUsageTextView;
	private TextView batteryAdditionalInformation, internalStorageAdditionalInformation,
			externalStorageAdditionalInformation, additionalTipsView;
	private View performanceDetailsButton;
	/**
	 * Set in onResume from the launching intent. Every details launch and every recorded event
	 * carries this value.
	 */
	String actionId;

	/**
	 * Storage type codes sent to StorageDetailsActivity under the "stroage_selected" extra.
	 * formatStorageUsed treats any value other than 1 as external.
	 */
	private final int internalStorageType = 1;
	private final int externalStorageType = 2;
	/**
	 * Percentage bounds used by usageToColor: a reading up to 20 is red, up to 60 is yellow, and
	 * anything above 60 is green.
	 */
	private final int storageLowThreshold = 20;
	private final int storageMedThreshold = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.health_scan_results);
		// Started at the end of onCreate and stopped in onDestroy, so the scan runs for the life
		// of this screen.
		scanner = ScanController.getInstance(getApplicationContext());
		initViews();
		// For a low-battery scan, BatteryDetailsActivity is opened on top of this screen straight
		// away, and the flag is passed on to it.
		if(getIntent().getBooleanExtra("lowBatteryScanExtra", false)){
			updateHelpIcon();
		}
		scanner.start();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with scanner.start() in onCreate.
		scanner.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A zero count from AppManager shows the low_device_resource toast and closes the screen
		// instead of leaving empty rows.
		if (deviceStatus.getScannedAppCount() == 0) {
			Toast.makeText(this, R.string.low_device_resource, Toast.LENGTH_LONG)
					.show();
			finish();
		} else {
			// Read again on every resume. getStringExtra yields null when the launching intent has
			// no "action_id".
			actionId = getIntent().getStringExtra("action_id");
		}
	}

	private void updateHelpIcon(){
		// Starts BatteryDetailsActivity by its concrete class, not through ServiceLocator, with
		// lowBatteryScanExtra set to true and no action id.
		Intent launchIntent = new Intent(ScanResultsActivity.this,BatteryDetailsActivity.class);
		launchIntent.putExtra("lowBatteryScanExtra", true);
		startActivity(launchIntent);
	}
	

	@Override
	protected AppManager createAppManager() {
		// Returns the shared AppManager singleton. Subclasses may override it to supply another
		// instance.
		return AppManager.getInstance();
	}

	private void initViews() {

		// bindViews must run first, because bindClickListeners dereferences the layout fields it
		// assigns.
		bindViews();
		bindClickListeners();

	}

	private void bindViews() {

		// Each row layout repeats the same child ids (scan_result, scan_criteria, scan_usage,
		// additional_text_1/2), so children are looked up inside their row rather than from the
		// activity.
		memoryLayout = findViewById(R.id.health_scan_memory_layout);
		batteryLayout = findViewById(R.id.health_scan_battery_layout);

		memoryResultIcon = memoryLayout.findViewById(R.id.scan_result);
		TextView t1 = memoryLayout.findViewById(R.id.scan_criteria);
		t1.setText(R.string.memory_available);

		memUsageTextView = memoryLayout.findViewById(R.id.scan_usage);
		TextView memoryAdditionalInformation = memoryLayout.findViewById(R.id.additional_text_1);
		// The memory row's two extra text lines are blanked, and no field keeps them, so nothing
		// later writes to them.
		memoryAdditionalInformation.setText("");
		TextView secondMemoryAdditionalInformation = memoryLayout.findViewById(R.id.additional_text_2);
		secondMemoryAdditionalInformation.setText("");
		
		batteryResultIcon = (ImageView) batteryLayout
				.findViewById(R.id.scan_result);

		TextView t2 = batteryLayout.findViewById(R.id.scan_criteria);
		t2.setText(R.string.battery_available);

		batUsageTextView = batteryLayout.findViewById(R.id.scan_usage);
		((TextView) batteryLayout.findViewById(R.id.additional_text_2)).setText("");
		// Only the battery row's first extra line is kept; updateMemoryAndBattery writes the
		// running-app count there.
		batteryAdditionalInformation = batteryLayout.findViewById(R.id.additional_text_1);
	
		//next-option icon in battery layout
		ImageView helpIcon = batteryLayout.findViewById(R.id.scan_next_option);
		// The next-option icon opens the same battery details as tapping the whole battery row,
		// including the action id and the recorded event.
		helpIcon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				openBatteryDetails();
			}
			
		});

		storageLayout = findViewById(R.id.health_scan_device_storage_layout);
		internalStorageResultIcon = (ImageView) storageLayout
				.findViewById(R.id.scan_result);

		TextView t3 = storageLayout.findViewById(R.id.scan_criteria);
		t3.setText(R.string.device_storage_available);

		internalStorageUsageTextView = (TextView) storageLayout
				.findViewById(R.id.scan_usage);
		
		internalStorageAdditionalInformation = storageLayout.findViewById(R.id.additional_text_1);

		externalStorageLayout = findViewById(R.id.health_scan_device_external_storage_layout);
		externalStorageResultIcon = (ImageView) externalStorageLayout
				.findViewById(R.id.scan_result);

		TextView t4 = (TextView) externalStorageLayout
				.findViewById(R.id.scan_criteria);
		t4.setText(R.string.external_storage_available);

		externalStorageUsageTextView = (TextView) externalStorageLayout
				.findViewById(R.id.scan_usage);
		
		externalStorageAdditionalInformation = externalStorageLayout.findViewById(R.id.additional_text_1);

		// The external row is hidden when ScanResultProvider reports no external storage, but its
		// views stay bound and updateStorageViews may still write to them.
		if (!ScanResultProvider.getInstance(getApplicationContext())
				.hasExternalStorage()) {
			externalStorageLayout.setVisibility(View.GONE);
		}

		// The performance-details row reuses the result-row layout with its usage text and result
		// dot hidden, leaving only the title.
		performanceDetailsButton = findViewById(R.id.scan_results_view_performance_details_button);
		((TextView) performanceDetailsButton.findViewById(R.id.scan_criteria))
				.setText(R.string.health_scan_results);
		performanceDetailsButton.findViewById(R.id.scan_usage).setVisibility(View.GONE);
		performanceDetailsButton.findViewById(R.id.scan_result).setVisibility(View.GONE);
		memoryAdditionalInformation.setText("");
		secondMemoryAdditionalInformation.setText("");
		additionalTipsView = findViewById(R.id.scan_results_view_additional_tips);
		// The tips link opens ChooseProblemActivity with no extras and records no event.
		additionalTipsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent launchIntent = new Intent(ScanResultsActivity.this, ChooseProblemActivity.class);
				startActivity(launchIntent);
			}
		});

	}

	private void bindClickListeners() {

		// All five rows share this activity's onClick, which tells them apart by view id.
		batteryLayout.setOnClickListener(this);
		memoryLayout.setOnClickListener(this);
		storageLayout.setOnClickListener(this);
		externalStorageLayout.setOnClickListener(this);
		performanceDetailsButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Rows are matched by id in this order. For example, tapping the external storage row
		// reaches the fourth branch and passes type 2.
		if (id == batteryLayout.getId()) {
			openBatteryDetails();
		} else if (id == memoryLayout.getId()) {
			openMemoryDetails();
		} else if (id == storageLayout.getId()) {
			openStorageDetails(internalStorageType);
		} else if (id == externalStorageLayout.getId()) {
			openStorageDetails(externalStorageType);
		} else if (id == performanceDetailsButton.getId()) {
			openPerformanceDetails();
		}
	}

	
	final void openBatteryDetails() {
		
		// The class to start is looked up through ServiceLocator, so a registered subclass of
		// BatteryDetailsActivity may be what opens.
		Class<? extends BatteryDetailsActivity> clazz = ServiceLocator.getInstance()
				.getImplementation(BatteryDetailsActivity.class);

		Intent intent = new Intent(this, clazz);
		intent.putExtra("action_id", actionId);
		startActivity(intent);
		logEvent("mts-results-batterydetails");
	}

	private void openMemoryDetails() {

		Class<? extends MemoryDetailsActivity> clazz = ServiceLocator.getInstance().getImplementation(
				MemoryDetailsActivity.class);

		Intent intent = new Intent(this, clazz);
		intent.putExtra("action_id", actionId);
		startActivity(intent);
		logEvent("mts-results-memorydetails");
	}

	private void openStorageDetails(int storageSelected) {

		Class<? extends StorageDetailsActivity> clazz = ServiceLocator.getInstance().getImplementation(
				StorageDetailsActivity.class);

		Intent intent = new Intent(this, clazz);
		intent.putExtra("stroage_selected", storageSelected);
		intent.putExtra("action_id", actionId);
		startActivity(intent);
		// The event name follows the type: 2 logs the external event, and every other value logs
		// the internal one.
		if (externalStorageType == storageSelected)
		{
			logEvent("mts-results-externalstoragedetails");
		}
		else
		{
			logEvent("mts-results-internalstoragedetails");
		}
	}

	private void openPerformanceDetails() {
		
		// Unlike the other rows, the performance activity is started by its concrete class rather
		// than through ServiceLocator.
		Intent intent = new Intent(this, PerformanceDetailsActivity.class);
		intent.putExtra("action_id", actionId);
		startActivity(intent);
		logEvent("mts-results-allperformancedetails");
	}

	private void logEvent(String event)
	{
		// The recorder is fetched on each call with the application context, and each event is
		// filed under the current actionId.
		ProblemChoiceRecorder.getInstance(getApplicationContext()).recordEvent(actionId, event);
	}
	@Override
	protected void getApplicationHeaderView() {
		// Memory and battery are filled first, then both storage rows.
		updateMemoryAndBattery();
		updateStorageInfo();

	}

	private void updateStorageInfo() {

		ScanResultProvider srp = ScanResultProvider
				.getInstance(getApplicationContext());

		updateStorageViews(srp);
	}

	private void updateMemoryAndBattery(){
		// The memory reading comes back as a string and is parsed as an integer, so a non-numeric
		// result would throw NumberFormatException.
		String memUsage = AccountUtil.getMemoryUsage(
				getApplicationContext(), deviceStatus.memoryStats);	
		// mem
		int value = Integer.parseInt(memUsage);
		
		// usageToColorAlt uses the same 20 and 60 cut-offs as usageToColor. For example, 45 gives
		// yellow, then dot_yellow and R.string.medium.
		int color = usageToColorAlt(value);
		int background = colorToDotResource(color, "mts-results-memorydetails");

		memoryResultIcon.setBackgroundResource(background);
		memUsageTextView.setText(colorToLevelLabel(color));

		
		// bat
		value = BatteryUtil.getBatteryLevel();
		

		// A battery level of 15 is at or below 20, giving red, dot_red and the low label.
		color = usageToColor(value);
		background = colorToDotResource(color, "mts-results-batterydetails");

		batteryResultIcon.setBackgroundResource(background);
		batUsageTextView.setText(colorToLevelLabel(color));
		
		// The running-app count from AppManager fills the battery row's extra line, not the memory
		// row's.
		int appCount = deviceStatus.getApps(AppUsageFilter.RUNNING).size();
		String memDescription = getString(R.string.apps_currently_running,appCount);
		batteryAdditionalInformation.setText(memDescription);
	}
	private void updateStorageViews(ScanResultProvider srp) {

		// Internal and external figures both come from this one ScanResult.
		ScanResult inStr = srp.getScanResult();

		int color;
		int background;
		int value;

		// Unlike the external row, the internal row is always filled.
		String freeSpace = formatStorageUsed(inStr.internalFree, inStr.internalTotal, internalStorageType);
		internalStorageAdditionalInformation.setText(freeSpace);

		// The external row is filled only when total is positive and free is not negative. Otherwise it
		// keeps its layout defaults.
		if (inStr.externalFree >= 0 && inStr.externalTotal > 0) {

			String freeExternalSpace = formatStorageUsed(inStr.externalFree, inStr.externalTotal, externalStorageType);
			// The percentage string from getPercentage is parsed for colouring. For example, 70 is
			// above 60, giving green, dot_green and the high label.
			int i = Integer.parseInt(AccountUtil.getPercentage(inStr.externalFree, inStr.externalTotal));

			externalStorageAdditionalInformation.setText(freeExternalSpace);
			
			color = usageToColor(i);
			background = colorToDotResource(color, "mts-results-externalstoragedetails");

			externalStorageResultIcon.setBackgroundResource(background);
			externalStorageUsageTextView.setText(colorToLevelLabelAlt(color));
		}

		// Same steps as the external row, but unconditional, for internal free and total.
		value = Integer.parseInt(AccountUtil.getPercentage(inStr.internalFree, inStr.internalTotal));
		color = usageToColor(value);
		background = colorToDotResource(color, "mts-results-internalstoragedetails");

		internalStorageResultIcon.setBackgroundResource(background);
		internalStorageUsageTextView.setText(colorToLevelLabelAlt(color));

	}

	public String formatStorageUsed(long freeSpace, long totalSpace, int storageSelected)
	{
		// Starts with the internal string and is swapped to the external one for any other type.
		int usedSpace = R.string.internal_storage_used;
		String used = null;
		String total = null;
		// The free size fills the first placeholder of the chosen string and the total size the
		// second.
		used = SizeFormatter.format(freeSpace, null, 10);
		total = SizeFormatter.format(totalSpace, null, 10);
		if (storageSelected != internalStorageType)
		{
			
			usedSpace = R.string.external_storage_used;
		}
		
		return getString(usedSpace, used, total);
	}
	
	protected int colorToDotResource(int color, String action) {
		int dotResource = 0;
		// green yellow red
		if (color == getResources().getColor(R.color.light_green)) {
			dotResource = R.drawable.dot_green;
		} else if (color == getResources().getColor(R.color.yellow)) {
			dotResource = R.drawable.dot_yellow;
		} else if (color == getResources().getColor(R.color.light_red)) {
			dotResource = R.drawable.dot_red;
		}

		return dotResource;
	}

	
	/**
	 * Returns a string resource id for setText(int), or 0 when the colour is none of the three.
	 */
	private int colorToLevelLabel(int color) {
		int labelResource = 0;
		// high medium low

		if (color == getResources().getColor(R.color.light_green)) {
			labelResource = R.string.high;
		} else if (color == getResources().getColor(R.color.yellow)) {
			labelResource = R.string.medium;
		} else if (color == getResources().getColor(R.color.light_red)) {
			labelResource = R.string.low;
		}

		return labelResource;
	}

	/**
	 * Same mapping as colorToLevelLabel; both storage rows use this one.
	 */
	private int colorToLevelLabelAlt(int color) {
		int labelResource = 0;
		// high medium low

		if (color == getResources().getColor(R.color.light_green)) {
			labelResource = R.string.high;
		} else if (color == getResources().getColor(R.color.yellow)) {
			labelResource = R.string.medium;
		} else if (color == getResources().getColor(R.color.light_red)) {
			labelResource = R.string.low;
		}

		return labelResource;
	}
	
	/**
	 * Cut-offs are inclusive: 20 is red, 21 to 60 is yellow, and 61 and above is green. Negative
	 * values fall to red.
	 */
	private int usageToColor(int usage) {

		int color;
		// green yellow red

		if (usage <= storageLowThreshold) {
			// red
			color = getResources().getColor(R.color.light_red);
		} else if (usage <= storageMedThreshold) {
			// yellow
			color = getResources().getColor(R.color.yellow);
		} else {				
			// green
			color = getResources().getColor(R.color.light_green);
		}

		return color;
	}
	
	
	/**
	 * Used only for the memory row, with the same inclusive cut-offs written as literals.
	 */
	private int usageToColorAlt(int usage) {

		int color;
		// green yellow red

		if (usage <= 20) {
			// red
			color = getResources().getColor(R.color.light_red);
		} else if (usage <= 60) {
			// yellow
			color = getResources().getColor(R.color.yellow);
		} else {
			// green
			color = getResources().getColor(R.color.light_green);
		}

		return color;
	}

}
