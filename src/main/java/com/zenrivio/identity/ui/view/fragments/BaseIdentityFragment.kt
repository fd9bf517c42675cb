/*
 * Keeps a lazily built map from view ids to views found under the fragment's root view, emptied in
 * onDestroyView, and holds the last value from r.a so dismissProgress can close it.
 */
package com.zenrivio.identity.ui.view.fragments

import android.view.View
import com.zenrivio.fragment.toolkit.BaseFragment
import com.zenrivio.identity.R
import com.ixsarix.activities.r

open class BaseIdentityFragment : BaseFragment() {

    private var progressDialog: r? = null
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Shows progress dialog
     *
     * @param msg - message to be shown
     */
    protected fun showProgress(msg: String) {
        progressDialog = r.a(activity, getString(R.string.app_name), msg)
        progressDialog?.setIndeterminateDrawable(resources.getDrawable(R.drawable.progress_icon))
    }

    /**
     * Dismiss progress dialog
     */
    protected fun dismissProgress() {
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache?.get(id)
        // A cached null also lands here, so an id that was not found is looked up again on each
        // call.
        if (view == null) {
            // With no root view, nothing is cached.
            val rootView = getView() ?: return null
            view = rootView.findViewById(id)
            viewCache?.put(id, view)
        }
        return view
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing stops views from a destroyed hierarchy being returned after the view is
        // recreated.
        clearViewCache()
    }
}
