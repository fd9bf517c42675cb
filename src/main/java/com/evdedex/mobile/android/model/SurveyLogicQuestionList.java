package com.evdedex.mobile.android.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of visible questions.
 * It provides control of the number of visible questions and the real index of question
 */
public class SurveyLogicQuestionList extends ArrayList<SurveyQuestion> {

    /**
     * Cached count of visible questions; null means it must be recounted.
     */
    Integer size = null;

    public SurveyLogicQuestionList(Collection<? extends SurveyQuestion> collection) {
        super(collection);
        size();
    }

    public SurveyLogicQuestionList() {
    }

    /**
     * The index counts only visible questions: with visibility [yes, no, yes], get(1) returns the
     * third element. Past the last visible one it returns null.
     */
    @Override
    public SurveyQuestion get(int index) {
        int count = 0;
        SurveyQuestion question = null;
        for (SurveyQuestion q : this) {
            if (q.isVisible()) {
                if (index == count) {
                    question = q;
                    break;
                } else {
                    count++;
                }
            }
        }
        return question;
    }

    @Override
    public int size() {
        // The count is only rebuilt after invalidate, so visibility set on a question directly
        // stays unseen until then.
        if (size == null) {
            size = 0;
            for (SurveyQuestion q : this) {
                if (q.isVisible()) {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Changes question visibility to show\hide presentation
     *
     * @param logicId id of question
     * @param visible true if need to make visible, otherwise false
     */
    public void setQuestionVisibility(int logicId, boolean visible) {
        for (SurveyQuestion q : this) {
            if (q.getLogicId() == logicId) {
                q.setVisible(visible);
                // Only the first question with a matching logicId changes.
                invalidate();
                break;
            }
        }
    }

    /**
     * Returns real list size including invisible questions
     *
     * @return size of the list
     */
    public int getFullSize() {
        // For the example above this is 3 while size() is 2.
        return super.size();
    }

    /**
     * Invalidate current logic list to reflect changes
     */
    public void invalidate() {
        size = null;
        size();
    }
}
