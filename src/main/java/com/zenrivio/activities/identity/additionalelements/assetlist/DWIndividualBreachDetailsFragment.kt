/*
 * Shows the details of one dark-web breach passed in as a parcelable argument, loads the fuller
 * server record through BreachViewModel2, and lets the user mark the breach as acted on.
 * onViewCreated reads the argument, starts the load only when the network is up, fills the views
 * from the local BreachInfo, and wires the click listeners. A successful load stores the server
 * record in dwsBreachInfo and argsBundle, and the additional-breaches dialog, the analytics screen
 * name and the remediation tracking all read them later. Remediation shows progress and sends
 * ACTED status, then either shows a success dialog or opens an error activity and pops this
 * fragment. onDestroy reports remediation success once more if the loaded record was still
 * NOT_ACTED.
 */
package com.zenrivio.activities.identity.additionalelements.assetlist

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.zenrivio.activities.identity.dialogs.AdditionalBreachesDetailsDialog
import com.zenrivio.identity.ui.view.dialogs.GreatPasswordDialog
import com.zenrivio.activities.identity.dialogs.IdentityTwoCTADialog
import com.zenrivio.activities.identity.dialogs.breachInfo.DWBreachDetailSafetyInfoDialog
import com.zenrivio.activities.identity.fragments.BaseIdentityFragment
import com.zenrivio.android.logging.Logger
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.ConfirmationListener2
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.BreachResponse
import com.zenrivio.dws.einstein.data.BreachStatus
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.zenrivio.identity.einstein.data.DataMapper
import com.zenrivio.identity.ui.data.BreachType
import com.zenrivio.identity.ui.viewmodel.BreachViewModel2
import com.zenrivio.identity.utils.BreachImageLoader
import com.zenrivio.identity.utils.storage.AssetTypeResolver
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.wsstorage.ConfigManager
import com.ixsarix.utils.QuaveVexIntents
import com.quavevex.suite.R
import com.quavevex.suite.databinding.IndividualBreachDetailsBinding
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import com.zenrivio.dws.einstein.data.BreachInfo as DWSBreachInfo

open class DWIndividualBreachDetailsFragment : BaseIdentityFragment() {

    lateinit var binding: IndividualBreachDetailsBinding
    /**
     * Local breach passed in under "breach_response". Only this class can assign it, and only in
     * onViewCreated, but subclasses can read it.
     */
    var breachInfo: BreachInfo? = null
        private set
    /**
     * First entry of the server response's breaches list. It stays null until a load succeeds, so
     * it stays null when the screen opens offline.
     */
    var dwsBreachInfo: DWSBreachInfo? = null
    /**
     * The same bundle instance is handed to AdditionalBreachesDetailsDialog. It holds
     * "breach_response" only after a successful load.
     */
    val argsBundle = Bundle()
    /**
     * Copied from breachInfo in loadBreachData. They keep their initial values when no load is
     * started.
     */
    private var breachKey = ""
    private var assetKey = ""
    /**
     * Starts as the generic name and is replaced by updateAnalyticsScreenName after a successful
     * load; every tracking call sends it.
     */
    private var analyticsScreenName = "Identity-Breach_Details"
    /**
     * Set in onRemediationResult and read in onDestroy to send the final success event.
     */
    private var remediationSucceeded = false
    /**
     * Assigned last in onViewCreated. The LiveData observers that read it get values only once the
     * view lifecycle is started, which comes after this.
     */
    lateinit var triggerForAnalytics: String
    /**
     * Decides whether a result bundle from the view model is a success or an error.
     */
    private val dwDataMapper: DataMapper by lazy {
        DataMapper()
    }
    /**
     * Scoped to this fragment. The first access needs viewModelFactory, which is injected in
     * onCreate.
     */
    val breachViewModel: BreachViewModel2 by lazy {
        ViewModelProvider(this, viewModelFactory).get(BreachViewModel2::class.java)
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory


    /**
     * Injection must run before anything touches breachViewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    /**
     * Inflated without the container, so the root is not attached here; the fragment manager
     * attaches it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.binding = IndividualBreachDetailsBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.title = getString(R.string.breach_details)
        // The key matches the one written by showInContainer.
        breachInfo = arguments?.getParcelable("breach_response")
        // Offline, no load is started and only the dialog is shown, so dwsBreachInfo, argsBundle
        // and the screen name keep their initial state.
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            loadBreachData()
        } else {
            showNoInternetDialog()
        }
        // These run whatever the network state and use only the local breachInfo.
        showBreachInfo()
        showBreachedEmailAndAsset()
        setupAdditionalBreachesListener()
        setupGreatPasswordListener()
        setupRemediationListener()
        setupSafetyInfoListener()
        triggerForAnalytics = FlowTriggerResolver().getTrigger(requireActivity())
    }

    /**
     * Clears the pending flag on IdentityStorage. The status check uses the record as loaded,
     * which is not reloaded after remediation. If the loaded status equals NOT_ACTED's ordinal and
     * remediation succeeded, success is reported with the record id.
     */
    override fun onDestroy() {
        IdentityStorage.getInstance(activity?.applicationContext).pendingFlag = false
        if(remediationSucceeded && dwsBreachInfo?.status == BreachStatus.NOT_ACTED.ordinal) {
            trackRemediationSuccess(dwsBreachInfo!!.id)
        }
        super.onDestroy()
    }

    /**
     * Does nothing when breachInfo is null. Otherwise it shows the title, fills the reported label
     * into the breach_reported format, and loads the site logo using the configured icon provider
     * URL.
     */
    open fun showBreachInfo() {
        breachInfo?.let {
            binding.breachName.text = it.title
            val pagerTasks:String = AssetTypeResolver.getReportedLabel(breachInfo!!,requireActivity().applicationContext)
            binding.breachReportedDate.text = String.format(getString(R.string.breach_reported), pagerTasks)
            val logoUrl = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.ICON_PROVIDER_URL)
            // The logo view is looked up through view rather than the binding, so it depends on
            // the view already existing, as it does when this runs from onViewCreated.
            BreachImageLoader.load(logoUrl, breachInfo!!.siteUrl, view?.findViewById<ImageView>(R.id.img_site_logo)!!)
        }
    }

    /**
     * Needs breachInfo to be non-null because the email is masked through a non-null assertion.
     * Asset type strings are matched against AssetType values; for example, SSN's value shows the
     * SSN label. An unmatched type leaves the text as inflated.
     */
    open fun showBreachedEmailAndAsset() {
        binding.breachDescription.text = breachInfo?.description
        val email = FlowTriggerResolver().maskEmail(breachInfo!!.email)
        binding.breachedEmail.text = String.format(getString(R.string.breached_email), email)
        val asset : String ? = breachInfo?.assetType
        if(asset == AssetType.CREDIT_CARD.value) {
            binding.breachedAssetType.text = getString(R.string.identity_protection_credit_card)
        } else if(asset == AssetType.HEALTH_ID.value) {
            binding.breachedAssetType.text = getString(R.string.identity_protection_health_id)
        } else if(asset == AssetType.EMAIL.value) {
            binding.breachedAssetType.text = getString(R.string.idtp_enroll_email_text)
        } else if(asset == AssetType.DRIVER_LICENSE.value) {
            binding.breachedAssetType.text = getString(R.string.dl_add_number)
        } else if(asset == AssetType.BANK_ACCOUNT.value) {
            binding.breachedAssetType.text = getString(R.string.identity_protection_bank_account)
        } else if(asset == AssetType.DATE_OF_BIRTH.value) {
            binding.breachedAssetType.text = getString(R.string.identity_protection_dob)
        } else if(asset == AssetType.PHONE.value) {
            binding.breachedAssetType.text = getString(R.string.identity_protection_phone_number)
        } else if(asset == AssetType.PASSPORT.value) {
            binding.breachedAssetType.text = getString(R.string.identity_protection_passport)
        } else if(asset == AssetType.SSN.value) {
            binding.breachedAssetType.text = getString(R.string.identity_protection_ssn)
        }
    }

    private fun setupAdditionalBreachesListener() {
        binding.additionalBreaches.setOnClickListener {onAdditionalBreachesClicked(it)}
    }

    /**
     * The dialog gets argsBundle itself, so what it shows depends on whether the load has
     * finished.
     */
    private fun onAdditionalBreachesClicked(view : View) {
        val dialog = AdditionalBreachesDetailsDialog()
        dialog.arguments =  argsBundle
        dialog.show(childFragmentManager, AdditionalBreachesDetailsDialog.getLogTag())
    }

    private fun setupGreatPasswordListener() {
        binding.greatPassword.setOnClickListener  {onGreatPasswordClicked(it)}
    }

    private fun onGreatPasswordClicked(view : View) {
        val dialog =   GreatPasswordDialog()
        dialog.show(childFragmentManager, dialog.logTag)
    }

    private fun setupRemediationListener() {
        binding.remediateButton.setOnClickListener { onRemediationClicked(it) }
    }

    /**
     * The network is checked again at click time because it may have changed since the screen
     * opened.
     */
    private fun onRemediationClicked(view: View) {
        if(NetworkUtils.isNetworkAvailable(requireContext())) {
            startRemediation()
        } else {
            showNoInternetDialog()
        }
    }

    private fun setupSafetyInfoListener() {
        binding.safetyInfo.setOnClickListener { onSafetyInfoClicked(it) }
    }

    /**
     * Needs breachInfo and its asset type to be non-null.
     */
    private fun onSafetyInfoClicked(view: View) {
        val assetType = breachInfo?.assetType
        DWBreachDetailSafetyInfoDialog.show(childFragmentManager, assetType!!)
    }

    /**
     * The observer is tied to viewLifecycleOwner, so it is removed when the view is destroyed.
     */
    private fun loadBreachData(){
        breachKey = breachInfo?.breachKey ?: ""
        assetKey = breachInfo?.assetKey ?: ""
        breachViewModel.loadBreach(assetKey,breachKey)
        breachViewModel.getBreachData().observe(viewLifecycleOwner, { it ->
            onBreachDataLoaded(it)
        })
    }

    /**
     * A bundle that is neither a success nor an error is ignored. On success, the JSON under
     * "response" is parsed and the first breach is kept. On error, the code under "error_msg" is
     * sent to the view model and passed to the error screen.
     */
    private fun onBreachDataLoaded(it: Bundle) {
        when {
            dwDataMapper.isSuccess(it) -> {
                val breachResponse: BreachResponse = Gson().fromJson(it.getString("response"), BreachResponse::class.java)
                dwsBreachInfo = breachResponse.breaches?.get(0)
                // Stored for AdditionalBreachesDetailsDialog, which receives this bundle.
                argsBundle.putParcelable("breach_response", dwsBreachInfo)
                breachViewModel.updateBreach(breachInfo!!, dwsBreachInfo!!, triggerForAnalytics)
                // The hook runs after dwsBreachInfo and argsBundle are set, and before the
                // analytics name is updated.
                onBreachLoaded()
                updateAnalyticsScreenName()
            }
            dwDataMapper.isError(it) -> {
                val errorCode = it.getString("error_msg")
                breachViewModel.updateBreachError(breachInfo!!, triggerForAnalytics, errorCode?:"")
                showBreachHistoryError(errorCode ?: "")
            }
        }
    }

    /**
     * Overridable hook with no default behaviour, called after each successful load.
     */
    open fun onBreachLoaded() {

    }

    /**
     * The viewed event is sent before the status update, using the current analyticsScreenName.
     * Progress stays visible until onRemediationResult or showRemediationError hides it.
     */
    private fun startRemediation() {
        trackBreachViewed()
        val string = getString(R.string.loading_remediating_breach)
        showProgress(string)
        breachViewModel.updateBreachStatus(breachInfo!!.assetKey, breachInfo!!.breachKey, BreachStatus.ACTED)
        breachViewModel.getRemediationResult().observe(viewLifecycleOwner, {
            onRemediationResult(it)
        })
    }

    /**
     * On success, progress is hidden here. On error, showRemediationError hides it after opening
     * the error screen. Both paths read dwsBreachInfo through trackRemediationEvent.
     */
    private fun onRemediationResult(it: Bundle) {
        if (dwDataMapper.isSuccess(it)) {
            hideProgress()
            remediationSucceeded = true
            trackRemediationEvent("success", "")
            Logger.log(TAG, "remediating breach and show a success dialog")
            showRemediationSuccessDialog()
        } else if (dwDataMapper.isError(it)) {
            Logger.log(
                TAG,
                "remediation breach failed"
            )
            val errorCode = it.getString("error_msg")
            trackRemediationEvent("failure", errorCode ?: "")
            showRemediationError(errorCode ?: "")
        }
    }

    /**
     * Opens the remediation error activity with the code under "remediation_error_code" and
     * removes this fragment from the back stack.
     */
    private fun showRemediationError(errorCode: String) {
        val errIntent: Intent = QuaveVexIntents.IDENTITY_REMEDIATION_ERROR_ACTIVITY.getIntentObj(activity)
        errIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        errIntent.putExtra("remediation_error_code", errorCode)
        Logger.log(
            TAG,
            "Error is remediation api, show error screen"
        )
        startActivity(errIntent)
        fragmentManager?.popBackStack()
        hideProgress()
    }

    /**
     * Both answers only pop the back stack; which button was pressed is not recorded here.
     */
    private fun showRemediationSuccessDialog() {
        IdentityTwoCTADialog.newInstance(
            ConfirmationDialogData(
                getString(R.string.done_was_this_helpful),
                getString(R.string.remediation_successful_desc),
                getString(R.string.identity_yes),
                getString(R.string.identity_no)
            ),
            object : ConfirmationListener2 {
                override fun onPrimaryButtonClick() {
                    fragmentManager?.popBackStack()
                }

                override fun onSecondaryButtonClick() {
                    fragmentManager?.popBackStack()
                }
            })
            .show(childFragmentManager, TAG)
    }

    /**
     * Passes the code as "breach_error_code" and leaves this screen. Unlike the remediation error
     * path, there is no progress to hide.
     */
    private fun showBreachHistoryError(errorCode: String) {
        val errIntent: Intent = QuaveVexIntents.IDENTITY_BREACH_HISTORY_ERROR_ACTIVITY.getIntentObj(activity)
        errIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        errIntent.putExtra("breach_error_code", errorCode)
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Error is breach history api, show error screen")
        }
        startActivity(errIntent)
        fragmentManager?.popBackStack()
    }

    /**
     * The dialog's dismiss callback only writes a debug log.
     */
    fun showNoInternetDialog() {
        val dialogBuilder = PrimaryAlertDialog.newInstance(PrimaryDialogItem(
                getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection),
                getString(R.string.ok_string),
                R.drawable.ic_alert,
                requireActivity().resources.getColor(R.color.text_emphatic_on_dark)
        ), { onNoInternetDismissed() })
        dialogBuilder.show(childFragmentManager, "Show no internet dialog")
    }

    private fun onNoInternetDismissed() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "No internet connection")
        }
    }

    /**
     * Picks the name from the breach type and the loaded status. For example, status NOT_ACTED
     * with TXT_PWD_KNOWN gives "Identity-Breach_Details-Plaintext_Password". Under NOT_ACTED, a
     * type not listed keeps the previous name. Any other status gives the PII resolved name for
     * email/PII types and the generic resolved name for everything else.
     */
    private fun updateAnalyticsScreenName() {
        var breachType = AssetTypeResolver.getBreachType(dwsBreachInfo!!)
       if(dwsBreachInfo?.status == BreachStatus.NOT_ACTED.ordinal) {
           if(breachType == BreachType.TXT_PWD_KNOWN) {
               analyticsScreenName = "Identity-Breach_Details-Plaintext_Password"
           } else if (breachType == BreachType.TXT_PWD_UNKNOWN){
               analyticsScreenName = "Identity-Breach_Details-Plaintext_Password_Unknown"
           } else if(breachType == BreachType.HASH_PWD_KNOWN) {
               analyticsScreenName = "Identity-Breach_Details-Hashed_Password"
           } else if (breachType == BreachType.HASH_PWD_UNKNOWN){
               analyticsScreenName = "Identity-Breach_Details-Hashed_Password_Unknown"
           } else if(breachType == BreachType.EMAIL_PII_KNOWN) {
               analyticsScreenName = "Identity-Breach_Details-Email_And_PII"
           } else if (breachType == BreachType.EMAIL_PII_UNKNOWN){
               analyticsScreenName = "Identity-Breach_Details-Email_And_PII_Unknown"
           }
       } else {
           analyticsScreenName = if(breachType == BreachType.EMAIL_PII_KNOWN || breachType == BreachType.EMAIL_PII_UNKNOWN) "Identity-PII_Breach_Details-Resolved" else "Identity-Breach_Details-Resolved"
       }
    }

    /**
     * A null asset type is sent as an empty string, with result "success" and no error text.
     */
    private fun trackBreachViewed() {
        val assetType = if(breachInfo?.assetType == null) "" else breachInfo?.assetType
        // the breach type argument is left at its default value
        breachViewModel.sendAnalytics(analyticsScreenName,
                                        triggerForAnalytics,
                                        assetKey,
                                        "success",
                                        "",
                                        breachKey, assetType = assetType!!)
    }

    /**
     * The breach type is derived from the loaded record and sent as its string form.
     */
    private fun trackRemediationSuccess(alertId : String) {
        val breachType = AssetTypeResolver.getBreachType(dwsBreachInfo!!).toString()
        val assetType = if(breachInfo?.assetType == null) "" else breachInfo?.assetType
        breachViewModel.trackRemediationSuccess(analyticsScreenName,
                triggerForAnalytics,
                alertId,
                "success",
                "",
                breachKey,breachType, assetType!!)
    }

    /**
     * result is "success" or "failure", and error carries the server code on failure.
     */
    private fun trackRemediationEvent(result : String , error : String) {
        val breachType = AssetTypeResolver.getBreachType(dwsBreachInfo!!).toString()
        val assetType = if(breachInfo?.assetType == null) "" else breachInfo?.assetType
        breachViewModel.trackRemediation(analyticsScreenName,
                triggerForAnalytics,
                assetKey,
                result,
                error,
                breachKey,
                breachType, assetType!!)
    }

    /**
     * TAG serves as the log tag, the back stack entry name and the success dialog's tag.
     */
    companion object Companion {
        val TAG = DWIndividualBreachDetailsFragment::class.java.simpleName

        /**
         * Always creates this base class, replaces whatever is in containerId and adds the
         * transaction to the back stack, so Back returns to the previous screen and the
         * popBackStack calls above close this one.
         */
        fun showInContainer(containerId: Int, fragmentManager: FragmentManager, dwsBreach: BreachInfo) {
            val args = Bundle()
            args.putParcelable("breach_response", dwsBreach)
            val fragment = DWIndividualBreachDetailsFragment()
            fragment.arguments = args
            fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(TAG).commit()
        }

    }
}
