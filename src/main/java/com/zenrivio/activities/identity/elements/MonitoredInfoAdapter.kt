/*
 * Binds each AssetLimit of the list to a row inflated from asset_list_item: the title goes in one
 * text view, the formatted counts go in the other, and a tap passes that row's AssetLimit to the
 * CellListener.
 */
package com.zenrivio.activities.identity.elements

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.dws.einstein.data.AssetLimit
import com.quavevex.suite.R

/** The kinds of monitored items, one row each (title, how many of how many); a tap opens the kind. */
class MonitoredInfoAdapter(private val limits: ArrayList<AssetLimit>, private val listener: CellListener) :
    RecyclerView.Adapter<MonitoredInfoAdapter.LimitHolder>() {

    interface CellListener {
        fun onCellClick(cell: AssetLimit)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LimitHolder =
        LimitHolder(LayoutInflater.from(parent.context).inflate(R.layout.asset_list_item, parent, false))

    override fun onBindViewHolder(holder: LimitHolder, position: Int) {
        val limit = limits[position]
        holder.title.text = limit.title
        // The format string gets currentCount as its first argument and maxLimit as its second.
        holder.count.text = holder.itemView.context.getString(R.string.monitored_info_count, limit.currentCount,
            limit.maxLimit)
        // The lambda captures this bind's limit, and a recycled row gets a fresh listener that
        // replaces the old one.
        holder.itemView.setOnClickListener { listener.onCellClick(limit) }
    }

    override fun getItemCount(): Int = limits.size

    class LimitHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! throws at holder creation when the inflated layout lacks this id.
         */
        val title: TextView = view.findViewById<TextView>(R.id.asset_item_value)!!
        val count: TextView = view.findViewById<TextView>(R.id.asset_item_breaches)!!
    }
}
