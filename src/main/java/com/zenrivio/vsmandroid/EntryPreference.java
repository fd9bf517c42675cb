/*
 * A settings-list entry that, when clicked, either starts VSMUpdateActivity for the key
 * pref_key_update_virus_definition or creates the fragment class named in its XML attributes. That
 * fragment is added to a container, replacing the one found there by tag or id. setActivity must
 * be called before any click, and the activity must also be a FragmentHost. Binding allows titles
 * of up to five lines and renders both title and summary as HTML.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.fragment.toolkit.DetachObservable;
import com.zenrivio.main.VSMUpdateActivity;
import com.zenrivio.preference.Preference;
import com.zenrivio.vsm.VSMSettingsFragment;
import com.zenrivio.vsm.resources.R;

public class EntryPreference extends Preference {
	private Activity activity;
	protected String fragmentClassName = null;
	/**
	 * Defaults that XML attributes read in the constructor may override.
	 */
	protected int fragmentId = R.id.subPane;
	protected String stackName = "vsm_setting_stack";
	protected boolean clearStack = false;
	/**
	 * Only decides whether the fragment already in the container is removed first; whether a
	 * back-stack entry is added depends on stackName.
	 */
	protected boolean addToStack = true;
	protected int maxSummaryLines;
	protected String fragmentTag;
	
	public EntryPreference(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.EntryPreferenceStyle);
	}
	
    public EntryPreference(Context context, AttributeSet attrs,
            int defStyle) {
    	super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EntryPreference, defStyle, 0);

		// Retrieve the Action.
		final int N = a.getIndexCount();
		// Loops only over attributes actually set, so unset ones keep the field defaults.
		for (int i = 0; i < N; ++i)	{
			int attr = a.getIndex(i);
			if (attr == R.styleable.EntryPreference_ActionFragment) {
				fragmentClassName = a.getString(attr);
			} else if (attr == R.styleable.EntryPreference_ActionFragmentId) {
				// Falls back to 0 if the attribute is not a resource reference.
				fragmentId = a.getResourceId(attr, 0);
			} else if (attr == R.styleable.EntryPreference_ActionFragmentTag) {
				fragmentTag = a.getString(attr);
			} else if (attr == R.styleable.EntryPreference_ActionFragmentStack) {
				stackName = a.getString(attr);
			} else if (attr == R.styleable.EntryPreference_ActionFragmentClearStack) {
				clearStack = a.getBoolean(attr, clearStack);
			}
		}

		a.recycle();
    }
    
    public void setActivity(Activity a) {
    	activity = a;
    }
    
    public void setFragmentClassName(String name) {
    	fragmentClassName = name;
    }
    
    public void setMaxSummaryLines(int count) {
    	maxSummaryLines = count;
    }
    
    public void setAddToStack(boolean add) {
    	addToStack = add;
    }

    @Override
    protected void onClick() {
    	// The key is stored in a static field before branching; a preference with no key fails
    	// here on equalsIgnoreCase.
    	VSMSettingsFragment.summaryText = getKey();
    	//if clicking on the update virus definition tab, send an intent to invoke the VSM update activity 
    	if(VSMSettingsFragment.summaryText.equalsIgnoreCase("pref_key_update_virus_definition"))
    	{
			// activity must already be set through setActivity.
			Intent intent_update = new Intent(activity,
					VSMUpdateActivity.class);
			activity.startActivity(intent_update);
    	}
    	else
    	{
    	startFragment(fragmentClassName, fragmentId, fragmentTag);
    	}
	}
   
    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);
		
		TextView summary = view.findViewById(android.R.id.summary);
		
		if ( summary != null  ) {
			// maxSummaryLines comes only from setMaxSummaryLines; otherwise it keeps the int
			// default.
			summary.setMaxLines(maxSummaryLines);
			summary.setText(Html.fromHtml(summary.getText().toString()));
		}
		TextView title = view.findViewById(android.R.id.title);
		
		if ( title != null  ) {
			title.setSingleLine(false);
			title.setMaxLines(5);
			title.setText(Html.fromHtml(title.getText().toString()));
		}
    }
    
    protected boolean startFragment(String className, int id, String tag) {
		boolean succeed = false;
		
		if ( className != null  ) {
	        try {
	        	FragmentEx fragment;
	        	
	        	// Create the target FragmentEx.
    			fragment = (FragmentEx) FragmentEx.instantiate(activity, className);
    			// Only warns; a fragment without DetachObservable is still started.
    			if (!(fragment instanceof DetachObservable)) {
					if (Logger.isLoggable("EntryPreference", Log.WARN)) {
						Logger.warn("EntryPreference", "Instantiating an non-CapabilityInflatable fragment - " + className);
					}
				}

    			// Start the target FragmentEx.
        		FragmentHost host = (FragmentHost)activity;
	        	FragmentManagerEx fragmanager = host.getFragmentManagerEx();
	        	FragmentRef fragref = null;
	        	
	        	// A tag takes precedence over the id when looking up the current fragment.
	        	if ( tag != null ) {
	        		fragref = fragmanager.findFragmentByTag(tag);
	        	} else {
	        		fragref = fragmanager.findFragmentById(id);
	        	}
	        	FragmentTransactionEx transaction = fragmanager.beginTransaction();
	        	if ( fragref != null ) {
	        		// Remove the currently active FragmentEx.
	        		if (addToStack)
	        			transaction.remove(fragref.get());
	        	}
	        	// The new fragment goes into container id, with the tag, which may be null.
	        	transaction.add(id, fragment, tag);

	        	if ( stackName != null  ) {
	        		transaction.addToBackStack(stackName);
	        	}
	        	transaction.commit();
	        	
	        	// Runs the transaction immediately, so the fragment is in place when this method
	        	// returns.
	        	fragmanager.executePendingTransactions();
	        	
	        	// The fragment was successfully started.
	        	succeed = true;
			} catch (Exception e) {
				// Any failure is logged, and succeed stays false.
				Logger.error("EntryPreference", "EntryPreference startFragment exception: ", e);
			}
		}
		
		return succeed;
	}
}
