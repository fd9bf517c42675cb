package com.zenrivio.fragment.toolkit;

import android.os.Bundle;

import com.zenrivio.fragment.FragmentRef;

/**
 * A task made of the tasks that its layout lists: a {@link FlowFragment} child runs them one after
 * another (each a {@link Step}), and this task finishes when the last one has.
 */
public class TaskFlowFragment extends TaskFragment implements Step.Listener {
    private static final String FLOW_TAG = "mfe:taskflow:flow";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getChildFragmentManager().findFragmentByTag(FLOW_TAG) == null) {
            FlowFragment flow = new FlowFragment();
            flow.setAttrLayout(mAttrLayout);
            getChildFragmentManager().beginTransaction().add(flow, FLOW_TAG).commitNow();
        }
    }

    @Override
    public void execute() {
        FlowFragment flow = (FlowFragment) getChildFragmentManager().findFragmentByTag(FLOW_TAG);
        // The flow's steps are added by a transaction of its own, run here before the first step.
        flow.getChildFragmentManager().executePendingTransactions();
        flow.addListener(this);
        flow.execute();
    }

    @Override
    public void onFinished(FragmentRef fragment) {
        notifyFinished();
    }
}
