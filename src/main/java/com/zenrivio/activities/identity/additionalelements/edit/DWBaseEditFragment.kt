/*
 * A shared base for dialog-style edit screens that applies a fixed dialog theme and injects a view
 * model factory in onCreate. Its lazy asset view model and delegate depend on that injection, so
 * they must only be read after onCreate.
 */
package com.zenrivio.activities.identity.additionalelements.edit

import android.os.Bundle
import com.zenrivio.activities.identity.additionalelements.AdditionalElementsViewModel
import com.zenrivio.activities.identity.dialogs.BaseIdentityDialogFragment
import com.zenrivio.identity.ui.viewmodel.AssetViewModel
import androidx.lifecycle.ViewModelProvider
import com.quavevex.suite.R
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

open class DWBaseEditFragment : BaseIdentityDialogFragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    val assetViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(AssetViewModel::class.java)
    }

    val dwAssetDelegate by lazy {
        AdditionalElementsViewModel(requireActivity(), assetViewModel)
    }

    /**
     * Every subclass dialog uses this style unless it overrides the method again.
     */
    override fun getTheme(): Int {
        return R.style.DWDialogTheme
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory is set here, so the lazy members above must not be read earlier.
        AndroidSupportInjection.inject(this)
    }
}
