/*
 * Keeps the registration task as a fragment under a fixed tag, so a recreated screen finds the
 * running task and only listens again instead of starting it twice. When the task reports back,
 * the stored activation state picks the next screen, and this screen closes either way.
 */
package com.zenrivio.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.zenrivio.plugin.PluginActivity;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.TaskObservable;
import com.zenrivio.registration.storage.RegistrationStorage;

/**
 * The silent registration screen (SilentRegistrationTask): when the registration ends, an
 * activated device goes to the dashboard, any other to the screen its caller named for a failure
 * (the action in "failure_intent").
 */
public class SilentRegistrationActivity extends PluginActivity implements TaskObservable.Listener {

    private static final String TASK_TAG = "silent_registration";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets back the task the fragment manager kept. The task is only
        // executed when it was added just now.
        SilentRegistrationTask task = (SilentRegistrationTask) getSupportFragmentManager().findFragmentByTag(TASK_TAG);
        boolean started = task != null;
        if (!started) {
            task = new SilentRegistrationTask();
            // commitNow attaches the task at once, so the listener and execute below act on an
            // added fragment.
            getSupportFragmentManager().beginTransaction().add(task, TASK_TAG).commitNow();
        }
        task.addListener(this);
        if (!started) {
            task.execute();
        }
    }

    @Override
    public void onTaskFinished(FragmentRef fragment) {
        if (RegistrationStorage.getInstance(this).isActivated()) {
            DashboardActivity.launch(this);
        } else {
            String failure = getIntent().getStringExtra("failure_intent");
            if (!TextUtils.isEmpty(failure)) {
                startActivity(IntentFactory.createIntent(this, failure));
            }
        }
        // Closes in every case, including when no failure screen was named.
        finish();
    }
}
