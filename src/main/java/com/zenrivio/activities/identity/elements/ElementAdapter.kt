/*
 * RecyclerView adapter over a fixed array of element names with one selected index; each row shows
 * a selected or unselected start drawable. A click moves the selection, reports the new index to
 * the optional ElementClickListener and redraws every row through refresh.
 */
package com.zenrivio.activities.identity.elements

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavevex.suite.R

/**
 * The identity elements of the breach filter, one row each; the selected row is marked. A tap
 * selects its row and tells the listener the row's index.
 */
class ElementAdapter(private val elements: Array<String>, private var selectedIndex: Int) :
    RecyclerView.Adapter<ElementAdapter.ElementHolder>() {

    private var listener: ElementClickListener? = null

    interface ElementClickListener {
        fun onElementClick(index: Int)
    }

    fun setClickListener(listener: ElementClickListener) {
        this.listener = listener
    }

    fun refresh() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElementHolder {
        return ElementHolder(LayoutInflater.from(parent.context).inflate(R.layout.filter_element_item, parent, false))
    }

    override fun onBindViewHolder(holder: ElementHolder, position: Int) {
        holder.name.text = elements[position]
        // Only the row equal to selectedIndex gets ic_selected: with selectedIndex 2, row 2 is
        // marked and rows 0 and 1 are not.
        holder.name.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (position == selectedIndex) R.drawable.ic_selected else R.drawable.ic_unselected, 0, 0, 0)
        holder.itemView.setOnClickListener {
            // bindingAdapterPosition is read at click time rather than the position captured at
            // bind time. The full refresh that follows clears the previous row's mark.
            selectedIndex = holder.bindingAdapterPosition
            listener?.onElementClick(selectedIndex)
            refresh()
        }
    }

    override fun getItemCount(): Int = elements.size

    class ElementHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.tv_element_name)!!
    }
}
