/*
 * A base screen that lists breach entries in a vertical RecyclerView and swaps to an empty-state
 * message when there are none. Subclasses set the screen title and header text, and receive row
 * taps by overriding the click hook. Dependency injection runs in onCreate, before any of the
 * lazily built view models or delegates can be read. Callers then push data through showBreaches
 * or showEmptyState, which mutate the adapter's own list in place and redraw it.
 */
package com.zenrivio.activities.identity.additionalelements.breachlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenrivio.activities.identity.additionalelements.AdditionalElementsViewModel
import com.zenrivio.activities.identity.additionalelements.AssetOtpDelegate
import com.zenrivio.activities.identity.elements.BreachListAdapter
import com.zenrivio.activities.identity.fragments.BaseIdentityFragment
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.zenrivio.identity.ui.viewmodel.AssetViewModel
import com.zenrivio.identity.ui.viewmodel.BreachViewModel2
import com.zenrivio.identity.ui.viewmodel.OTPViewModel
import com.quavevex.suite.databinding.FragmentDwBreachListBinding
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

open class DWBaseBreachList : BaseIdentityFragment() {

    /**
     * Set by injection in onCreate; every lazy view model below reads it on first access, so
     * touching them before onCreate throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    lateinit var binding: FragmentDwBreachListBinding

    /**
     * Scoped to this fragment through ViewModelProvider, so repeated reads return the same
     * instance.
     */
    val assetViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(AssetViewModel::class.java)
    }

    val breachViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(BreachViewModel2::class.java)
    }

    val otpViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(OTPViewModel::class.java)
    }

    /**
     * Created on first access with the host activity; requireActivity throws if the fragment is
     * not attached at that moment.
     */
    val dwAssetDelegate by lazy {
        AdditionalElementsViewModel(requireActivity(), assetViewModel)
    }

    val dwAssetOtpDelegate by lazy {
        AssetOtpDelegate(requireActivity(), otpViewModel)
    }

    /**
     * Starts with an empty ArrayList that updateAdapter and showEmptyState mutate directly, and
     * sends row taps to the overridable onBreachClicked.
     */
    private val breachListAdapter by lazy {
        BreachListAdapter(
            ArrayList(),
            this::onBreachClicked
        )
    }

    /**
     * Both texts default to empty strings unless a subclass overrides them.
     */
    open val screenTitle: String
        get() = ""

    open val headerText: String
        get() = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidSupportInjection.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding is reassigned each time the view is created, so older references point at a
        // discarded view.
        binding = FragmentDwBreachListBinding.inflate(inflater)
        binding.tvHeader.text = headerText
        // When no activity is attached, the safe call skips setting the title.
        activity?.title = screenTitle
        setupRecyclerView()
        return binding.root
    }

    private fun setupRecyclerView() {
        binding.rvBreachList.adapter = breachListAdapter
        binding.rvBreachList.layoutManager = LinearLayoutManager(requireContext())
    }

    open fun onBreachClicked(breachInfo: BreachInfo) {}

    /**
     * Visibility is updated before the rows; an empty list shows the message and leaves the
     * RecyclerView with zero rows.
     */
    fun showBreaches(breachList: List<BreachInfo>, emptyMessage: String) {
        updateEmptyState(breachList, emptyMessage)
        updateAdapter(breachList)
    }

    fun updateAdapter(breachList: List<BreachInfo>) {
        // Refills the same list object, so the adapter needs no new reference; with 3 old entries
        // and 2 new ones, exactly the 2 new ones remain.
        breachListAdapter.breachList.clear()
        breachListAdapter.breachList.addAll(breachList)
        breachListAdapter.notifyDataSetChanged()
    }

    private fun updateEmptyState(breachList: List<BreachInfo>, emptyMessage: String) {
        // The parameter type is non-null, so this check reduces to isEmpty.
        if (!breachList.isNullOrEmpty()) {
            binding.tvEmptyMessage.visibility = View.GONE
            binding.emptyStateView.visibility = View.GONE
        } else {
            setEmptyMessage(emptyMessage)
        }
    }

    private fun setEmptyMessage(emptyMessage: String) {
        binding.tvEmptyMessage.text = emptyMessage
        binding.tvEmptyMessage.visibility = View.VISIBLE
        binding.emptyStateView.visibility = View.VISIBLE
    }

    /**
     * Unlike showBreaches, this drops every row without taking replacement data.
     */
    fun showEmptyState(emptyMessage: String) {
        setEmptyMessage(emptyMessage)
        breachListAdapter.breachList.clear()
        breachListAdapter.notifyDataSetChanged()
    }
}
