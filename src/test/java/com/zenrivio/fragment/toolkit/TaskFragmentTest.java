package com.zenrivio.fragment.toolkit;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.fragment.FragmentRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskFragmentTest {
    private Step.Listener stepListener;

    public static class RunTask extends TaskFragment {
        int runs;

        @Override
        public void runTask() {
            runs++;
            finishTask();
        }
    }

    public static class NothingToDo extends TaskFragment {
    }

    @Test
    public void executeReachesTheOverriddenHookAndFinishingTellsEveryListener() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RunTask task = new RunTask();
        activity.getSupportFragmentManager().beginTransaction().add(task, "task").commitNow();

        final List<String> heard = new ArrayList<String>();
        Step.Listener step = new Step.Listener() {
            @Override public void onFinished(FragmentRef f) { heard.add("step"); }
        };
        TaskObservable.Listener observer = new TaskObservable.Listener() {
            @Override public void onTaskFinished(FragmentRef f) { heard.add("task"); }
        };
        TaskFragment.OnStepFinishedListener splash = new TaskFragment.OnStepFinishedListener() {
            @Override public void onStepFinished(FragmentRef f) { heard.add("splash"); }
        };
        task.addListener(step);
        task.addListener(observer);
        task.setOnStepFinishedListener(splash);

        task.startTasks();
        assertEquals(1, task.runs);
        // Listeners hear of the end later, on the main thread.
        assertEquals(0, heard.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, heard.size());
        assertEquals("task", heard.get(0));
    }

    @Test
    public void aTaskThatOverridesNoHookFinishesAtOnce() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NothingToDo task = new NothingToDo();
        activity.getSupportFragmentManager().beginTransaction().add(task, "task").commitNow();
        final FragmentRef[] finished = new FragmentRef[1];
        // Listeners are held weakly: the test keeps this one, as a host keeps itself.
        stepListener = new Step.Listener() {
            @Override public void onFinished(FragmentRef f) { finished[0] = f; }
        };
        task.addListener(stepListener);
        task.execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(task, finished[0].getFragment());
    }
}
