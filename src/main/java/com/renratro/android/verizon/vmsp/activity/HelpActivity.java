/*
 * Builds a collapsible list of help topics whose set depends on the subscriber level and a
 * configuration flag, and can open one topic on launch. onCreate takes the layout from
 * getLayoutResId, loads topics, then builds the adapter from createAdapter; subclasses may
 * override both hooks. loadTopics fills the shared topicList field through addTopic, and the
 * default adapter reads the topics field, so topics must be loaded before the adapter is made.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.adapter.HelpTopic;
import com.renratro.android.verizon.vmsp.adapter.HelpTopicAdapter;
import com.renratro.android.verizon.vmsp.adapter.HelpTopicAdapterBase;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.psscore.utils.ConfigurationManager;

import java.util.ArrayList;

public class HelpActivity extends Activity {

    protected ExpandableListView listView;
    protected ArrayList<HelpTopic> topics;
    private HelpTopicAdapterBase adapter;
    private int launchedTopic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(getLayoutResId());
        this.setRequestedOrientation(ScreenUtil.getOrientation(this.getApplicationContext()));

        listView = findViewById(R.id.expandListView);
        topics = loadTopics();
        // Must follow the listView lookup and loadTopics, since the default adapter is built from
        // both fields.
        adapter = createAdapter();
        listView.setAdapter(adapter);

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            // Bundle.getInt yields 0 when the key is absent, so extras without this key still
            // expand the first group.
            launchedTopic = extras.getInt("launched_help_topic");
            listView.expandGroup(launchedTopic);
        }
    }

    protected int getLayoutResId(){
        return R.layout.help_layout;
    }

    protected HelpTopicAdapterBase createAdapter(){
        return new HelpTopicAdapter(this, listView, topics);
    }

    /**
     * Working list filled by addTopic; loadTopics replaces it with a fresh list on each call, and
     * addTopic relies on that having happened first.
     */
    ArrayList<HelpTopic> topicList = null;

    public ArrayList<HelpTopic> loadTopics() {
        topicList = new ArrayList<HelpTopic>();

        // Premium subscribers get five topics in the order security, app advisor, recovery,
        // optimize, website; others get only security and website. In both branches the security
        // topic switches to its alternate layout when EnableWifiProtection is false, and that
        // setting counts as true when unset.
        if (SubscriptionUtil.isPremiumSubscriber(this.getApplicationContext())) {
            if (ConfigurationManager.getInstance().get("EnableWifiProtection", Boolean.class, true).booleanValue()) {
                addTopic(R.string.help_security_title, R.drawable.large_security_icon, R.layout.help_security_layout);
            } else {
                addTopic(R.string.help_security_title, R.drawable.large_security_icon,
                        R.layout.help_security_layout_withoutwifi);
            }
            addTopic(R.string.help_app_advisor_title, R.drawable.large_privacy_icon, R.layout.help_app_alert_layout);
            addTopic(R.string.help_recovery_title, R.drawable.large_locate_icon, R.layout.help_locate_layout);
            addTopic(R.string.optimize, R.drawable.large_optimize_icon, R.layout.help_optimize_layout);
            addTopic(R.string.help_website_title, R.drawable.large_web_security_icon, R.layout.help_website_layout);
        } else {
            if (ConfigurationManager.getInstance().get("EnableWifiProtection", Boolean.class, true).booleanValue()) {
                addTopic(R.string.help_security_title, R.drawable.large_security_icon, R.layout.help_security_layout);
            } else {
                addTopic(R.string.help_security_title, R.drawable.large_security_icon,
                        R.layout.help_security_layout_withoutwifi);
            }
            addTopic(R.string.help_website_title, R.drawable.large_web_security_icon, R.layout.help_website_layout);
        }
        return topicList;
    }

    private void addTopic(int titleCode, int imageCode, int viewCode) {
        // The title is resolved to text here, while the icon and page layout stay as resource ids.
        HelpTopic topic = new HelpTopic(getString(titleCode), imageCode, viewCode);
        topicList.add(topic);
    }

}
