/*
 * RecyclerView adapter over BreachInfo items: each row shows the title, the breach date and the
 * asset value or email. A tap passes that BreachInfo to the BreachItemListener given at
 * construction. The list is held by reference and refilled by updateItems.
 */
package com.zenrivio.activities.identity.elements

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.dws.einstein.data.breachhistory.BreachInfo
import com.quavevex.suite.R

/** The breaches of the monitored items, one row each (site, breach date, item); a tap opens it. */
class BreachListAdapter(val breachList: ArrayList<BreachInfo>, private val listener: BreachItemListener) :
    RecyclerView.Adapter<BreachListAdapter.BreachHolder>() {

    fun interface BreachItemListener {
        fun onBreachClicked(breachInfo: BreachInfo)
    }

    /**
     * Refills the same list object passed to the constructor, so the caller's list changes too.
     * Every row is then redrawn, since no per-item changes are computed.
     */
    fun updateItems(items: ArrayList<BreachInfo>) {
        breachList.clear()
        breachList.addAll(items)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BreachHolder {
        return BreachHolder(LayoutInflater.from(parent.context).inflate(R.layout.breach_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: BreachHolder, position: Int) {
        val breach = breachList[position]
        holder.title.text = breach.title
        holder.date.text = breach.breachDate
        // Falls back to the email when assetValue is null.
        holder.asset.text = breach.assetValue ?: breach.email
        holder.itemView.setOnClickListener { listener.onBreachClicked(breach) }
    }

    override fun getItemCount(): Int = breachList.size

    class BreachHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.breach_item_title)!!
        val date: TextView = view.findViewById<TextView>(R.id.breach_item_date)!!
        val asset: TextView = view.findViewById<TextView>(R.id.breach_item_asset)!!
    }
}
