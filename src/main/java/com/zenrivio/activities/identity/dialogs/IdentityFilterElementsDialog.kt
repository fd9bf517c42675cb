/*
 * A dialog that lets the user pick one entry from the identity_elements string array and a sort
 * type, then on save hands both to an OnFilterListener and stores them in IdentityPreferences.
 * setUpViews routes every clickable view to the single onClick handler and fills the RecyclerView
 * through an ElementAdapter whose click callback only updates selectedIndex. Choices stay in
 * fields until the save click, and closing drops them. setListener must be called before save,
 * because listener is lateinit.
 */
package com.zenrivio.activities.identity.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.activities.identity.elements.ElementAdapter
import com.zenrivio.identity.utils.storage.IdentityPreferences
import com.quavevex.suite.R
import com.quavevex.suite.databinding.FilterElementsBinding

class IdentityFilterElementsDialog : BaseIdentityDialogFragment(), View.OnClickListener {

    private lateinit var binding: FilterElementsBinding
    private lateinit var elementsView: RecyclerView
    private lateinit var elementList: Array<String>
    // 1 sorts by most recent, 2 alphabetically
    private var sortType: Int = 1

    /**
     * Index into elementList; it starts at 0, so saving without touching the list reports the
     * first array entry.
     */
    private var selectedIndex = 0
    private lateinit var listener: OnFilterListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        binding = FilterElementsBinding.inflate(layoutInflater)
        setUpViews()
        builder.setView(binding.root)
        return builder.create()
    }

    private fun setUpViews() {
        binding.tvElement.setOnClickListener(this)
        binding.tvElement.setOnClickListener(this)
        binding.btnSave.setOnClickListener(this)
        binding.closeIcon.setOnClickListener(this)
        binding.tvSortMostRecent.setOnClickListener(this)
        binding.tvSortAlphabetical.setOnClickListener(this)
        binding.layoutMain.setOnClickListener(this)
        elementsView = binding.rvElements

        elementList = resources.getStringArray(R.array.identity_elements)
        // The adapter gets the starting index as an Int value, so later changes reach
        // selectedIndex only through the click callback below, not the other way.
        val adapter = ElementAdapter(elementList, selectedIndex)
        adapter.setClickListener(object : ElementAdapter.ElementClickListener {
            override fun onElementClick(index: Int) {
                selectedIndex = index
            }
        })
        binding.rvElements.apply {
            layoutManager = LinearLayoutManager(this@IdentityFilterElementsDialog.context)
            this.adapter = adapter
        }
        adapter.refresh()
    }

    fun setListener(listener: OnFilterListener) {
        this.listener = listener
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // Each branch matches one view id; a null view or an id that matches none of them does
        // nothing.
        if (id == R.id.tv_elementView) {
            // show or hide the elements
            if (elementsView.visibility == View.VISIBLE) {
                elementsView.visibility = View.GONE
            } else {
                elementsView.visibility = View.VISIBLE
            }
        } else if (id == R.id.tv_btn_save) {
            // Listener calls run in the order element, sort type, then onApply, so the listener
            // already has both values when onApply runs.
            listener.onElementSelected(elementList[selectedIndex])
            listener.onSortTypeChanged(sortType)
            listener.onApply()
            // The same two values are persisted under fixed preference keys after the listener has
            // been notified.
            IdentityPreferences.putString(
                activity,
                "breach_filter_asset_type",
                elementList[selectedIndex]
            )
            IdentityPreferences.putInt(
                activity,
                "breach_filter_sort_type",
                sortType
            )
            dismiss()
        } else if (id == R.id.tv_closeIcon) {
            dismiss()
        } else if (id == R.id.tv_sort_most_recent) {
            // Only the icons and the field change here; the sort type reaches the listener and
            // preferences only on save.
            setIconDrawable(binding.tvSortMostRecent, R.drawable.ic_selected)
            setIconDrawable(binding.tvSortAlphabetical, R.drawable.ic_unselected)
            sortType = 1
        } else if (id == R.id.tv_sort_alphabetical) {
            setIconDrawable(binding.tvSortMostRecent, R.drawable.ic_unselected)
            setIconDrawable(binding.tvSortAlphabetical, R.drawable.ic_selected)
            sortType = 2
        } else if (id == R.id.layout_main) {
            // hide the asset list
            binding.tvElement.text = elementList[selectedIndex]
            elementsView.visibility = View.GONE
        }
    }

    private fun setIconDrawable(view: TextView, iconRes: Int) {
        // Places the icon at the start edge and clears the other three drawable slots by passing
        // 0.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
    }

    interface OnFilterListener {
        fun onElementSelected(name: String)
        fun onSortTypeChanged(type: Int)
        fun onApply()
    }
}
