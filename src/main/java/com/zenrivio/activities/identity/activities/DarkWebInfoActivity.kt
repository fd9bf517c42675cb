/*
 * Shows dark-web education content by placing DarkWebEducationFragment into the mainContent view
 * of activity_dark_web_info.
 */
package com.zenrivio.activities.identity.activities

import android.os.Bundle
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activities.identity.fragments.education.DarkWebEducationFragment
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.app.BaseActivity
import com.quavevex.suite.R

class DarkWebInfoActivity : BaseActivity(), ActionBarListener2, ActivityPlugin {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dark_web_info)
        supportFragmentManager.beginTransaction().let {
            // replace is used rather than add, so any fragment already in mainContent, such as one
            // restored after recreation, is swapped out instead of stacked.
            it.replace(R.id.mainContent, DarkWebEducationFragment.newInstance())
            it.commit()
        }
    }
}
