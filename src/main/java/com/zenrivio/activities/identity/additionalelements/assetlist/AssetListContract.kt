package com.zenrivio.activities.identity.additionalelements.assetlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.identity.data.AssetCell
import com.quavevex.suite.R

/** The monitored items of one type, one row each (value, breach count); a tap hands the row on. */
class AssetListContract(val items: ArrayList<AssetCell>) : RecyclerView.Adapter<AssetListContract.AssetHolder>() {

    interface AssetCellListener {
        fun onItemClick(cell: AssetCell)
    }

    private var listener: AssetCellListener? = null

    /** isFromCouldnt is kept for the callers; every row hands its tap on. */
    fun setListener(listener: AssetCellListener, isFromCouldnt: Boolean) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssetHolder =
        AssetHolder(LayoutInflater.from(parent.context).inflate(R.layout.asset_list_item, parent, false))

    override fun onBindViewHolder(holder: AssetHolder, position: Int) {
        val cell = items[position]
        holder.value.text = (cell.prefix?.let { "$it " } ?: "") + (cell.value ?: "")
        holder.breaches.text = holder.itemView.resources.getQuantityString(R.plurals.asset_breach_count,
            cell.breachCount, cell.breachCount)
        holder.itemView.setOnClickListener { listener?.onItemClick(cell) }
    }

    override fun getItemCount(): Int = items.size

    class AssetHolder(view: View) : RecyclerView.ViewHolder(view) {
        val value: TextView = view.findViewById<TextView>(R.id.asset_item_value)!!
        val breaches: TextView = view.findViewById<TextView>(R.id.asset_item_breaches)!!
    }
}

/** The argument under which an item list gets its type's limit. */
const val KEY_ASSET_LIMIT = "kAssetLimit"
