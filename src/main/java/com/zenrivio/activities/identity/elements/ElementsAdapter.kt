/*
 * RecyclerView adapter that lists the entries of an untyped ArrayList, one TextView row each, with
 * no click handling. Each entry is shown through toString, so any element type is accepted; the
 * list is read directly, so changes to it appear only after the caller notifies the adapter.
 */
package com.zenrivio.activities.identity.elements

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavevex.suite.R

/** The kinds of data a breach exposed, one row each (the additional breach details dialog). */
class ElementsAdapter(private val elements: ArrayList<*>) : RecyclerView.Adapter<ElementsAdapter.ElementHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElementHolder {
        return ElementHolder(LayoutInflater.from(parent.context).inflate(R.layout.info_stolen_item, parent, false))
    }

    override fun onBindViewHolder(holder: ElementHolder, position: Int) {
        holder.name.text = elements[position].toString()
    }

    override fun getItemCount(): Int = elements.size

    class ElementHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.infoStolenText)!!
    }
}
