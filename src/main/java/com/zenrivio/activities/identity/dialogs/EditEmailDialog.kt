/*
 * A dialog fragment that lets the user change a monitored email address or, when opened for the
 * primary address, promote an address that is already monitored to primary. onCreateDialog
 * inflates the layout into an AlertDialog, and onCreateView then binds the views, obtains the view
 * models, fills the field and attaches a watcher that re-checks the address on every edit. Save
 * takes one of two paths. A new address goes to a confirmation dialog, then a vault update, an
 * asset refetch and the OTP screen; a monitored address with the checkbox ticked goes to a
 * preferred-email update, a broadcast and an enrollment. IdentityStorage carries the current mail
 * address, primary email and OTP flow that these steps and later screens read.
 */
package com.zenrivio.activities.identity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenrivio.android.logging.Logger
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.commandService.NetworkUtils
import com.zenrivio.dialog.ConfirmationDialogData
import com.zenrivio.dialog.PrimaryAlertDialog
import com.zenrivio.dialog.PrimaryDialogItem
import com.zenrivio.identity.R
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.IdentityStorage
import com.zenrivio.identity.data.repository.AssetRepository
import com.zenrivio.identity.data.repository.BreachDetailsRepository
import com.zenrivio.identity.data.repository.OTPFlow
import com.zenrivio.identity.ui.data.DWMServiceStatus
import com.zenrivio.identity.ui.data.NetworkResponse
import com.zenrivio.activities.identity.fragments.AssetSharedViewModel
import com.zenrivio.activities.identity.fragments.EmailListFragment
import com.zenrivio.identity.ui.viewmodel.BreachViewModel
import com.zenrivio.identity.ui.viewmodel.IdentityViewModel
import com.zenrivio.identity.ui.viewmodel.SettingsStoreViewModel
import com.zenrivio.identity.ui.viewmodel.VaultViewModel
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.sdk.dws.vault.VaultService
import com.zenrivio.verizon.view.FontLoader
import com.zenrivio.verizon.view.VZWTextView
import com.zenrivio.identity.data.AssetData
import com.zenrivio.identity.data.repository.BreachEmailRepository
import com.zenrivio.dialog.ConfirmationListener
import com.zenrivio.dialog.ConfirmationListener2
import com.ixsarix.utils.QuaveVexIntents

/**
 * isPrimary decides the title and whether the primary checkbox row starts visible. currentEmail is
 * the fallback text for the field and, when non-empty, also replaces the stored address as the
 * "previous" address in the confirmation message.
 */
class EditEmailDialog(private val isPrimary: Boolean, private val currentEmail: String) : BaseIdentityDialogFragment(), View.OnClickListener {

    /**
     * These view fields are assigned only in onCreateView; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var emailEditText: EditText
    lateinit var emailEditTitleText: VZWTextView
    lateinit var editPrimaryEmailCheckbox: CheckBox
    lateinit var editPrimaryEmailCheckboxLayout: LinearLayout
    lateinit var saveEmailButton: VZWTextView
    lateinit var cancelDialogIcon: ImageView
    lateinit var removeEmailText: VZWTextView
    lateinit var dividerView: View
    private lateinit var vaultViewModel: VaultViewModel
    private lateinit var breachViewModel: BreachViewModel
    private lateinit var identityViewModel: IdentityViewModel
    private lateinit var settingsStoreViewModel: SettingsStoreViewModel
    private lateinit var rootView: View
    private lateinit var assetSharedViewModel: AssetSharedViewModel
    /**
     * Snapshot of the activity-scoped selection taken once in onCreateView. When it is null or has
     * no public id, editVaultAsset finds the asset id from the previous email instead.
     */
    private var currentAsset: AssetData? = null
    private lateinit var breachDetailsRepository: BreachDetailsRepository
    val logTag: String = EditEmailDialog::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        // rootView is inflated here and reused by onCreateView, which returns it rather than
        // inflating again, so onCreateDialog must run first. The AlertDialog and the fragment
        // therefore share one view tree.
        rootView = inflater.inflate(R.layout.edit_email_dialog, null)
        builder.setView(rootView)
        return builder.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Each lookup is forced with !!, so a missing id in edit_email_dialog fails right here
        // instead of later.
        emailEditText = rootView.findViewById<EditText>(R.id.emailEditText)!!
        emailEditTitleText = rootView.findViewById<VZWTextView>(R.id.emailEditTitle)!!
        removeEmailText = rootView.findViewById<VZWTextView>(R.id.removeThisEmail)!!
        editPrimaryEmailCheckboxLayout = rootView.findViewById<LinearLayout>(R.id.editPrimaryEmailCheckboxLayout)!!
        dividerView = rootView.findViewById<View>(R.id.editEmailDivider)!!
        editPrimaryEmailCheckbox = rootView.findViewById<CheckBox>(R.id.editPrimaryEmailCheckbox)!!
        editPrimaryEmailCheckbox.setTextColor(Color.BLACK)
        // The fragment is the single click listener for the checkbox, save button, close icon and
        // remove link; onClick tells them apart by view id.
        editPrimaryEmailCheckbox.setOnClickListener(this)

        saveEmailButton = rootView.findViewById<VZWTextView>(R.id.saveEmailButton)!!
        saveEmailButton.setOnClickListener(this)
        cancelDialogIcon = rootView.findViewById<ImageView>(R.id.editEmailCloseIcon)!!
        cancelDialogIcon.setOnClickListener(this)
        // These view models are scoped to this dialog and go away with it. The shared asset view
        // model below is scoped to the activity, so it exposes the selection made by the screen
        // that opened the dialog.
        vaultViewModel = ViewModelProvider(this).get(VaultViewModel::class.java)
        breachViewModel = ViewModelProvider(this).get(BreachViewModel::class.java)
        identityViewModel = ViewModelProvider(this).get(IdentityViewModel::class.java)
        breachDetailsRepository = BreachDetailsRepository(requireActivity().applicationContext)
        settingsStoreViewModel = ViewModelProvider(this).get(SettingsStoreViewModel::class.java)
        assetSharedViewModel = ViewModelProvider(requireActivity()).get(AssetSharedViewModel::class.java)
        currentAsset = assetSharedViewModel.selectedAsset.value
        // currentAsset must be read before initEmailField, which uses it. The field is filled
        // before the watcher is attached, so the initial setText does not trigger validateEmail.
        initEmailField()
        setupEmailTextWatcher()
        sendAnalyticsEvent("Identity-Edit_Email_Pop_up")

        return rootView
    }

    /**
     * Field text precedence: the shared asset's value, then currentEmail, then the stored email
     * from IdentityStorage.
     */
    private fun initEmailField() {
        // For a primary address the checkbox row and divider are shown up front. Otherwise they
        // keep the layout's default until validateEmail hides them on the first edit.
        if (isPrimary) {
            editPrimaryEmailCheckboxLayout.visibility = View.VISIBLE
            dividerView.visibility = View.VISIBLE
            emailEditTitleText.text = getString(R.string.edit_this_email)
        } else {
            emailEditTitleText.text = getString(R.string.change_this_email)
        }
        val monitoredEmail = currentAsset?.email

        // isNullOrEmpty covers both a missing asset and an asset with a blank email. Either case
        // falls back to currentEmail and then to the stored address.
        if (monitoredEmail.isNullOrEmpty()) {
            if (currentEmail.isNotEmpty()) {
                emailEditText.setText(currentEmail)
            } else {
                val stateManager = IdentityStorage.getInstance(context)
                emailEditText.setText(stateManager.currentMailAddress)
            }
        } else {
            emailEditText.setText(monitoredEmail)
        }
        // The asset's email is written back as the current mail address. confirmEmailChange reads
        // that value as the previous address whenever currentEmail is empty.
        val stateManager = IdentityStorage.getInstance(context)
        stateManager.currentMailAddress = monitoredEmail.toString()
        // The remove link is shown for primary and non-primary addresses alike.
        removeEmailText.visibility = View.VISIBLE
        removeEmailText.setOnClickListener(this)
    }

    private fun setupEmailTextWatcher() {
        emailEditText.typeface = FontLoader.getTypeface(activity, getString(R.string.vsm_regular_font))

        // Only afterTextChanged does work; the other two callbacks are empty.
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every edit first clears the error text and red background, so a stale error from
                // an earlier check or a failed save does not linger. validateEmail may set them
                // again straight away.
                requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.visibility = View.GONE
                emailEditText.background =
                    ContextCompat.getDrawable(activity!!.applicationContext, R.drawable.search_box_background)
                validateEmail(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * This checks only whether the typed text is already monitored; syntax is checked later in
     * onSaveClicked. Three outcomes follow. A new address hides the error and enables save. A
     * monitored address that is the primary asset, in a primary dialog, shows the error and the
     * checkbox and enables save. Any other monitored address shows the error, hides the checkbox
     * and leaves save following the checkbox state.
     */
    private fun validateEmail(s: Editable?) {
        val isAssetMonitored = vaultViewModel.isEmailAlreadyAdded(s.toString())
        // This is null when the fragment has no activity. It is read only in the isPrimary branch
        // below.
        val isPrimaryAsset = activity?.applicationContext?.let { AssetRepository(it).isPrimaryAsset(s.toString()) }

        if (isAssetMonitored) {
            val invalidEmailView = requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress)!!
            invalidEmailView.setText(R.string.already_monitoring_this_email)
            invalidEmailView.visibility = View.VISIBLE
            // Save follows the checkbox here, so an unchecked box disables save for an
            // already-monitored address unless the primary-asset branch enables it again.
            saveEmailButton.isEnabled = editPrimaryEmailCheckbox.isChecked
            val color = ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.search_box_red_background)
            emailEditText.background = color
            if (isPrimary) {
                if (isPrimaryAsset!!) {
                    editPrimaryEmailCheckboxLayout.visibility = View.VISIBLE
                    dividerView.visibility = View.VISIBLE
                    saveEmailButton.isEnabled = true
                } else {
                    editPrimaryEmailCheckboxLayout.visibility = View.GONE
                    dividerView.visibility = View.GONE
                }
            } else {
                editPrimaryEmailCheckboxLayout.visibility = View.GONE
                dividerView.visibility = View.GONE
            }
        } else {
            editPrimaryEmailCheckboxLayout.visibility = View.GONE
            dividerView.visibility = View.GONE
            saveEmailButton.isEnabled = true
            val invalidEmailView = requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress)!!
            invalidEmailView.visibility = View.GONE
        }
    }

    /**
     * Syntax is checked first. After that, three cases follow: an unmonitored address goes to
     * confirmation, a monitored address with the checkbox ticked goes to the primary update, and a
     * monitored address without it shows the already-monitoring error.
     */
    private fun onSaveClicked() {
        val isValidEmail = vaultViewModel.isAddressValid(emailEditText.text.toString())
        if (isValidEmail) {
            requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress)!!.visibility = View.GONE
            // The soft keyboard is hidden before any confirmation dialog, progress indicator or
            // new screen appears.
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(emailEditText.windowToken, 0)
            val isAssetMonitored = vaultViewModel.isEmailAlreadyAdded(emailEditText.text.toString())
            if (!isAssetMonitored) {
                confirmEmailChange(emailEditText.text.toString())
            } else {
                if (editPrimaryEmailCheckbox.isChecked) {
                    // Progress stays visible until updatePrimaryEmail receives SUCCESS or FAILURE;
                    // any other status leaves it showing.
                    showProgress(getString(R.string.updating_primary_email))
                    updatePrimaryEmail(emailEditText.text.toString())
                } else {
                    val invalidEmailView = requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress)!!
                    invalidEmailView.setText(R.string.already_monitoring_this_email)
                    invalidEmailView.visibility = View.VISIBLE
                    val color = ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.search_box_red_background)
                    emailEditText.background = color
                }
            }
            // This runs for every syntactically valid address, including the branch that only
            // shows the already-monitoring error.
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.log(logTag, "email is valid call enroll api")
            }
        } else {
            // For invalid input, the error text is shown, focus returns to the field, the red
            // background is applied and the error is announced for screen readers.
            val invalidEmailView: VZWTextView = requireView().findViewById<VZWTextView>(R.id.invalidEmailAddress)!!
            invalidEmailView.visibility = View.VISIBLE
            emailEditText.requestFocus()
            emailEditText.setSelectAllOnFocus(true)
            val color = ContextCompat.getDrawable(requireActivity().applicationContext, R.drawable.search_box_red_background)
            emailEditText.background = color
            invalidEmailView.announceForAccessibility(getString(R.string.idtp_invalid_email_address_text))
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.log(logTag, "email is invalid show the text and announce for accessibility")
            }
        }
    }

    /**
     * view is forced non-null, and only the four ids registered in onCreateView are handled; any
     * other view does nothing.
     */
    override fun onClick(view: View?) {
        if (view!!.id == R.id.saveEmailButton) {
            onSaveClicked()
        } else if (view.id == R.id.editEmailCloseIcon) {
            trackEmailCancel(emailEditText.text.toString(), "Identity-Edit_Email_Pop_up")
            dismiss()
        } else if (view.id == R.id.editPrimaryEmailCheckbox) {
            // Ticking the checkbox directly enables save. This lets a monitored address pass the
            // onSaveClicked branch that calls updatePrimaryEmail.
            saveEmailButton.isEnabled = editPrimaryEmailCheckbox.isChecked
        } else if (view.id == R.id.removeThisEmail) {
            // This dialog is dismissed first, and RemoveEmailDialog is shown through the
            // activity's fragment manager, so the new dialog is not tied to this fragment's child
            // manager.
            dismiss()
            val removeEmailDialog = RemoveEmailDialog()
            removeEmailDialog.show(requireActivity().supportFragmentManager.beginTransaction(), removeEmailDialog.TAG)
        }
    }

    /**
     * The asset id comes from the shared selection if present, otherwise from a lookup by
     * previousEmail. If both are missing, an empty string is sent to updateAsset.
     */
    private fun editVaultAsset(email: String, previousEmail: String) {
        var assetId: String? = currentAsset?.assetPublicId
        if (assetId.isNullOrEmpty()) {
            assetId = BreachEmailRepository(requireContext()).getAssetIdForEmail(previousEmail)
        }

        // The observer is bound to the fragment itself rather than viewLifecycleOwner. It reacts
        // to ERROR, SUCCESS and IN_PROGRESS, and only the first two end the progress flow.
        vaultViewModel.updateAsset(assetId ?: "", email).observe(this, object : Observer<NetworkResponse<VaultService.AssetResponse>> {
            override fun onChanged(netResponse: NetworkResponse<VaultService.AssetResponse>?) {
                val networkStatus = netResponse!!.status
                when (networkStatus) {
                    NetworkResponse.NetworkStatus.ERROR -> {
                        if (Logger.isLoggable(logTag, Log.DEBUG)) {
                            Logger.log(logTag, "Edit of assets from vault failed, show error screen to retry")
                        }
                        // On error the progress and dialog are closed before the error screen
                        // opens. startErrorActivity still reads the field text, which stays bound
                        // after dismiss.
                        hideProgress()
                        dismiss()
                        trackEmailEvent(email, "failure", netResponse.message!!,"edit_asset_error_screen")
                        startErrorActivity(netResponse.message)
                    }
                    NetworkResponse.NetworkStatus.SUCCESS -> {
                        if (Logger.isLoggable(logTag, Log.DEBUG)) {
                            Logger.log(logTag, "Edit assets from vault success")
                        }
                        // The new address and the ADD_ASSET flow are stored in IdentityStorage
                        // before observeVaultAssets opens the OTP screen.
                        val dwsStateManager = IdentityStorage.getInstance(activity?.applicationContext)
                        dwsStateManager.currentMailAddress = email
                        val dwsOtpFlow = IdentityStorage.getInstance(activity?.applicationContext)
                        dwsOtpFlow.otpFlow = OTPFlow.ADD_ASSET.value
                        // Cached breach details are cleared for the edited asset id because they
                        // belong to the address that was replaced.
                        breachDetailsRepository.clearBreachDetails(assetId ?: "")
                        trackEmailEvent(email, "success", "success","success")
                        // Progress is left showing here; observeVaultAssets hides it once the
                        // refetch finishes.
                        observeVaultAssets()
                    }
                    NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                        if (Logger.isLoggable(logTag, Log.DEBUG)) {
                            Logger.log(logTag, "Edit assets from vault in progress")
                        }
                    }
                }
            }
        })
    }

    /**
     * Called only after a successful edit. Success and error of the refetch lead to the same
     * result, hiding progress, dismissing and opening the OTP screen, because the address change
     * has already been accepted.
     */
    private fun observeVaultAssets () {
        vaultViewModel.fetchAssets().observe(viewLifecycleOwner,
            object : Observer<NetworkResponse<VaultService.GetAssetsResponse>> {
                override fun onChanged(vaultAssets: NetworkResponse<VaultService.GetAssetsResponse>?) {
                    val networkStatus = vaultAssets!!.status
                    when (networkStatus) {
                        NetworkResponse.NetworkStatus.SUCCESS -> {
                            if (Logger.isLoggable(EmailListFragment.TAG, Log.DEBUG)) {
                                Logger.log(logTag, "getting assets from vault success")
                            }
                            hideProgress()
                            dismiss()
                            showOtpScreen()
                        }
                        NetworkResponse.NetworkStatus.IN_PROGRESS -> {
                            if (Logger.isLoggable(EmailListFragment.TAG, Log.DEBUG)) {
                                Logger.log(logTag, "getting assets from vault in progress")
                            }
                        }
                        NetworkResponse.NetworkStatus.ERROR -> {
                            if (Logger.isLoggable(EmailListFragment.TAG, Log.DEBUG)) {
                                Logger.log(logTag, "getting assets from vault failed")
                            }
                            hideProgress()
                            dismiss()
                            showOtpScreen()
                        }
                    }
                }
            })
    }

    /**
     * reportPrimaryEmailUpdate runs before the request, and reportPrimaryEmailChange runs once the
     * result arrives.
     */
    private fun updatePrimaryEmail(email: String) {
        reportPrimaryEmailUpdate(email)
        // The trigger passed to the store comes from FlowTriggerResolver using the application
        // context.
        settingsStoreViewModel.updatePreferredEmail(email, true,true,
            FlowTriggerResolver().getTrigger(requireActivity().applicationContext)).observe(viewLifecycleOwner, object : Observer<DWMServiceStatus>{
                override fun onChanged(updateStatus: DWMServiceStatus?) {
                    // Statuses other than SUCCESS and FAILURE, including null, are ignored, so the
                    // dialog and progress stay up until a final status arrives.
                    when(updateStatus) {
                        DWMServiceStatus.SUCCESS -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                                Logger.log(logTag, "Successfully updated primary email")
                            }
                            // The result is reported before primaryEmail is overwritten, so the
                            // report still carries the old primary next to the new address.
                            reportPrimaryEmailChange(email, "success")
                            val dwsStateManager = IdentityStorage.getInstance(context)
                            dwsStateManager.primaryEmail = email
                            // Written before the broadcast so receivers reading IdentityStorage
                            // see the new primary address.
                            broadcastPrimaryEmailChanged()
                            // Enrollment is started with "Enabled", and then progress and the
                            // dialog are closed. enroll's result is not observed here.
                            enableEmailMonitoring(email)
                        }
                        DWMServiceStatus.FAILURE -> {
                            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                                Logger.log(logTag, "Update primary email to store failed")
                            }
                            reportPrimaryEmailChange(email, "failure")
                            hideProgress()
                            dismiss()
                        }
                        else -> {
                            // no-op
                        }
                    }
                }
            })
    }

    /**
     * This reads the stored primary email before updatePrimaryEmail replaces it, so both the old
     * and new addresses go into the status-change report under the edit pop-up's page name.
     */
    private fun reportPrimaryEmailUpdate(email: String) {
        val dwsStateManager = IdentityStorage.getInstance(context)
        val primaryEmail = dwsStateManager.primaryEmail

        settingsStoreViewModel.reportStatusChange(
            "preferred_email_update",
            "status_change", "Identity-Edit_Email_Pop_up",
            primaryEmail, email,
        )
    }

    /**
     * This uses the same event names as reportPrimaryEmailUpdate but a different page name, and it
     * adds the outcome string ("success" or "failure").
     */
    private fun reportPrimaryEmailChange(email: String, status: String) {
        val dwsStateManager = IdentityStorage.getInstance(context)
        val primaryEmail = dwsStateManager.primaryEmail

        settingsStoreViewModel.reportStatusChangeResult(
            "preferred_email_update",
            "status_change",
            "Identity-Change_Primary_Email_Pop_up",
            primaryEmail, email, status
        )
    }

    private fun enableEmailMonitoring(email: String) {
        identityViewModel.enroll(email, "Enabled")
        hideProgress()
        dismiss()
    }

    /**
     * The previous address is currentEmail when it is non-empty, otherwise the stored current mail
     * address. For example, with currentEmail empty, the address that initEmailField stored fills
     * the second placeholder of the message.
     */
    private fun confirmEmailChange(email: String) {
        sendAnalyticsEvent("Identity-Edit_Email_Confirmation_Pop_up")
        val dwsStateManager = IdentityStorage.getInstance(context)
        var previousEmail = dwsStateManager.currentMailAddress
        if (currentEmail.isNotEmpty()) {
            previousEmail = currentEmail
        }
        val template = getString(R.string.edit_email_confirmation_text)
        // The template takes the new address first and the previous address second.
        val message = String.format(template, email, previousEmail)
        val data = ConfirmationDialogData(
            getString(R.string.are_you_sure), message, getString(R.string.yes_save), getString(R.string.no_cancel)
        )

        // The confirmation lives in this dialog's child fragment manager. Its two callbacks either
        // continue to editVaultAsset or dismiss this whole edit dialog.
        IdentityTwoCTADialog.newInstance(data,
            object : ConfirmationListener2 {
                override fun onPrimaryButtonClick() {
                    trackEmailEdit(emailEditText.text.toString())
                    // Connectivity is checked only after the user accepts. When offline, no
                    // progress is shown and the no-internet dialog appears instead.
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        showProgress(getString(R.string.editing_email))
                        editVaultAsset(email, previousEmail)
                    } else {
                        showNoInternetDialog()
                    }
                }

                override fun onSecondaryButtonClick() {
                    trackEmailCancel(emailEditText.text.toString(), "Identity-Edit_Email_Confirmation_Pop_up")
                    dismiss()
                }
            }).show(childFragmentManager, EmailListFragment.TAG)
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing OTP activity in the task if one is present. The
     * hosting activity is finished right after the start.
     */
    private fun showOtpScreen() {
        val otpActivityIntent = QuaveVexIntents.OTP_VERIFICATION_ACTIVITY.getIntentObj(activity)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.log(logTag, "email is yet to be validated show otp screen")
        }
        startActivity(otpActivityIntent)
        activity?.finish()
    }

    private fun broadcastPrimaryEmailChanged() {
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.log(logTag, "changed primary email successfully")
        }
        val localBroadcastManager = LocalBroadcastManager.getInstance(requireActivity().applicationContext)
        // Receivers must register for the "CHANGED_PRIMARY_EMAIL" action through
        // LocalBroadcastManager, which delivers only within this app's process.
        localBroadcastManager.sendBroadcast(Intent("CHANGED_PRIMARY_EMAIL"))
    }

    /**
     * The three tracking helpers pass through to VaultViewModel. The first two use the
     * confirmation pop-up page name, while the cancel helper takes its page from the caller.
     */
    private fun trackEmailEdit(email: String) {
        vaultViewModel.sendEmailEditEvent(email, "Identity-Edit_Email_Confirmation_Pop_up")
    }

    private fun trackEmailEvent(email: String, status: String, description: String, view: String) {
        vaultViewModel.trackEditResult(email, "Identity-Edit_Email_Confirmation_Pop_up", status, description, view)
    }

    private fun trackEmailCancel(email: String, view: String) {
        vaultViewModel.trackEditBackPressed(email, view)
    }

    /**
     * Pressing OK dismisses this edit dialog as well, so the user must reopen it to retry.
     */
    private fun showNoInternetDialog() {
        val dialogItem = PrimaryDialogItem(getString(com.zenrivio.verizon.vpn.R.string.no_internet_connection), getString(R.string.ok_string),
            R.drawable.ic_alert, requireActivity().resources.getColor(com.zenrivio.identity.R.color.text_emphatic_on_dark)
        )

        PrimaryAlertDialog.newInstance(dialogItem, object : ConfirmationListener {
            override fun onPositiveButtonClick() {
                dismiss()
                if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.log(logTag, "No internet connection")
                }
            }
        }).show(childFragmentManager, "Show no internet dialog")
    }

    /**
     * Nothing is built or sent when the report session is disabled. The messaging flag is read
     * from the hosting activity's intent and defaults to false.
     */
    private fun sendAnalyticsEvent (event : String) {
        val reportSender: ReportSession = ReportSessionImpl(activity)
        if (reportSender.isEnabled) {
            val isLaunchedFromMessage = requireActivity().intent.getBooleanExtra("launched from messaging", false)
            val report = AnalyticsHelper.createReport(activity, event, "", "popup",  isLaunchedFromMessage)
            reportSender.send(report)
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.log(logTag, "sendEditEmailDialogEvent $report")
            }
        }
    }

    /**
     * The error screen receives the error message, the selected asset's public id (which may be
     * null) and the address currently typed in the field.
     */
    private fun startErrorActivity(errorCode: String?) {
        val errorActivityIntent = QuaveVexIntents.IDENTITY_ADD_EMAIL_ERROR_ACTIVITY.getIntentObj(activity)
        errorActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        errorActivityIntent.putExtra("edit_email_error_code", errorCode)
        errorActivityIntent.putExtra("edit_email_asset_id", currentAsset?.assetPublicId)
        errorActivityIntent.putExtra("edit_email_address", emailEditText.text.toString())
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.log(logTag, "Failure in editing email, show error screen")
        }
        startActivity(errorActivityIntent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
