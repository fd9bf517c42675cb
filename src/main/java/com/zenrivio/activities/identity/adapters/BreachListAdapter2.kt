package com.zenrivio.activities.identity.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.identity.ui.data.DWSBreach
import com.quavevex.suite.R

/** The breaches of the account's history, one row each (site, breach date, email); a tap opens it. */
class BreachListAdapter2(private val breaches: ArrayList<DWSBreach>, private val listener: BreachItemListener) :
    RecyclerView.Adapter<BreachListAdapter2.BreachHolder>() {

    fun interface BreachItemListener {
        fun onBreachClicked(dwsBreach: DWSBreach)
    }

    fun setBreaches(items: List<DWSBreach?>) {
        breaches.clear()
        breaches.addAll(items.filterNotNull())
        notifyDataSetChanged()
    }

    fun clearBreaches() {
        breaches.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BreachHolder =
        BreachHolder(LayoutInflater.from(parent.context).inflate(R.layout.breach_list_item, parent, false))

    override fun onBindViewHolder(holder: BreachHolder, position: Int) {
        val breach = breaches[position]
        holder.title.text = breach.breachInfo.title
        holder.date.text = breach.breachInfo.breachDate
        holder.asset.text = breach.emailId
        holder.itemView.setOnClickListener { listener.onBreachClicked(breach) }
    }

    override fun getItemCount(): Int = breaches.size

    class BreachHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.breach_item_title)!!
        val date: TextView = view.findViewById<TextView>(R.id.breach_item_date)!!
        val asset: TextView = view.findViewById<TextView>(R.id.breach_item_asset)!!
    }
}
