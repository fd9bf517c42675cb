package com.zenrivio.activities.identity.elements

import com.zenrivio.identity.ui.data.DWSBreach
import com.zenrivio.identity.ui.data.DWSBreachDetails

/** An addressed breach of the history list, with its details once they are loaded. */
class BreachCell(val breach: DWSBreach) {
    var details: DWSBreachDetails? = null
    var firstText: String? = null
    var secondText: String? = null
    var isPhoneAvailable: Boolean = false
}

interface BreachCellListener {
    fun onCellSelected(cell: BreachCell)

    fun onCellInfoClicked(cell: BreachCell)
}
