/*
 * Shows a dialog of safety guidance for one kind of breached asset, picked by a string passed in
 * the fragment's arguments. The companion's show() stores that string under "asset_type" and shows
 * the dialog. onCreateView inflates the binding, fills the header title, a bulleted description
 * list, a subheading and a bottom paragraph for the matching asset type, and wires both buttons to
 * dismiss. The binding must exist before populateAssetInfo or addDescriptions touch any view, and
 * the order of steps in onCreateView ensures that.
 */
package com.zenrivio.activities.identity.dialogs.breachInfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zenrivio.dws.einstein.data.AssetType
import com.zenrivio.verizon.view.VZWTextView
import com.quavevex.suite.R
import com.quavevex.suite.databinding.DialogBreachDetailSafetyInfoBinding
import java.util.Locale

class DWBreachDetailSafetyInfoDialog : DialogFragment() {

    /**
     * Set only in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException. Each onCreateView call replaces it with a fresh, empty
     * layout.
     */
    lateinit var binding: DialogBreachDetailSafetyInfoBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the DialogFragment attaches the returned root view itself.
        binding = DialogBreachDetailSafetyInfoBinding.inflate(layoutInflater, container, false)
        // A missing, null or empty asset type skips all text population, but the back and close
        // buttons below are still wired, so the dialog can always be dismissed.
        arguments?.getString("asset_type")?.let {
            if (it.isNotEmpty()) {
                populateAssetInfo(it)
            }
        }
        setupBackButton()
        setupCloseButton()

        return binding.root

    }

    private fun populateAssetInfo(assetType:String){
        // Matches the raw string against each AssetType value. There is no else branch, so an
        // unrecognised value leaves the title, list and texts as the layout inflated them. Every
        // branch follows the same steps: a title formatted with the asset label, a string array of
        // descriptions, bullet rows, a subheading, then the bottom text.
        when(assetType){

            // Email and phone pass true, so their first description row is drawn without a bullet.
            // Every other asset type passes false and bullets every row.
            AssetType.EMAIL.value -> {

                binding.header.titleText.text = getString ( R.string.breach_detail_safety_info_title,
                                                 getString (
                                                         R.string.asset_type_email ) )

                var descList: Array<out String>? = null

                // requireActivity throws IllegalStateException when the fragment is detached.
                // While onCreateView is running, the fragment is attached.
                requireActivity ( ).let {

                    descList = it.resources.getStringArray ( R.array.breach_detail_safety_desc_email )

                }
                var addBulletFirstPoint = true
                addDescriptions(addBulletFirstPoint, descList)


                binding.aboutBreachesSubheading.setText (
                        getString (R.string.breach_detail_safety_about_breaches_subheading,
                                   getString (
                                           R.string.asset_type_email ) ) )

                binding.bottomDescription.text = getString ( R.string.breach_detail_safety_bottom_desc_email )

            }


            AssetType.PHONE.value -> {

                // The phone label is lowercased with Locale.ROOT, so the result does not depend on
                // the device locale's case rules.
                binding.header.titleText.text = getString (
                        R.string.breach_detail_safety_info_title, getString (
                        R.string.identity_protection_phone_number ).lowercase (
                        Locale.ROOT ) )


                var descList: Array<out String>? = null
                requireActivity ( ).let {

                    descList = it.resources.getStringArray ( R.array.breach_detail_safety_desc_phone_number )

                }

                var addBulletFirstPoint = true

                addDescriptions(addBulletFirstPoint, descList)


                // The subheading takes its label from asset_type_phone, which is a different
                // resource from the title's identity_protection_phone_number.
                binding.aboutBreachesSubheading.setText (
                        getString (R.string.breach_detail_safety_about_breaches_subheading,
                                   getString (
                                           R.string.asset_type_phone ) ) )


                binding.bottomDescription.text = getString ( R.string.breach_detail_safety_bottom_desc_phone_number )
            }

            // Credit card and all the branches after it pass false, so every description row keeps
            // its bullet.
            AssetType.CREDIT_CARD.value -> {

                binding.header.titleText.text = getString (
                        R.string.breach_detail_safety_info_title, getString (
                        R.string.asset_type_credit_card ) )


                var descList: Array<out String>? = null
                requireActivity ( ).let {

                    descList = it.resources.getStringArray ( R.array.breach_detail_safety_desc_credit_card )

                }

                var addBulletFirstPoint = false
                addDescriptions(addBulletFirstPoint, descList)


                binding.aboutBreachesSubheading.setText ( getString (
                        R.string.breach_detail_safety_about_breaches_subheading,
                        getString ( R.string.asset_type_credit_card ) ) )

                binding.bottomDescription.setText ( getString ( R.string.breach_detail_safety_bottom_desc_credit_card ) )

            }
            AssetType.SSN.value -> {
                binding.header.titleText.text = getString (
                        R.string.breach_detail_safety_info_title, getString (
                        R.string.asset_type_ssn ) )


                var descList: Array<out String>? = null
                requireActivity ( ).let {

                    descList = it.resources.getStringArray ( R.array.breach_detail_safety_desc_ssn )

                }

                var addBulletFirstPoint = false
                addDescriptions(addBulletFirstPoint, descList)


                binding.aboutBreachesSubheading.setText (
                        getString (R.string.breach_detail_safety_about_breaches_subheading,
                                   getString (
                                           R.string.asset_type_ssn ) ) )


                binding.bottomDescription.text = getString ( R.string.breach_detail_safety_bottom_desc_ssn )
            }
            AssetType.DATE_OF_BIRTH.value -> {
                binding.header.titleText.text = getString (
                        R.string.breach_detail_safety_info_title, getString (
                        R.string.asset_type_dob ) )

                var descList: Array<out String>? = null
                requireActivity ( ).let {

                    descList = it.resources.getStringArray ( R.array.breach_detail_safety_desc_dob )

                }

                var addBulletFirstPoint = false
                addDescriptions(addBulletFirstPoint, descList)


                binding.aboutBreachesSubheading.setText (
                        getString (R.string.breach_detail_safety_about_breaches_subheading,
                                   getString (
                                           R.string.asset_type_dob ) ) )


                binding.bottomDescription.text = getString ( R.string.breach_detail_safety_bottom_desc_dob )
            }

            AssetType.PASSPORT.value -> {
                binding.header.titleText.text = getString (
                        R.string.breach_detail_safety_info_title, getString (
                        R.string.asset_type_passport ) )

                var descList: Array<out String>? = null
                requireActivity ( ).let {

                    descList = it.resources.getStringArray ( R.array.breach_detail_safety_desc_passport )

                }

                var addBulletFirstPoint = false
                addDescriptions(addBulletFirstPoint, descList)


                binding.aboutBreachesSubheading.setText (
                        getString (R.string.breach_detail_safety_about_breaches_subheading,
                                   getString (
                                           R.string.asset_type_passport ) ) )


                binding.bottomDescription.text = getString ( R.string.breach_detail_safety_bottom_desc_passport )
            }

            AssetType.DRIVER_LICENSE.value -> {
                // Like the phone branch, the title label is lowercased with Locale.ROOT. The
                // subheading below uses a separate resource, asset_type_driver_license.
                binding.header.titleText.text = getString (
                        R.string.breach_detail_safety_info_title, getString (
                        R.string.dl_add_number ).lowercase ( Locale.ROOT ) )

                var descList: Array<out String>? = null
                requireActivity ( ).let {

                    descList = it.resources.getStringArray (
                            R.array.breach_detail_safety_desc_drivers_license )

                }

                var addBulletFirstPoint = false
                addDescriptions(addBulletFirstPoint, descList)


                binding.aboutBreachesSubheading.setText (
                        getString (R.string.breach_detail_safety_about_breaches_subheading,
                                   getString (
                                           R.string.asset_type_driver_license ) ) )


                binding.bottomDescription.text = getString ( R.string.breach_detail_safety_bottom_desc_drivers_license )
            }
            AssetType.BANK_ACCOUNT.value -> {

                binding.header.titleText.text = getString (R.string.breach_detail_safety_info_title,
                                                  getString (
                                                          R.string.asset_type_bank_account ) )

                var descList: Array<out String>? = null
                requireActivity ( ).let {

                    descList = it.resources.getStringArray (
                            R.array.breach_detail_safety_desc_bank_account )

                }

                var addBulletFirstPoint = false
                addDescriptions(addBulletFirstPoint, descList)


                binding.aboutBreachesSubheading.setText (
                        getString (R.string.breach_detail_safety_about_breaches_subheading,
                                   getString (
                                           R.string.asset_type_bank_account ) ) )


                binding.bottomDescription.text = getString ( R.string.breach_detail_safety_bottom_desc_bank_account )

            }
            AssetType.HEALTH_ID.value -> {

                binding.header.titleText.text = getString (
                        R.string.breach_detail_safety_info_title, getString (
                        R.string.identity_protection_health_id ) )


                var descList: Array<out String>? = null
                requireActivity ( ).let {

                    descList = it.resources.getStringArray ( R.array.breach_detail_safety_desc_health_id )

                }

                var addBulletFirstPoint = false
                addDescriptions(addBulletFirstPoint, descList)


                binding.aboutBreachesSubheading.setText (
                        getString (R.string.breach_detail_safety_about_breaches_subheading,
                                   getString (
                                           R.string.asset_type_health_id ) ) )


                binding.bottomDescription.text = getString ( R.string.breach__detail_safety_bottom_desc_health_id )

            }
        }

    }

    // Adds one bullet row per description; when requested, the first row is shown without its bullet.
    private fun addDescriptions(addBulletFirstPoint : Boolean, descList : Array<out String>?){
        // Parameters are read-only, so the flag is copied into a local var. It is set to false
        // after the first row, which means only the first row can ever lose its bullet. For
        // example, true with three strings hides the bullet on row one, and rows two and three
        // show bullets. A null array adds no rows.
        var addBulletFirstPoint1 = addBulletFirstPoint
        descList?.forEach { rowView->

            val bulletitem = LayoutInflater.from(requireActivity()).inflate(
                    R.layout.bullet_alert_item, null )
            // The row was inflated with a null parent, so the attributes of its root layout are
            // not applied until addView gives it the container's default layout params.
            val messagetextview = bulletitem.findViewById<VZWTextView>(R.id.message_text_view)
            // findViewById returns null when bullet_alert_item has no message_text_view, and the
            // !! then throws NullPointerException.
            messagetextview!!.text = rowView

            if(addBulletFirstPoint1){

                val messagearead = bulletitem.findViewById<View>(R.id.bullet_pt_view)
                // GONE removes the bullet view and the space it takes, so the text moves to the
                // start of the row. INVISIBLE would keep the gap.
                messagearead!!.visibility = View.GONE

            }

            // Rows are appended in array order. The container is never cleared here, so each call
            // adds more rows on top of any already present.
            binding.descriptionContainer.addView ( bulletitem )
            addBulletFirstPoint1 = false
        }
    }


    /**
     * Dismisses the dialog. It behaves the same as the header back button below.
     */
    private fun setupCloseButton (){

        binding.closeButton.setOnClickListener{
            dismiss ()
        }
    }

    private fun setupBackButton (){
        // Dismisses the dialog. It behaves the same as the close button.
        binding.header.backButton.setOnClickListener {
            dismiss ( )
        }
    }

    companion object{

        /**
         * The value is passed through the arguments bundle rather than a constructor, because the
         * framework restores arguments when it recreates the fragment. The key "asset_type" must
         * match the key read in onCreateView. Nothing checks for an existing tag, so calling this
         * twice shows two dialogs.
         */
        fun show(fragmentManager: FragmentManager, assetType: String) {

            DWBreachDetailSafetyInfoDialog().run {
                val bundle = Bundle()
                bundle.putString("asset_type", assetType)
                arguments = bundle
                // Inside run, the dialog is the innermost implicit receiver. So this call resolves
                // to DialogFragment.show(FragmentManager, String) on that instance, not back to
                // this companion function, which has the same parameter types. The class name is
                // used as the fragment tag.
                show(fragmentManager, DWBreachDetailSafetyInfoDialog::class.java.name)
            }
        }

    }
}
