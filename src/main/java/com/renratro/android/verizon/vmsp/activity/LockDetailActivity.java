/*
 * Shows a detail page for either the lock or the erase feature, chosen from the intent's
 * detail_type extra, with an up arrow in the action bar that closes it. onCreate picks the action
 * bar title, header text and description together from lockMode.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;

public class LockDetailActivity extends Activity {
    private boolean lockMode = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.lock_detail);
        this.setRequestedOrientation(ScreenUtil.getOrientation(this.getApplicationContext()));
        
        Intent m_intent = getIntent();
        String appName = m_intent.getStringExtra("detail_type");
        // Matches lock in any letter case; every other value selects the erase texts.
        lockMode = appName.equalsIgnoreCase("lock");
        
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        // A transparent color resource is set as the icon so the action bar shows no visible icon.
        actionbar.setIcon(android.R.color.transparent);
        actionbar.setTitle(lockMode ? R.string.lock_detail_title : R.string.erase_detail_title);
        headerView().setText(lockMode ? R.string.lock_detail_title_main : R.string.erase_detail_title_main);
        descView().setText(lockMode ? R.string.lock_detail_desc : R.string.erase_detail_desc);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // The up arrow only finishes this activity; other items go to the default handling.
            case android.R.id.home:
                finish();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }
    
    /**
     * Both view helpers look the view up again on each call rather than caching it.
     */
    private TextView headerView() {
        return findViewById(R.id.header_textview);
    }
    
    private TextView descView() {
        return findViewById(R.id.desc_textview);
    }
}
