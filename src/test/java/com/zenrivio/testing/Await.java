package com.zenrivio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.app.SplashActivity;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.fragment.toolkit.TaskObservable;
import com.zenrivio.framework.resources.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.ref.Reference;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Waits for the event a test needs while the program's background work runs (CI runs on a busy machine). */
public final class Await {
    private Await() {
    }

    /** The counted AsyncTasks (see countAsyncTasks) not yet ended. */
    private static final AtomicInteger asyncTasks = new AtomicInteger();

    /** From now on (to the test's end) counts the AsyncTasks, which run on the serial executor as before. */
    public static void countAsyncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * Waits, without running the main looper, until the counted AsyncTasks have ended and posted
     * their results; fails after a minute.
     */
    public static void asyncTasksEnded() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; asyncTasks.get() > 0; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /**
     * Runs the main looper, its clock going on no faster than the real one (for the program's own
     * delays on the way), until done holds; fails after a minute.
     */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the main looper until the activity has started a screen for a result, and returns that. */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity) throws InterruptedException {
        // The last started screen comes first; one started without a result has request code -1.
        until(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            return next != null && next.requestCode >= 0;
        });
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Starts the splash and runs the main looper until its task chain has ended (or a step has
     * finished the splash); the splash then stays for the rest of its three seconds (looper time).
     * The chain waits for the framework, which is made ready first so that the chain ends within
     * those three seconds.
     */
    public static <T extends SplashActivity> T splashChain(Class<T> type, Intent intent) throws Exception {
        AppFramework.getInstance(RuntimeEnvironment.getApplication()).waitUntilInitialized();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        TaskFragment chain = (TaskFragment) controller.get().getFragmentManagerEx().findFragmentById(R.id.taskFragment).getFragment();
        taskEnd(chain, () -> controller.start().postCreate(null).resume().visible().topActivityResumed(true),
                () -> controller.get().isFinishing());
        return controller.get();
    }

    /** Runs start, which starts the task, then the main looper until the task has finished (or orElse holds). */
    public static void taskEnd(TaskFragment task, Runnable start, BooleanSupplier orElse) throws InterruptedException {
        AtomicBoolean ended = new AtomicBoolean();
        TaskObservable.Listener listener = fragment -> ended.set(true);
        task.addListener(listener);
        start.run();
        until(() -> ended.get() || orElse.getAsBoolean());
        // The task holds its listeners weakly.
        Reference.reachabilityFence(listener);
    }
}
