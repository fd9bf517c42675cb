/*
 * Shows one addressed breach from a BreachInfo: its title, the addressed-date line, the site logo,
 * the breached asset and a list of steps for that asset type. Callers go through show(), which
 * stores the BreachInfo in the arguments under "breach_response" and swaps this fragment into a
 * container. onViewCreated reads the BreachInfo back into breachInfo and then runs the header,
 * asset and steps binders in that order. All three binders share breachInfo and binding, so they
 * need both onCreateView and the argument read to have run first.
 */
package com.zenrivio.activities.identity.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.zenrivio.identity.utils.BreachImageLoader
import com.zenrivio.identity.utils.storage.FlowTriggerResolver
import com.zenrivio.identity.utils.storage.StorageHelper
import com.zenrivio.verizon.view.VZWTextView
import com.zenrivio.wsstorage.ConfigManager
import com.quavevex.suite.R
import com.quavevex.suite.databinding.DWIndividualBreachHistoryBinding

class DWIndividualBreachHistoryFragment : BaseIdentityFragment() {

    /**
     * Set in onCreateView; reading it earlier throws UninitializedPropertyAccessException, so
     * every binder must run from onViewCreated or later.
     */
    lateinit var binding: DWIndividualBreachHistoryBinding

    /**
     * Stays null until onViewCreated copies it from the arguments; the binders treat null
     * differently, as noted at each.
     */
    private var breachInfo: BreachInfo? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent; the fragment manager attaches the returned root to the
        // container given in show().
        binding =  DWIndividualBreachHistoryBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.title = getString(R.string.addressed_breach_details_title)

        // The key must match the one written in show(); a missing or different key leaves
        // breachInfo null.
        breachInfo = arguments?.getParcelable("breach_response")

        // All three binders read breachInfo, so they have to follow the argument read above.
        bindBreachHeader()
        bindAssetDetails()
        addBreachSteps()
    }

    private fun bindBreachHeader() {
        binding.apply {
            // With no BreachInfo the whole header keeps the layout's default content.
            breachInfo?.let {
                breachTitle.text = it.title
                // The breach_addressed resource is a format string, and its specifier receives
                // whatever StorageHelper.maskAsset returns for addressedDate.
                addressedText.text = String.format(
                    getString(R.string.breach_addressed),
                    StorageHelper.maskAsset(requireActivity().applicationContext, it.addressedDate)
                )

                // Fragment.view is already set once onCreateView has returned, so the non-null
                // assertion holds here; calling this before onViewCreated would throw.
                BreachImageLoader.load(
                    ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.ICON_PROVIDER_URL),
                    it.siteUrl,
                    view?.findViewById<ImageView>(R.id.img_site_logo)!!
                )
            }
        }
    }

    private fun bindAssetDetails() {
        binding.apply {
            // Asset types are plain strings compared against each AssetType constant's value; a
            // null breachInfo gives a null type and takes the else branch.
            val assetType: String? = breachInfo?.assetType
            // When the asset itself is an email, the address is shown as is and the separate label
            // and divider are hidden.
            if (assetType == AssetType.EMAIL.value) {
                // The non-null assertion means this branch requires a BreachInfo to be present.
                emailText.text = breachInfo!!.email
                assetLabel.visibility = View.GONE
                divider.visibility = View.GONE
            } else {
                // Any non-email asset shows its value, plus the owner's email passed through
                // maskEmail and placed into the breached_email format. The else branch also needs
                // a BreachInfo, because the assertion on breachInfo throws when it is null.
                valueText.text = breachInfo?.assetValue
                emailText.text = String.format(getString(R.string.breached_email),
                    FlowTriggerResolver().maskEmail(breachInfo!!.email))
                // An asset type that matches no case leaves assetLabel with its layout text,
                // because the when has no else.
                when (assetType) {
                    AssetType.CREDIT_CARD.value -> assetLabel.text =
                        getString(R.string.identity_protection_credit_card)
                    AssetType.HEALTH_ID.value -> assetLabel.text =
                        getString(R.string.identity_protection_health_id)
                    AssetType.EMAIL.value -> assetLabel.text =
                        getString(R.string.idtp_enroll_email_text)
                    AssetType.DRIVER_LICENSE.value -> assetLabel.text =
                        getString(R.string.asset_type_driver_license_number)
                    AssetType.BANK_ACCOUNT.value -> assetLabel.text =
                        getString(R.string.identity_protection_bank_account)
                    AssetType.DATE_OF_BIRTH.value -> assetLabel.text =
                        getString(R.string.identity_protection_dob)
                    AssetType.PHONE.value -> assetLabel.text =
                        getString(R.string.identity_protection_phone_number)
                    AssetType.PASSPORT.value -> assetLabel.text =
                        getString(R.string.identity_protection_passport)
                    AssetType.SSN.value -> assetLabel.text =
                        getString(R.string.identity_protection_ssn)
                }
            }
        }
    }

    /**
     * Each known asset type selects its own string array, and one row is inflated per entry and
     * appended to stepsContainer in array order. For example, an array of three strings yields
     * three rows. A null or unmatched type adds nothing. Rows are appended and never cleared, so
     * the container must start empty, which a fresh binding from onCreateView provides.
     */
    private fun addBreachSteps() {
        binding.apply {
            val assetType: String? = breachInfo?.assetType
            when {
                assetType == AssetType.CREDIT_CARD.value -> {
                    // The branches differ only in the array resource they read; each array entry
                    // becomes the text of one row.
                    val array = requireActivity().resources.getStringArray(R.array.breach_addressed_steps_credit_card)
                    for (element in array) {
                        // The row is inflated with no parent and then attached by addView, which
                        // gives it the container's default layout params.
                        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.breach_addressed_steps_item, null)
                        // The assertion requires the breach_addressed_steps_item layout to contain
                        // message_text_view.
                        val messageTextView: VZWTextView = view.findViewById<VZWTextView>(R.id.message_text_view)!!
                        messageTextView.text = element
                        stepsContainer.addView(view)
                    }
                }
                assetType == AssetType.PHONE.value -> {
                    val array = requireActivity().resources.getStringArray(R.array.breach_addressed_steps_phone)
                    for (element in array) {
                        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.breach_addressed_steps_item, null)
                        val messageTextView: VZWTextView = view.findViewById<VZWTextView>(R.id.message_text_view)!!
                        messageTextView.text = element
                        stepsContainer.addView(view)
                    }
                }
                assetType == AssetType.SSN.value -> {
                    val array = requireActivity().resources.getStringArray(R.array.breach_addressed_steps_ssn)
                    for (element in array) {
                        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.breach_addressed_steps_item, null)
                        val messageTextView: VZWTextView = view.findViewById<VZWTextView>(R.id.message_text_view)!!
                        messageTextView.text = element
                        stepsContainer.addView(view)
                    }
                }
                assetType == AssetType.DATE_OF_BIRTH.value -> {
                    val array = requireActivity().resources.getStringArray(R.array.breach_addressed_steps_dob)
                    for (element in array) {
                        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.breach_addressed_steps_item, null)
                        val messageTextView: VZWTextView = view.findViewById<VZWTextView>(R.id.message_text_view)!!
                        messageTextView.text = element
                        stepsContainer.addView(view)
                    }
                }
                assetType == AssetType.PASSPORT.value -> {
                    val array = requireActivity().resources.getStringArray(R.array.breach_addressed_steps_passport)
                    for (element in array) {
                        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.breach_addressed_steps_item, null)
                        val messageTextView: VZWTextView = view.findViewById<VZWTextView>(R.id.message_text_view)!!
                        messageTextView.text = element
                        stepsContainer.addView(view)
                    }
                }
                assetType == AssetType.DRIVER_LICENSE.value -> {
                    val array = requireActivity().resources.getStringArray(R.array.breach_addressed_steps_drivers_license)
                    for (element in array) {
                        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.breach_addressed_steps_item, null)
                        val messageTextView: VZWTextView = view.findViewById<VZWTextView>(R.id.message_text_view)!!
                        messageTextView.text = element
                        stepsContainer.addView(view)
                    }
                }
                assetType == AssetType.BANK_ACCOUNT.value -> {
                    val array = requireActivity().resources.getStringArray(R.array.breach_addressed_steps_bank_account)
                    for (element in array) {
                        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.breach_addressed_steps_item, null)
                        val messageTextView: VZWTextView = view.findViewById<VZWTextView>(R.id.message_text_view)!!
                        messageTextView.text = element
                        stepsContainer.addView(view)
                    }
                }
                assetType == AssetType.HEALTH_ID.value -> {
                    val array = requireActivity().resources.getStringArray(R.array.breach_addressed_steps_health_id)
                    for (element in array) {
                        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.breach_addressed_steps_item, null)
                        val messageTextView: VZWTextView = view.findViewById<VZWTextView>(R.id.message_text_view)!!
                        messageTextView.text = element
                        stepsContainer.addView(view)
                    }
                }
                assetType == AssetType.EMAIL.value -> {
                    val array = requireActivity().resources.getStringArray(R.array.breach_addressed_steps_email)
                    for (element in array) {
                        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.breach_addressed_steps_item, null)
                        val messageTextView: VZWTextView = view.findViewById<VZWTextView>(R.id.message_text_view)!!
                        messageTextView.text = element
                        stepsContainer.addView(view)
                    }
                }
            }
        }
    }

    /**
     * TAG is the class's simple name, used as the back-stack entry name in show().
     */
    companion object {
        private val TAG = DWIndividualBreachHistoryFragment::class.java.simpleName

        fun getTag(): String {
            return TAG
        }

        /**
         * Packs the BreachInfo as a Parcelable argument, then replaces whatever fragment sits in
         * container resId with a new instance. Because the transaction is added to the back stack
         * under getTag(), pressing Back restores the previous fragment. commit() schedules the
         * change rather than running it at once, and commit() throws IllegalStateException if it
         * is called after the host's state has been saved.
         */
        fun show(resId: Int, fragmentManager: FragmentManager, dwsBreach: BreachInfo) {
            val bundler = Bundle()
            bundler.putParcelable("breach_response", dwsBreach)
            val fragment = DWIndividualBreachHistoryFragment()
            fragment.arguments = bundler
            fragmentManager.beginTransaction()
                    .replace(resId, fragment)
                    .addToBackStack(getTag())
                    .commit()
        }
    }
}
