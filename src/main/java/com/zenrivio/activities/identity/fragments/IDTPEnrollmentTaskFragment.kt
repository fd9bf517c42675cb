package com.zenrivio.activities.identity.fragments

import com.zenrivio.fragment.toolkit.TaskFragment

/**
 * A TaskFragment whose runTask has no work to do.
 */
class IDTPEnrollmentTaskFragment: TaskFragment() {

    override fun runTask() {} // nothing to run for this fragment
}
