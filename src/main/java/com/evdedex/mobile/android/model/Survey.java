package com.evdedex.mobile.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A chat survey (before, after or instead of a chat): its questions in order, and the page the
 * visitor is on (page 0 is the header, page n the n-th visible question).
 */
public class Survey implements Serializable
{
    public static final String PRE_CHAT_SURVEY_PARAMS_NAME = "pre_chat_survey";

    public enum SurveyTypes
    {
        PRECHAT, POSTCHAT, OFFLINE
    }

    private int id;
    private String header;
    private SurveyTypes type;
    private int pagePosition;
    private SurveyLogicQuestionList questions = new SurveyLogicQuestionList();

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getHeader() { return header; }
    public void setHeader(String header) { this.header = header; }
    public SurveyTypes getType() { return type; }
    public void setType(SurveyTypes type) { this.type = type; }
    public int getPagePosition() { return pagePosition; }
    public void setPagePosition(int position) { this.pagePosition = position; }
    public SurveyLogicQuestionList getQuestions() { return questions; }

    /** Sorts the questions by their order; those whose logic id is hidden start invisible. */
    public void setQuestionsInOrder(List<SurveyQuestion> questions, ArrayList<Integer> hiddenLogicIds)
    {
        List<SurveyQuestion> sorted = new ArrayList<SurveyQuestion>(questions);
        Collections.sort(sorted, new Comparator<SurveyQuestion>()
        {
            @Override
            public int compare(SurveyQuestion a, SurveyQuestion b)
            {
                return a.getOrder() - b.getOrder();
            }
        });
        for (SurveyQuestion question : sorted)
        {
            question.setVisible(hiddenLogicIds == null || !hiddenLogicIds.contains(question.getLogicId()));
        }
        this.questions = new SurveyLogicQuestionList(sorted);
    }

    /** The number of question pages (visible questions). */
    public int getSize()
    {
        return questions.size();
    }

    /** The question of the current page; null on the header page. */
    public SurveyQuestion getCurrentQuestion()
    {
        return pagePosition > 0 && pagePosition <= questions.size() ? questions.get(pagePosition - 1) : null;
    }

    /** Whether the visitor answered any question. */
    public boolean isNewAnswers()
    {
        for (SurveyQuestion question : questions)
        {
            if ((question.getLastValue() != null && !question.getLastValue().isEmpty()) || question.getSelectedPos() != -1)
            {
                return true;
            }
        }
        return false;
    }
}
