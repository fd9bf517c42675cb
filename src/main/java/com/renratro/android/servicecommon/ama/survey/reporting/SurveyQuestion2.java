package com.renratro.android.servicecommon.ama.survey.reporting;

import java.util.List;

/**
 * The question type that surveys hold; the survey screens read it as a SurveyQuestion.
 */
public class SurveyQuestion2 extends SurveyQuestion
{
    public SurveyQuestion2(int id, SurveyQuestionTypes type, String text, boolean required,
            List<AppRatingOptions> options)
    {
        super(id, type, text, required, options);
    }
}
