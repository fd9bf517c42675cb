package com.zenrivio.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R

/**
 * Opened after registration and by the upsell entries: hands the user on, with the caller's
 * extras, to the purchase screen and closes.
 */
class PostRegistrationDelegateActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(QuaveVexIntents.PURCHASE_REDIRECT_ACTIVITY.getIntentObj(this).putExtras(intent))
        finish()
    }

    companion object {
        fun start(context: Context, newTask: Boolean, trigger: String?) {
            val intent = Intent(context, PostRegistrationDelegateActivity::class.java)
                .putExtra(context.getString(R.string.last_trigger_action), trigger)
            if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
