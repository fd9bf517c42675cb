package com.renratro.android.verizon.vmsp.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renratro.android.verizon.vmsp.task.TaskResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFailureDialogTest
{
    /** On screen, a failed try leaves the failure shown; a successful one shows the success, whose close passes it on. */
    @Test
    public void showsTheSuccessOnlyForASuccessfulTry()
    {
        UpgradeFailureDialog screen = Robolectric.buildActivity(UpgradeFailureDialog.class).setup().get();
        screen.onTaskResult(TaskResult.RESULT_FAILED);
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.onTaskResult(TaskResult.RESULT_SUCCESS);
        Intent success = shadowOf(screen).getNextStartedActivity();
        assertEquals(UpgradeSuccessfulDialog.class.getName(), success.getComponent().getClassName());
        shadowOf(screen).receiveResult(success, TaskResult.RESULT_SUCCESS, null);
        assertEquals(TaskResult.RESULT_SUCCESS, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
