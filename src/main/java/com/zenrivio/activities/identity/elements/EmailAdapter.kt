package com.zenrivio.activities.identity.elements

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.identity.data.Asset2
import com.quavevex.suite.R

/** The monitored emails, one row each with its count of breaches not yet addressed; a tap opens it. */
class EmailAdapter(private val assets: ArrayList<Asset2>, private val listener: EmailCellListener) :
    RecyclerView.Adapter<EmailAdapter.EmailHolder>() {

    private var breachCounts: Map<String, Int> = emptyMap()

    fun interface EmailCellListener {
        fun onCellClicked(cell: Asset2)
    }

    fun updateAssets(items: List<Asset2>, counts: HashMap<String, Int>) {
        assets.clear()
        assets.addAll(items)
        breachCounts = counts
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmailHolder =
        EmailHolder(LayoutInflater.from(parent.context).inflate(R.layout.email_list_item, parent, false))

    override fun onBindViewHolder(holder: EmailHolder, position: Int) {
        val asset = assets[position]
        val context = holder.itemView.context
        holder.email.text = asset.value
        holder.status.text = if (asset.isValidated) {
            context.getString(R.string.email_breach_count, breachCounts[asset.assetPublicId] ?: 0)
        } else {
            context.getString(R.string.email_not_verified)
        }
        holder.itemView.setOnClickListener { listener.onCellClicked(asset) }
    }

    override fun getItemCount(): Int = assets.size

    class EmailHolder(view: View) : RecyclerView.ViewHolder(view) {
        val email: TextView = view.findViewById<TextView>(R.id.email_item_address)!!
        val status: TextView = view.findViewById<TextView>(R.id.email_item_status)!!
    }
}
