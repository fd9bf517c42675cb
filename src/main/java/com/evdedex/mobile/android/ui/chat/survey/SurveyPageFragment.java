package com.evdedex.mobile.android.ui.chat.survey;

import androidx.fragment.app.Fragment;

/**
 * One page of a chat survey.
 */
public class SurveyPageFragment extends Fragment
{
    /** What a survey page asks of the survey that holds it. */
    public interface IOnSurveyCallback
    {
        void nextPage();

        void previousPage();

        void updatePagerCounter(int newCount);
    }
}
