package com.zenrivio.identity.ui.view.fragments

import com.zenrivio.fragment.toolkit.TaskFragment

/**
 * Task fragment whose task does no work.
 */
class IDTPEnrollmentTaskFragment : TaskFragment() {
    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Nothing to run for this task.
    override fun runTask() {
    }
}
