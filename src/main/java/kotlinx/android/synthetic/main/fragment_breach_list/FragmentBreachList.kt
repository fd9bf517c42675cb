package kotlinx.android.synthetic.main.fragment_breach_list

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zenrivio.verizon.view.VZWTextView
import com.quavevex.suite.R

// The view accessors of layout/fragment_breach_list.xml, as Kotlin Android Extensions (which Kotlin 2
// no longer has) made them for a fragment: each looks its view up in the fragment's view.

val Fragment.breachRecyclerView: RecyclerView
    get() = requireView().findViewById<RecyclerView>(R.id.breachRecyclerView)!!

val Fragment.overviewSortContainer: View
    get() = requireView().findViewById<View>(R.id.overviewSortContainer)!!

val Fragment.seeHistoryCTA: View
    get() = requireView().findViewById<View>(R.id.seeHistoryCTA)!!

val Fragment.greatNewNoBreachesFound: VZWTextView
    get() = requireView().findViewById<VZWTextView>(R.id.greatNewNoBreachesFound)!!

val Fragment.greatNewNoBreachesFoundBoarder: View
    get() = requireView().findViewById<View>(R.id.greatNewNoBreachesFoundBoarder)!!
