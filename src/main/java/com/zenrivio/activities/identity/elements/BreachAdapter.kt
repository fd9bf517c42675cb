package com.zenrivio.activities.identity.elements

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quavevex.suite.R

/**
 * The addressed breaches, one row each (site, then what was exposed and how it was addressed once
 * the details are loaded); a tap loads the details, "More" opens what else was taken.
 */
class BreachAdapter(private val cells: ArrayList<BreachCell>, private val listener: BreachCellListener) :
    RecyclerView.Adapter<BreachAdapter.CellHolder>() {

    fun updateItems(items: ArrayList<BreachCell>) {
        if (items !== cells) {
            cells.clear()
            cells.addAll(items)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder =
        CellHolder(LayoutInflater.from(parent.context).inflate(R.layout.breach_history_item, parent, false))

    override fun onBindViewHolder(holder: CellHolder, position: Int) {
        val cell = cells[position]
        holder.title.text = cell.breach.breachInfo.title
        holder.firstText.text = cell.firstText
        holder.secondText.text = cell.secondText
        val loaded = cell.details != null
        holder.firstText.visibility = if (loaded) View.VISIBLE else View.GONE
        holder.secondText.visibility = if (loaded) View.VISIBLE else View.GONE
        holder.info.visibility = if (loaded) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { listener.onCellSelected(cell) }
        holder.info.setOnClickListener { listener.onCellInfoClicked(cell) }
    }

    override fun getItemCount(): Int = cells.size

    class CellHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.breach_cell_title)!!
        val firstText: TextView = view.findViewById<TextView>(R.id.breach_cell_first_text)!!
        val secondText: TextView = view.findViewById<TextView>(R.id.breach_cell_second_text)!!
        val info: TextView = view.findViewById<TextView>(R.id.breach_cell_info)!!
    }
}
