package com.zenrivio.activities.identity.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper as VZGAEventManager
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dialog.ConfirmationListener
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.R
import com.zenrivio.identity.analytics.PublicBreachTrigger
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.AssetTypeResolver as BreachTypeMapper
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.identity.data.repository.OTPFlow
import com.zenrivio.identity.ui.data.BreachType
import com.zenrivio.identity.ui.data.DWSBreach
import com.zenrivio.identity.ui.data.DWSBreachDetails
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.activities.identity.dialogs.AdditionalBreachesDetailsDialog
import com.zenrivio.identity.ui.view.dialogs.GreatPasswordDialog
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.sdk.dws.ids.BreachDetails
import com.zenrivio.sdk.dws.ids.BreachDetailsResponse
import com.zenrivio.verizon.view.VZWButton
import com.zenrivio.verizon.view.VZWTextView
import com.ixsarix.utils.QuaveVexIntents

/**
 * Fragment class to display info for individual breach
 */
class IndividualBreachDetailsFragment : BaseIdentityFragment() {

    /**
     * Class simple name, used as the debug log tag and as the fragment tag of the success dialog
     * in showRemediationSuccessDialog.
     */
    val logTag: String = IndividualBreachDetailsFragment::class.java.simpleName
    /**
     * Scoped to the activity, so it is the same instance the screen that picked the breach used,
     * and the selected breach is read from it.
     */
    private lateinit var breachSharedViewModel: BreachSharedViewModel
    private lateinit var breachViewModel: BreachViewModel
    /**
     * Summary breach read once in onCreate. When null, initViews skips the header fields,
     * loadBreachDetails keeps empty ids unless launched from AppsFlyer, and the force-unwrapping
     * paths (updateAssetWithOtp, remediate) cannot run.
     */
    private var breach: DWSBreach? = null
    /**
     * Set only when the second result arrives with SUCCESS and non-null data. Until then it is
     * null, which makes checkRemediation treat the breach as non-password, updateScreenName choose
     * a resolved name, and onDestroy skip the dismissal log.
     */
    private var breachDetails: DWSBreachDetails? = null
    /**
     * Holds the SDK details under "breach_response", written both when details load and after OTP
     * verification. It is handed to the additional details dialog at click time, so the dialog
     * sees whatever was put last, or an empty bundle before any load.
     */
    private val breachArguments = Bundle()
    /**
     * Default analytics screen name; events sent before updateScreenName runs carry this value.
     */
    private var screenName: String = "Identity-Breach_Details"
    /**
     * Assigned at the end of initViews; every logging helper and sendBreachAnalytics read it, so
     * they must not run before that assignment or the lateinit read throws.
     */
    private lateinit var triggerForAnalytics: String
    /**
     * Both ids stay empty strings when neither the launch intent nor the summary breach supplies
     * them, and are then sent as-is to fetchBreachDetails.
     */
    private var assetPublicId: String = ""
    private var breachRefId: String = ""

    /**
     * Reads the shared breach as a one-time snapshot, so later changes to the shared LiveData do
     * not reach this fragment. BreachViewModel is scoped to this fragment instead, so its results
     * live only as long as this screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        breachSharedViewModel = ViewModelProvider(requireActivity()).get(BreachSharedViewModel::class.java)
        breach = breachSharedViewModel.getBreach().value
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.individual_breach_details_screen, container, false)
    }

    /**
     * Order matters: details loading (which registers the observers) or the no-internet dialog
     * comes first, then initViews binds the header from the summary breach whether or not the
     * network is up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.title = getString(R.string.breach_details)
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            loadBreachDetails()
        } else {
            showNoInternetDialog()
        }
        initViews()
    }

    /**
     * Method to load breach details screen with public and private breach info
     */
    private fun loadBreachDetails() {
        // Both flags come from the activity's launch intent and default to false; they pick the id
        // source below and the trigger passed to the request.
        val launchFromNotification = requireActivity().intent.getBooleanExtra(
            "launched from messaging", false)
        val launchFromAppsFlyer = requireActivity().intent.getBooleanExtra("launched from appsflyer", false)
        // An AppsFlyer launch takes the ids from intent extras, with a missing extra becoming an
        // empty string; any other launch takes them from the summary breach.
        if(launchFromAppsFlyer) {
            assetPublicId = requireActivity().intent.getStringExtra("asset_public_id") ?: ""
            breachRefId = requireActivity().intent.getStringExtra("breach_ref_id") ?: ""
        }else{
            breach?.let {
                assetPublicId = it.assetPublicId
                breachRefId = it.breachInfo.breachRefId
            }
        }
        // The public details request returns LiveData observed with viewLifecycleOwner, so the
        // observer is dropped when the view is destroyed. Its SUCCESS carries no data used here;
        // it only starts observing getBreachDetailsResult, where the mapped private details
        // arrive.
        breachViewModel.fetchBreachDetails(
            breachRefId,
            assetPublicId ,
            resolveTrigger(launchFromNotification, launchFromAppsFlyer)
        )
            .observe(viewLifecycleOwner, Observer<NetworkResponse<BreachDetailsResponse>> { response ->
                when (response.status) {
                    NetworkResponse.NetworkStatus.SUCCESS -> {
                        if (Logger.isLoggable(logTag, Log.DEBUG)) {
                            Logger.debug(logTag, "getting public breach details to display user success")
                        }
                        observeBreachDetails()
                    }
                    NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                        showProgress(getString(R.string.loading_breach_details))
                    }
                    NetworkResponse.NetworkStatus.ERROR -> {
                        if (Logger.isLoggable(logTag, Log.DEBUG)) {
                            Logger.debug(logTag, "getting public breach details failed, show error screen")
                        }
                        // A null message becomes the string "null" through toString and is passed
                        // on as the error code; the error launcher also pops this fragment.
                        launchBreachHistoryError(response.message.toString())
                    }
                }
            })
    }

    /**
     * Method to get private breach details
     */
    private fun observeBreachDetails() {
        // A null emission is ignored; otherwise the status decides between binding, progress and
        // the history error screen.
        breachViewModel.getBreachDetailsResult()
            .observe(viewLifecycleOwner, Observer<NetworkResponse<DWSBreachDetails>?> { response ->
                response?.let {
                    when (response.status) {
                        NetworkResponse.NetworkStatus.SUCCESS -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                                Logger.debug(logTag, "getting breach details to display user success")
                            }
                            // This local shadows the field; SUCCESS with null data binds nothing
                            // and stores nothing.
                            val breachDetails: DWSBreachDetails? = response.data
                            breachDetails?.let {
                                // Binding runs before the field and screen name are updated; from
                                // here on checkRemediation, updateScreenName and onDestroy read
                                // the stored details.
                                bindDetails(it)
                                this.breachDetails = breachDetails
                                updateScreenName()
                                //pass SDK response to other screens
                                breachArguments.putParcelable("breach_response",breachDetails.breachDetails)
                            }
                        }
                        NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                                Logger.debug(logTag, "getting breach details in progress")
                            }
                            showProgress(getString(R.string.loading_breach_details))
                        }
                        NetworkResponse.NetworkStatus.ERROR -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                                Logger.debug(logTag, "getting breach details to display failed")
                            }
                            launchBreachHistoryError(response.message.toString())
                        }
                    }
                }
            })
    }

    /**
     * When the pendingFlag in IdentityStorage is set, coming back to this screen triggers the OTP
     * follow-up fetch; offline it only shows the no-internet dialog and leaves the flag set, so a
     * later resume tries again.
     */
    override fun onResume() {
        super.onResume()
        val stateManager = IdentityStorage.getInstance(activity?.applicationContext)
        if (stateManager.pendingFlag) {
            if (NetworkUtils.isNetworkAvailable(requireContext())) {
                showProgress(getString(R.string.loading_breach_details))
                updateAssetWithOtp()
            } else {
                showNoInternetDialog()
            }
        }
    }

    /**
     * Clearing the flag here keeps a later instance of this screen from acting on it. A dismissal
     * event is logged only when details were loaded and the breach is not marked remediated.
     */
    override fun onDestroy() {
        IdentityStorage.getInstance(activity?.applicationContext).setPendingFlag(false)
        breachDetails?.let {
            if (!it.isRemediate) {
                logRemovalEvent(it.breachDetails.breachRefId)
            }
        }
        super.onDestroy()
    }

    /**
     * Fetch updated breach info from DWS after otp verification
     */
    private fun updateAssetWithOtp() {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "pii otp validation in called since user completed otp")
        }
        // Both values come from IdentityStorage and are sent with the breach ids to verifyPiiOtp.
        val transactionKey = IdentityStorage.getInstance(context).getTransactionKey()
        val otpToken = IdentityStorage.getInstance(context).getOtpAccessToken()
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "updating asset for $transactionKey and $otpToken")
        }
        // Requires the summary breach; the result comes back through the passed Observer as SDK
        // BreachDetails.
        breachViewModel.verifyPiiOtp(
            this.breach!!.breachInfo.breachRefId,
            this.breach!!.assetPublicId,
            transactionKey,
            otpToken,
            androidx.lifecycle.Observer<BreachDetails?> { breachDetails ->
                breachDetails?.let {
                    // Analytics go out before the screen is updated, using the current screenName
                    // and trigger.
                    sendBreachAnalytics(it)
                    requireView().findViewById<VZWTextView>(R.id.breachedAccountPassword)!!.text = breachDetails.password
                    breachArguments.putParcelable("breach_response",breachDetails)
                    // Four characters or fewer shows the extra description: for example "abcd"
                    // (length 4) shows it and "abcde" (length 5) does not.
                    if (breachDetails.password.length <= 4) {
                        requireView().findViewById<VZWTextView>(R.id.breachedAccountPasswordDescText)!!.visibility = View.VISIBLE
                    }
                    // The flag is cleared only on a non-null result; a null result just hides
                    // progress, so the flag stays set and the next onResume retries.
                    IdentityStorage.getInstance(activity?.applicationContext).setPendingFlag(false)
                    hideProgress()
                } ?: hideProgress()
            }
        )
    }

    /**
     * Method to initial view and fill data based on breach response
     */
    private fun initViews() {
        // Header fields are bound only when a summary breach exists; the listeners below are
        // attached in every case.
        breach?.let {
            val title = it.breachInfo.title
            requireView().findViewById<VZWTextView>(R.id.breachedAccountTitle)!!.text = title
            val source = BreachTypeMapper.getReportedLabel(it.breachInfo, activity!!.applicationContext)
            // The label from BreachTypeMapper is formatted into the breach_reported string
            // resource.
            requireView().findViewById<VZWTextView>(R.id.breachedAccountReportedDate)!!.text =
                String.format(getString(R.string.breach_reported), source)
            val email = breach?.emailId
            requireView().findViewById<VZWTextView>(R.id.breachedAccountEmail)!!.text =
                String.format(getString(R.string.breached_email), email)
            requireView().findViewById<VZWTextView>(R.id.breachedAccountMoreDetails)!!.text =
                String.format(getString(R.string.breached_account_more_details), title)
        }
        // The dialog gets breachArguments as its arguments at click time, not when the listener is
        // attached.
        requireView().findViewById<VZWTextView>(R.id.accountBreachWhatElseWasTakenText)!!.setOnClickListener {
            val breachDetailsDialog = AdditionalBreachesDetailsDialog()
            breachDetailsDialog.arguments = breachArguments
            breachDetailsDialog.show(childFragmentManager, AdditionalBreachesDetailsDialog.getLogTag())
        }
        requireView().findViewById<VZWTextView>(R.id.breachedAccountSeePasswordTips)!!.setOnClickListener {
            val passwordTipsDialog = GreatPasswordDialog()
            passwordTipsDialog.show(childFragmentManager, passwordTipsDialog.logTag)
        }
        // Network state is checked once at view creation; offline, the addressed button gets no
        // click listener for this view's lifetime.
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            requireView().findViewById<VZWButton>(R.id.knownBreachAddressed)!!.setOnClickListener {
                checkRemediation()
            }
        } else {
            showNoInternetDialog()
        }
        // The screen event does not read triggerForAnalytics, so it can be sent before the
        // assignment below.
        sendBreachDetailsScreenEvent()
        triggerForAnalytics = FlowTriggerResolver().getTrigger(requireActivity())
    }

    /**
     * Method to fill data from breach details
     */
    private fun bindDetails(breachDetails: DWSBreachDetails) {
        // The type comes from the SDK details through BreachTypeMapper, not from the summary
        // breach.
        val breachType = BreachTypeMapper.getBreachType(breachDetails.breachDetails)
        // Plaintext password types reveal the password rows; tapping the password stores the
        // breach email and the SHOW_PII flow in IdentityStorage, then opens OTP verification.
        if (breachType == BreachType.TXT_PWD_UNKNOWN || breachType == BreachType.TXT_PWD_KNOWN) {
            //show password option
            requireView().findViewById<VZWTextView>(R.id.breachedPasswordTitle)!!.visibility = View.VISIBLE
            requireView().findViewById<VZWTextView>(R.id.breachedAccountPassword)!!.visibility = View.VISIBLE
            requireView().findViewById<VZWTextView>(R.id.breachedAccountMoreDetails)!!.visibility = View.VISIBLE
            requireView().findViewById<VZWTextView>(R.id.breachedAccountPassword)!!.setOnClickListener {
                IdentityStorage.getInstance(activity?.applicationContext).setCurrentMailAddress(breach?.emailId)
                IdentityStorage.getInstance(activity?.applicationContext)
                    .setOtpFlow(OTPFlow.SHOW_PII.value)
                launchOtpVerification()
            }
        } else if (breachType == BreachType.EMAIL_PII_UNKNOWN || breachType == BreachType.EMAIL_PII_KNOWN
            || breachType == BreachType.HASH_PWD_KNOWN || breachType == BreachType.HASH_PWD_UNKNOWN) {
            requireView().findViewById<VZWTextView>(R.id.accountBewareOfScamsTitle)!!.visibility = View.VISIBLE
            requireView().findViewById<VZWTextView>(R.id.breachedAccountMoreSubDesc)!!.text =
                getString(R.string.unknown_account_title)
        }

        // Name and address are built by the view model from the SDK details; null or empty means
        // the row stays hidden.
        val name = breachViewModel.getBreachName(activity!!.applicationContext, breachDetails.breachDetails)
        val address = breachViewModel.getBreachAddress(activity!!.applicationContext, breachDetails.breachDetails)
        val phone = breachDetails.breachDetails.phoneNumberAvailable
        val url = breachDetails.breachDetails.site

        // Either value present shows the personal info header and the scam warning.
        if (!name.isNullOrEmpty() || !address.isNullOrEmpty()) {
            requireView().findViewById<VZWTextView>(R.id.breachedAccountOtherPersonalTitle)!!.visibility = View.VISIBLE
            requireView().findViewById<VZWTextView>(R.id.accountBewareOfScamsTitle)!!.visibility = View.VISIBLE
        }
        if (!name.isNullOrEmpty()) {
            requireView().findViewById<VZWTextView>(R.id.accountBreachNameDetails)!!.visibility = View.VISIBLE
            requireView().findViewById<VZWTextView>(R.id.accountBreachNameDetails)!!.text = name
        }
        if (!address.isNullOrEmpty()) {
            requireView().findViewById<VZWTextView>(R.id.accountBreachAddressDetails)!!.visibility = View.VISIBLE
            requireView().findViewById<VZWTextView>(R.id.accountBreachAddressDetails)!!.text = address
        }
        // Only a boolean is available, so a generic phone label is shown rather than a number.
        if (phone) {
            requireView().findViewById<VZWTextView>(R.id.accountBreachPhoneDetails)!!.visibility = View.VISIBLE
            requireView().findViewById<VZWTextView>(R.id.accountBreachPhoneDetails)!!.text = getString(R.string.phone_number)
        }
        // hide the more details link when the site value is missing
        if (!TextUtils.isEmpty(url) && !url.equals("unknown", true) && !url.equals("null", true)) {
            requireView().findViewById<VZWTextView>(R.id.breachedAccountMoreDetails)!!.visibility = View.VISIBLE
        } else {
            requireView().findViewById<VZWTextView>(R.id.breachedAccountMoreDetails)!!.visibility = View.GONE
        }

        // Progress started by the loading states is hidden only after binding and analytics
        // finish.
        sendBreachAnalytics(breachDetails.breachDetails)
        hideProgress()
    }

    /**
     * Method to remediate the breach, using the password attribute for password breaches
     */
    private fun checkRemediation() {
        // Read from the stored details, so before they load the type is null and isPassword is
        // false.
        val type = breachDetails?.breachType
        val isPassword = type == BreachType.TXT_PWD_UNKNOWN || type == BreachType.TXT_PWD_KNOWN || type == BreachType.HASH_PWD_UNKNOWN || type == BreachType.HASH_PWD_KNOWN
        // The action value is passed unchanged to remediate and then to the view model.
        remediate(isPassword, 1)
    }

    /**
     * Method to mark breach as resolved on DWS
     */
    private fun remediate(pwdBreach: Boolean, action: Int) {
        // Requires the summary breach; a null one throws here before any request.
        val breachRefId = breach!!.breachInfo.breachRefId
        // Password breaches use the key of the first remediation status entry, falling back to an
        // empty string when any link in the chain is null; other breaches use the fixed
        // "EMAIL_PII" attribute.
        val remeidiationAttribute = if (pwdBreach) breachDetails?.remediationInfo?.remediationStatusList?.get(0)?.key ?: "" else "EMAIL_PII"
        // An empty attribute is logged as a failure with reason remediationAttribute_empty and
        // opens the history error screen with code "null".
        if (remeidiationAttribute.isEmpty()) {
            logBreachEvent("failure", breachRefId, "remediationAttribute_empty")
            launchBreachHistoryError("null")
        } else {
            logBreachEvent("success", breachRefId, "success")
        }
        // The remediation LiveData drives the screen: SUCCESS logs, hides progress and shows the
        // helpful dialog; ERROR logs the message and opens the remediation error screen.
        breach?.let {
            breachViewModel.remediateBreach(
                it.breachInfo.breachRefId,
                it.assetPublicId,
                remeidiationAttribute,
                action
            ).observe(viewLifecycleOwner, Observer { response ->
                if (response != null) {
                    when (response.status) {
                        NetworkResponse.NetworkStatus.SUCCESS -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                                Logger.debug(logTag, "remediating breach and show a success dialog")
                            }
                            logBreachAction("success", breachRefId, "success")
                            hideProgress()
                            showRemediationSuccessDialog()
                        }
                        NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                                Logger.debug(logTag, "remediation breach in progress")
                            }
                            showProgress(getString(R.string.loading_remediating_breach))
                        }
                        NetworkResponse.NetworkStatus.ERROR -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                                Logger.debug(logTag, "remediation breach failed")
                            }
                            logBreachAction(
                                "failure",
                                breachRefId,
                                response.message.toString()
                            )
                            launchRemediationError(response.message.toString())
                        }
                    }
                }
            })
        }
    }

    /**
     * Method to show success dialog after marking breach resolved
     */
    private fun showRemediationSuccessDialog() {
        // The dialog event is sent first. Both buttons pop the back stack, so either answer leaves
        // this screen.
        sendRemediationDialogEvent()
        val dialogData = ConfirmationDialogData(
            getString(R.string.done_was_this_helpful),
            getString(R.string.remediation_successful_desc),
            getString(R.string.yes_save),
            getString(R.string.no_cancel)
        )
        val helpfulDialog = IdentityTwoCTADialog.newInstance(dialogData, object
            : ConfirmationListener2 {
            override fun onPrimaryButtonClick() {
                fragmentManager?.popBackStack()
            }

            override fun onSecondaryButtonClick() {
                fragmentManager?.popBackStack()
            }
        })
        helpfulDialog.show(childFragmentManager, logTag)
    }

    /**
     * Method to launch the verification activity
     */
    private fun launchOtpVerification() {
        // Built from QuaveVexIntents with flags that reuse an existing OTP activity instead of
        // stacking a new one; the extra keys come from string resources.
        val intent = QuaveVexIntents.OTP_VERIFICATION_ACTIVITY.getIntentObj(activity).setFlags(
            Intent.FLAG_ACTIVITY_NO_ANIMATION or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        intent.putExtra(getString(R.string.pii_otp_trigger_action), getString(R.string.pii_trigger))
        intent.putExtra(getString(R.string.user_asset_id), breach?.assetPublicId)
        intent.putExtra(getString(R.string.user_email), breach?.emailId)
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "email is yet to be validated show otp screen")
        }
        startActivity(intent)
    }

    /**
     * Opens the history error activity with the code, pops this fragment and hides progress;
     * logging uses the BreachOverviewListFragment tag.
     */
    private fun launchBreachHistoryError(errorCode: String) {
        val intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.putExtra("breach_error_code", errorCode)
        if (Logger.isLoggable(BreachOverviewListFragment.getLogTag(), Log.DEBUG)) {
            Logger.debug(BreachOverviewListFragment.getLogTag(), "Error is breach history api, show error screen")
        }
        startActivity(intent)
        fragmentManager?.popBackStack()
        hideProgress()
    }

    /**
     * Same steps as launchBreachHistoryError, but opens the remediation error activity under the
     * remediation_error_code key.
     */
    private fun launchRemediationError(errorCode: String) {
        val intent = QuaveVexIntents.IDENTITY_REMEDIATION_ERROR_ACTIVITY.getIntentObj(activity)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.putExtra("remediation_error_code", errorCode)
        if (Logger.isLoggable(BreachOverviewListFragment.getLogTag(), Log.DEBUG)) {
            Logger.debug(BreachOverviewListFragment.getLogTag(), "Error is remediation api, show error screen")
        }
        startActivity(intent)
        fragmentManager?.popBackStack()
        hideProgress()
    }

    /**
     * Method to display no internet connection dialog
     */
    private fun showNoInternetDialog() {
        // The message comes from another module's R class. The OK button only logs, so the dialog
        // offers no retry.
        val errorMessage = getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection)
        val primaryDialogItem = PrimaryDialogItem(errorMessage, getString(R.string.ok_string),
            R.drawable.ic_alert, activity!!.resources.getColor(R.color.text_emphatic_on_dark))
        PrimaryAlertDialog.newInstance(primaryDialogItem, object : ConfirmationListener {
            override fun onPositiveButtonClick() {
                if(Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.debug(logTag,"No internet connection")
                }
            }

        }).show(childFragmentManager, "Show no internet dialog")
    }

    /**
     * Returns the name of the top back-stack entry. It needs an attached fragment manager with at
     * least one entry: a count of 0 asks for index -1.
     */
    private fun getPreviousFragmentTag(): String? {
        val manager = fragmentManager
        val backStackEntryCount = fragmentManager!!.backStackEntryCount
        return manager?.getBackStackEntryAt(backStackEntryCount - 1)?.name
    }

    /**
     * A notification launch wins first; otherwise the top back-stack entry's name picks the list
     * trigger, falling back to the breaches found list. The AppsFlyer flag does not affect the
     * choice.
     */
    private fun resolveTrigger(launchFromNotification: Boolean, launchFromAppsFlyer: Boolean): String {
        return when {
            launchFromNotification -> PublicBreachTrigger.NEW_PUSH_NOTIFICATION.value
            getPreviousFragmentTag() == BreachOverviewListFragment.getLogTag() ->
                PublicBreachTrigger.BREACHES_FOUND_LIST.value
            getPreviousFragmentTag() == UserBreachListFragment.getTag() ->
                PublicBreachTrigger.EMAIL_BREACH_LIST.value
            else ->
                PublicBreachTrigger.BREACHES_FOUND_LIST.value
        }
    }

    /**
     * Method to pick the analytics screen name from breach type and resolution state
     */
    private fun updateScreenName() {
        // Only an explicit false selects a per-type name, and other types keep the current name;
        // true, or null details (null == false is false), selects a resolved name, with PII types
        // getting their own.
        if (breachDetails?.isRemediate == false) {
            when (breachDetails?.breachType) {
                BreachType.TXT_PWD_KNOWN -> screenName = "Identity-Breach_Details-Plaintext_Password"
                BreachType.TXT_PWD_UNKNOWN -> screenName = "Identity-Breach_Details-Plaintext_Password_Unknown"
                BreachType.HASH_PWD_KNOWN -> screenName = "Identity-Breach_Details-Hashed_Password"
                BreachType.HASH_PWD_UNKNOWN -> screenName = "Identity-Breach_Details-Hashed_Password_Unknown"
                BreachType.EMAIL_PII_KNOWN -> screenName = "Identity-Breach_Details-Email_And_PII"
                BreachType.EMAIL_PII_UNKNOWN -> screenName = "Identity-Breach_Details-Email_And_PII_Unknown"
                else -> {
                }
            }
        } else {
            screenName = if (breachDetails?.breachType == BreachType.EMAIL_PII_KNOWN
                || breachDetails?.breachType == BreachType.EMAIL_PII_UNKNOWN) {
                "Identity-PII_Breach_Details-Resolved"
            } else {
                "Identity-Breach_Details-Resolved"
            }
        }
    }

    /**
     * Wrapper that adds the current screenName and triggerForAnalytics to the view model's breach
     * event.
     */
    private fun logBreachEvent(status: String, breachRefId: String, message: String) {
        breachViewModel.logBreachEvent(screenName, triggerForAnalytics, breachRefId, status, message)
    }

    /**
     * Called from onDestroy for loaded, unremediated breaches.
     */
    private fun logRemovalEvent(breachRefId: String) {
        breachViewModel.logBreachDismissal(screenName, triggerForAnalytics, breachRefId)
    }

    /**
     * The trigger sent is the stored triggerForAnalytics; the value resolved on the first line is
     * not used.
     */
    private fun logBreachAction(status: String, breachRefId: String, message: String) {
        FlowTriggerResolver().getTrigger(requireActivity())
        breachViewModel.logBreachAction(screenName, triggerForAnalytics, breachRefId, status, message)
    }

    /**
     * Sent only when ReportSessionImpl reports it is enabled. Fields come from the passed SDK
     * details, except hit_label_3, which reads the fragment's stored breachDetails and is null
     * until that field is set; hit_label_15 is not filled.
     */
    private fun sendBreachAnalytics(breach: BreachDetails) {
        val reportSender = ReportSessionImpl(context)
        if (reportSender.isEnabled()) {

            val breachesForEmailIdEvent = VZGAEventManager.createEvent(context)
            breachesForEmailIdEvent.putField("hit_type", "event")
            breachesForEmailIdEvent.putField("event", "mms_id_breach_lookup")
            breachesForEmailIdEvent.putField("feature","id_protection")
            breachesForEmailIdEvent.putField("category", "protection")
            breachesForEmailIdEvent.putField("action", "mms_id_breach_lookup")
            breachesForEmailIdEvent.putField("trigger", triggerForAnalytics)
            breachesForEmailIdEvent.putField("screen", screenName)
            breachesForEmailIdEvent.putField("engagement_interactive", true.toString())
            breachesForEmailIdEvent.putField("label", breach.breachRefId)
            breachesForEmailIdEvent.putField("hit_label_1", breach.severity.toString())
            breachesForEmailIdEvent.putField("hit_label_2", breach.site)
            breachesForEmailIdEvent.putField("hit_label_3", breachDetails?.emailId)
            breachesForEmailIdEvent.putField("hit_label_4", breach.passwordType)
            breachesForEmailIdEvent.putField("hit_label_5", breach.passwordAvailable.toString())
            breachesForEmailIdEvent.putField("hit_label_6", breach.firstNameAvailable.toString())
            breachesForEmailIdEvent.putField("hit_label_7", breach.lastNameAvailable.toString())
            breachesForEmailIdEvent.putField("hit_label_8", breach.dobAvailable.toString())
            breachesForEmailIdEvent.putField("hit_label_9", breach.address1Available.toString())
            breachesForEmailIdEvent.putField("hit_label_10", breach.socialSecurityNumberAvailable.toString())
            breachesForEmailIdEvent.putField("hit_label_11", breach.bankAcctNumberAvailable.toString())
            breachesForEmailIdEvent.putField("hit_label_12", breach.breachDate)
            breachesForEmailIdEvent.putField("hit_label_13", breach.confidence.toString())
            breachesForEmailIdEvent.putField("hit_label_14", breach.sourceId)
            breachesForEmailIdEvent.putField("hit_label_16", breach.assets)
            breachesForEmailIdEvent.putField("hit_label_17", breach.comboListFlagAvailable.toString())
            breachesForEmailIdEvent.putField("hit_label_18", breach.publicDate)
            breachesForEmailIdEvent.putField("hit_label_19", breach.siteDescription)
            breachesForEmailIdEvent.putField("hit_label_20", breach.title)
            breachesForEmailIdEvent.putField("hit_label_21", breach.breachDescription)
            breachesForEmailIdEvent.putField("hit_label_22", breach.breachPublishDate)

            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "breachesForEmailIdEvent $breachesForEmailIdEvent")
            }
            reportSender.send(breachesForEmailIdEvent)
        }
    }

    /**
     * Screen view event with page "dashboard", the source from getScreenSource and the
     * notification launch flag, sent only when reporting is enabled.
     */
    private fun sendBreachDetailsScreenEvent() {
        val launchFromNotification =
            activity!!.intent.getBooleanExtra("launched from messaging", false)

        val reportSender = ReportSessionImpl(context)
        if (reportSender.isEnabled()) {
            val breachDetailsScreenEvent = VZGAEventManager.createReport(
                context,
                screenName, getScreenSource(), "dashboard",
                launchFromNotification
            )
            reportSender.send(breachDetailsScreenEvent)
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "sendBreachDetailsScreenEvent $breachDetailsScreenEvent")
            }
        }
    }

    /**
     * Same back-stack mapping as resolveTrigger without the notification case; an unknown or
     * missing previous tag falls back to Identity-Breaches_Found.
     */
    private fun getScreenSource(): String {
        return when {
            getPreviousFragmentTag() == BreachOverviewListFragment.getLogTag() ->
                "Identity-Breaches_Found"
            getPreviousFragmentTag() == UserBreachListFragment.getTag() ->
                "Identity-Email_Breaches_List"
            else ->
                "Identity-Breaches_Found"
        }
    }

    /**
     * Like sendBreachDetailsScreenEvent but with page "remediation"; called just before the
     * success dialog is shown.
     */
    private fun sendRemediationDialogEvent() {
        val reportSender = ReportSessionImpl(activity)
        if (reportSender.isEnabled()) {
            val launchFromNotification =
                activity!!.intent.getBooleanExtra("launched from messaging", false)
            val page = "remediation"
            val moreInfoRemediationBreachDialogEvent =
                VZGAEventManager.createReport(
                    activity, screenName,
                    getScreenSource(), page, launchFromNotification
                )
            reportSender.send(moreInfoRemediationBreachDialogEvent)
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "sendRemediationDialogEvent $moreInfoRemediationBreachDialogEvent")
            }
        }
    }
}
