/*
 * Activity that shows the identity components list and sends the user on to related screens.
 * onCreate inflates the layout, wires the "tell me more" title to open the education dialog, and
 * then checks the launch intent, which may open a web page right away. onCreateOptionsMenu
 * supplies the menu, and onOptionsItemSelected routes its entries to the settings, breach history
 * or FAQ screens through intents built by QuaveVexIntents. The only shared state is logTag, used
 * both for debug logging and as the dialog's fragment tag.
 */
package com.zenrivio.activities.identity.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.zenrivio.actionbar.ActionBarListener2
import com.zenrivio.activities.identity.dialogs.IdentityEducationDialog
import com.zenrivio.activityplugins.ActivityPlugin
import com.zenrivio.android.logging.Logger
import com.zenrivio.app.BaseActivity
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.verizon.view.VZWTextView
import com.zenrivio.wsstorage.ConfigManager
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

class IdentityComponentsActivity : BaseActivity(), View.OnClickListener,
    ActionBarListener2, ActivityPlugin {

    private val logTag = IdentityComponentsActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.identity_components_list_screen)
        // The !! throws if the layout lacks this view, so the view ID must stay in
        // identity_components_list_screen. The activity itself is the listener, and onClick
        // filters on this ID.
        findViewById<VZWTextView>(R.id.idtp_tell_me_more_title)!!.setOnClickListener(this)
        // Runs after the layout is set, so a launch that asks for the activation page still leaves
        // this screen underneath it.
        handleLaunchExtra()
    }

    override fun onClick(v: View) {
        if (R.id.idtp_tell_me_more_title == v.id) {
            showEducationDialog()
        }
    }

    override fun onBackPressed() {
        // Calls finish() without super, so back always closes this activity directly.
        finish()
    }

    private fun showEducationDialog() {
        // The lambda passed to newInstance only writes a debug log. The dialog is shown under
        // logTag as its fragment tag.
        IdentityEducationDialog.newInstance{
            if (Logger.isLoggable(logTag, Log.DEBUG))
                Logger.d(logTag, "IdentityEducationDialog dialog cancelled")
        }.show(supportFragmentManager, logTag)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val menuId: Int = item.itemId
        // IDs not listed here do nothing locally. Every path, matched or not, still returns what
        // super reports.
        when (menuId) {
            R.id.identitySettings -> {
                openSettings()
            }

            R.id.identityHistory -> {
                openBreachHistory()
            }

            R.id.identityFAQa -> {
                openFaq()
            }
        }

        return super.onOptionsItemSelected(item)
    }


    private fun openSettings() {
        val settingIntent: Intent =
            QuaveVexIntents.IDENTITY_SETTINGS_ACTIVITY.getIntentObj(this)
        // Assignment replaces any flags set by getIntentObj before SINGLE_TOP is OR-ed in.
        settingIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        settingIntent.flags = settingIntent.flags or Intent.FLAG_ACTIVITY_SINGLE_TOP
        if (Logger.isLoggable(logTag, Log.DEBUG)) Logger.d(logTag, "show settings screen")
        startActivity(settingIntent)
    }

    private fun openBreachHistory() {
        val historyIntent: Intent =
            QuaveVexIntents.IDENTITY_BREACH_HISTORY_ACTIVITY.getIntentObj(this)
        // Setting 0 clears every flag that getIntentObj may have set, so history opens in the
        // current task.
        historyIntent.flags = 0
        if (Logger.isLoggable(logTag, Log.DEBUG)) Logger.d(logTag, "show history screen")
        startActivity(historyIntent)
    }


    private fun openFaq() {
        val faqUrl =
            ConfigManager.getInstance(this).getStringConfig(ConfigManager.Configuration.IDENTITY_FAQ_URL)
        val intent = QuaveVexIntents.IN_APP_WEB_VIEW.getIntentObj(applicationContext)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("url", faqUrl)
        intent.putExtra(
            "title",
            getString(R.string.help_faq_title)
        )
        if (Logger.isLoggable(logTag, Log.DEBUG)) Logger.d(logTag, "show faq screen")
        startActivity(intent)
    }

    /**
     * Opens the CSID activation page in the in-app web view when the launch intent asks for it.
     */
    private fun handleLaunchExtra(){
        val intent = getIntent()
        if (intent.hasExtra("FRAG_TO_LAUNCH")) {
            val fragId = intent.getStringExtra("FRAG_TO_LAUNCH")
            // Matching ignores case, so a value such as "IDTPCSID" also opens the page. A null
            // extra is skipped.
            if (fragId != null && fragId.equals(
                    "idtpcsid",
                    ignoreCase = true
                )
            ) {
                val csidActivationUrl = IdentityStorage.getInstance(this).csidActivationUrl
                // TextUtils.isEmpty treats both null and "" as empty, so no web view opens without
                // a stored URL.
                if (!TextUtils.isEmpty(csidActivationUrl))
                    openUrlInWebView(csidActivationUrl)
            }
        }
    }

    private fun openUrlInWebView(actionUrl:String){
        val csidWebViewIntent = QuaveVexIntents.IN_APP_WEB_VIEW.getIntentObj(this)
        csidWebViewIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        csidWebViewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Adds a trigger-action extra whose key and value both come from string resources.
        csidWebViewIntent.putExtra(getString(R.string.identity_overview_trigger_action),
                getString(R.string.identity_overview_page))
        csidWebViewIntent.putExtra("url", actionUrl)
        csidWebViewIntent.putExtra(
            "title",
            getString(R.string.personal_info_theft_protection)
        )
        startActivity(csidWebViewIntent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.identity_menu, menu)
        // Returning true makes the inflated identity_menu visible.
        return true
    }

}
