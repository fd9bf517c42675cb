/*
 * Checks the app-feedback dialog's two outcomes. A tap on the like image opens the dialog tagged
 * with the positive-feedback string and removes the asking dialog. A tap on the dislike image
 * opens the one tagged with the negative-feedback string. The main looper is drained after each
 * show and each tap, because both dialog transactions complete there.
 */
package com.zenrivio.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavevex.suite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppFeedBackDialogFragmentTest {

    @Test
    public void aLikeLeadsToTheRatingDialogAndADislikeToTheFeedbackOne() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppFeedBackDialogFragment ask = new AppFeedBackDialogFragment();
        // The tag "ask" is used to confirm below that this dialog was removed after the tap.
        ask.show(activity.getSupportFragmentManager(), "ask");
        ShadowLooper.idleMainLooper();
        ask.getDialog().findViewById(R.id.likeAppImage).performClick();
        ShadowLooper.idleMainLooper();
        Fragment positive = activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.positive_feedback_dialog));
        assertNotNull(positive);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ask"));

        // A second dialog can reuse the tag "ask" because the first one is gone.
        AppFeedBackDialogFragment again = new AppFeedBackDialogFragment();
        again.show(activity.getSupportFragmentManager(), "ask");
        ShadowLooper.idleMainLooper();
        again.getDialog().findViewById(R.id.dislikeAppImage).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.negative_feedback_dialog)));
    }
}
