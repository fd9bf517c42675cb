/*
 * Base fragment for a screen that shows asset cells in a vertical RecyclerView, with a title and
 * an add button supplied by open hooks that subclasses override. onCreateView inflates the lazily
 * built binding and creates an empty AssetListContract adapter, so updateAssets and setListener
 * only work after the view exists. Both lazy view models come from viewModelFactory and are scoped
 * to this fragment.
 */
package com.zenrivio.activities.identity.additionalelements.assetlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenrivio.activities.identity.additionalelements.AdditionalElementsViewModel
import com.zenrivio.activities.identity.fragments.BaseIdentityFragment
import com.zenrivio.identity.data.AssetCell
import com.zenrivio.identity.ui.viewmodel.AssetViewModel
import com.zenrivio.identity.ui.viewmodel.BreachViewModel2
import com.quavevex.suite.databinding.AssetListBinding

open class DWBaseAssetListFragment : BaseIdentityFragment() {

    /**
     * Must be assigned before assetViewModel or breachViewModel is first read, otherwise the
     * lateinit access throws.
     */
    lateinit var viewModelFactory: ViewModelProvider.Factory
    val binding by lazy { AssetListBinding.inflate(layoutInflater) }
    private lateinit var assetListAdapter: AssetListContract
    val assetViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(AssetViewModel::class.java)
    }

    val breachViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(BreachViewModel2::class.java)
    }

    /**
     * Built on first access from the hosting activity, so requireActivity throws if the fragment
     * is detached at that moment.
     */
    private val dwAssetDelegate by lazy { AdditionalElementsViewModel(requireActivity(), assetViewModel) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupViews()
        return binding.root
    }

    private fun setupViews() {
        activity?.title = this.getTitle()

        binding.addButton.text = this.getAddButtonText()
        binding.addButton.setOnClickListener { _ -> this.onAddAsset() }
        // The adapter starts empty and is filled later through updateAssets.
        assetListAdapter = AssetListContract(arrayListOf())
        binding.recyclerView.adapter = assetListAdapter
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
    }

    /**
     * Replaces every row and triggers a full refresh, so an empty list clears the screen.
     */
    fun updateAssets(assetList: List<AssetCell>){
        assetListAdapter.items.clear()
        assetListAdapter.items.addAll(assetList)
        assetListAdapter.notifyDataSetChanged()
    }

    fun setListener(listener: AssetListContract.AssetCellListener, isFromCouldnt: Boolean = false) {
        assetListAdapter.setListener(listener, isFromCouldnt)
    }

    /**
     * The defaults return empty text, so a subclass that does not override them shows a blank
     * title and button.
     */
    open fun getAddButtonText(): String {
        return ""
    }

    open fun getTitle(): String {
        return ""
    }

    /**
     * Does nothing by default, so tapping the add button has no effect unless a subclass overrides
     * this.
     */
    open fun onAddAsset() {
    }

}
