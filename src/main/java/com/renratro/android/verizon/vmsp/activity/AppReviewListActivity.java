/*
 * Lists notable apps from the privacy manager for review, with Select All, Trust and Remove
 * buttons. On every resume, onResume disables Trust and Remove, rebuilds the list through
 * refreshList, loadItems and getNotableApps, gives the entries to the adapter and attaches new
 * button listeners. The adapter and reviewItems are shared with the listeners, each of which holds
 * this activity.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.renratro.android.util.util.AppFilterUtils;
import com.renratro.android.util.util.IconLoader;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.actionbar.NoTabActionBarActivity;
import com.renratro.android.verizon.vmsp.adapter.AppReviewAdapter;
import com.renratro.android.verizon.vmsp.appdata.AppReviewItem;
import com.renratro.android.verizon.vmsp.privacy.AppReviewEntry;
import com.renratro.android.verizon.vmsp.review.ReviewListLog;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AppReviewListActivity extends NoTabActionBarActivity 
{
    static final Logger logger = LoggerFactory.getLogger(ReviewListLog.class);
    
    // UI
    private Button selectAllButton;
    Button trustAppButton;
    Button removeAppButton;
    ListView itemsList;
    
    AppReviewAdapter adapter = null;
    /**
     * Null when no app passes the filters, and the adapter receives null in that case.
     */
    List<AppReviewEntry> reviewItems = null;
    
    private String ownPackagePrefix = null;

	final View.OnClickListener selectAllListener = new SelectAllClickListener(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_review_list);
        
        // Set UI
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

		selectAllButton = findViewById(R.id.privacy_alert_select_all);

		String ownPackageName = this.getPackageName();
		// The prefix drops the last segment of this app's package, so "com.example.app" gives
		// "com.example".
		final int indexOfLastDot = ownPackageName.lastIndexOf('.');
		ownPackagePrefix = ownPackageName.substring(0, indexOfLastDot);
		
        itemsList = findViewById(R.id.privacy_app_review_items);
        selectAllButton.setOnClickListener(selectAllListener);
        // The adapter starts with reviewItems still null. refreshList later gives it the real
        // entries.
        adapter = new AppReviewAdapter(this, reviewItems);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        trustAppButton = findViewById (R.id.trust_app);
        removeAppButton = findViewById (R.id.remove_app);
        // Both buttons start disabled on each resume.
        trustAppButton.setEnabled(false);
        removeAppButton.setEnabled(false);
        refreshList();
        bindButtons();
    }
    
    final void refreshList()
    {
        loadItems();
        adapter.setItems(reviewItems);
        itemsList.setAdapter(adapter);
        adapter.setItemListener(new ReviewItemClickListener(this));
        // If the refreshed list is empty, both buttons are disabled again.
        if(itemsList.getCount()==0){
            trustAppButton.setEnabled(false);
            removeAppButton.setEnabled(false);
        }
    }
    
    public ArrayList<AppReviewItem> getNotableApps() 
    {
        ArrayList<AppReviewItem> items = new ArrayList<AppReviewItem>();
        
        PackageManager packageManager = getPackageManager();
        List<PrivacyReputation> reputationList = null;
        AppPrivacyMgr appPrivacyMgr = AppPrivacyMgr.getInstance(AppReviewListActivity.this);
        
        reputationList = appPrivacyMgr.getNotableReputation(false);

        Iterator<PrivacyReputation> iterator = reputationList.iterator();
         
        while (iterator.hasNext())
        {   
            PrivacyReputation rep = iterator.next();
            
            // If the lookup fails, flags stays 0 and the error is logged. The entry still goes
            // through the remaining filters.
            int flags = 0;
            try 
            {
               
				flags = packageManager.getApplicationInfo(rep.pkgName, PackageManager.GET_META_DATA).flags;
			} 
            catch (PackageManager.NameNotFoundException e) 
            {
                logger.error("error in getting the application flags");
			}
            
			// contains matches the prefix anywhere in the name, not only at the start. Any package
			// with "com.example" inside it is skipped.
			if (rep.pkgName.contains(ownPackagePrefix))
				continue;

			if (rep.pkgName.equals("com.quavevex.suite"))
				continue;

			if (AppFilterUtils.isSystemApp(flags))
				continue;
            
			// Only apps that IconLoader reports as removable are kept. Each item records the size
			// of the full reputation list, counted before filtering, along with the entry's
			// rating.
			if(IconLoader.isRemovable(packageManager,rep.pkgName))
			    items.add(new AppReviewItem(rep.pkgName, -1, reputationList.size(), rep.rating, rep));
        }
        
        return items;
    }
    
    private void loadItems() 
    {
        List<AppReviewItem> riskyApps = getNotableApps();

        // No apps gives null rather than an empty list.
        if(riskyApps.size() == 0)
        {
            reviewItems = null;
        }
        else
        {
            reviewItems = new ArrayList<AppReviewEntry>();
            
            for (int i=0; i< riskyApps.size(); i++)
            {
                AppReviewItem item = riskyApps.get(i);
                // Each entry starts with false as its second constructor argument.
                AppReviewEntry entry = new AppReviewEntry(item, false);
                
                reviewItems.add(entry);
            }
        }
    }
    
    private void bindButtons()
    {
        // A new listener instance is attached on each resume.
        trustAppButton.setOnClickListener(new TrustAppClickListener(this));
        removeAppButton.setOnClickListener(new RemoveAppClickListener(this));
    }
}
