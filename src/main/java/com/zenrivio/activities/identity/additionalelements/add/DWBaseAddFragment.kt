/*
 * A dialog base class for adding identity assets. It builds an asset view model and an OTP view
 * model, both scoped to this fragment, from an injected factory. Each view model is wrapped in a
 * delegate bound to the host activity. Injection runs in onCreate, so none of the lazy properties
 * may be read before onCreate, because reading them first touches the lateinit factory.
 */
package com.zenrivio.activities.identity.additionalelements.add

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.zenrivio.activities.identity.additionalelements.AdditionalElementsViewModel
import com.zenrivio.activities.identity.additionalelements.AssetOtpDelegate
import com.zenrivio.activities.identity.dialogs.BaseIdentityDialogFragment
import com.zenrivio.identity.ui.viewmodel.AssetViewModel
import com.zenrivio.identity.ui.viewmodel.OTPViewModel
import com.quavevex.suite.R
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

open class DWBaseAddFragment : BaseIdentityDialogFragment() {
    val assetViewModel: AssetViewModel by lazy {
        ViewModelProvider(this as ViewModelStoreOwner, viewModelFactory).get(
            AssetViewModel::class.java
        )
    }
    val otpViewModel: OTPViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(OTPViewModel::class.java)
    }
    /**
     * The delegate is built on first access from the current activity and the lazily created asset
     * view model. It then stays fixed for the life of this fragment.
     */
    val dwAssetDelegate: AdditionalElementsViewModel by lazy {
        val activity = requireActivity()
        AdditionalElementsViewModel(activity, assetViewModel)
    }

    val dwAssetOtpDelegate: AssetOtpDelegate by lazy {
        val activity = requireActivity()
        AssetOtpDelegate(activity, otpViewModel)
    }


    override fun getTheme(): Int {
        return R.style.DWDialogTheme
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
}
