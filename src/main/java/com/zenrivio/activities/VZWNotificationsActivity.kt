/*
 * Each time the screen resumes, it asks the settings singleton whether the app-rating dialog is
 * due and, if it is, requests a review prompt through AppRatingPrompt.
 */
package com.zenrivio.activities

import com.zenrivio.android.logging.Logger
import com.zenrivio.app.BaseNotificationsActivity
import com.zenrivio.verizon.rating.AppRatingPrompt
import com.zenrivio.verizon.settings.VerizonSettings

class VZWNotificationsActivity : BaseNotificationsActivity() {
    private val tag = "VZWNotificationsActivity"

    override fun onResume() {
        super.onResume()

        val isAppRateDialogToShow = VerizonSettings.getInstance(this).isAppRateDialogToShow()
        Logger.debug(tag, "isAppRateDialogToShow :" + isAppRateDialogToShow)
        // This check runs on every onResume, so the review request repeats on every resume for as
        // long as the flag stays true.
        when {
            isAppRateDialogToShow -> {
                Logger.debug(tag, "AppReviewRating call")
                AppRatingPrompt(this).requestReview()
            }
        }
    }
}
