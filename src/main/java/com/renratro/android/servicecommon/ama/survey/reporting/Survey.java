package com.renratro.android.servicecommon.ama.survey.reporting;

import java.io.Serializable;
import java.util.List;

/**
 * Holds all the data of a parsed survey: its ID, its trigger and its questions.
 */
public final class Survey implements Serializable
{	
	// Property to send "survey has been taken"
	public static String PROPERTY_SURVEY_TAKEN_SHOW_NO_MORE = "survey_show_no_more";
	
	/**
	 * The int ID value of this survey. eg: 10
	 */
	private final int id;
	
	private final SurveyTrigger surveyTrigger;
	
	/**
	 * <code>questions</code> holds all the questions requiring feedback from the user
	 */
	private final List<SurveyQuestion2> questions;
	
	/**
	 * The question list is stored as passed, without copying, so later changes by the caller show
	 * through.
	 */
	public Survey(int surveyID, SurveyTrigger trigger, List<SurveyQuestion2> survey)
	{
		super();
		
		this.id = surveyID;
		this.surveyTrigger = trigger; 
		this.questions = survey;
	}
	
	@Override
	public final String toString()
	{
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("\nSurvey ID: ").append(id);
		// A null trigger is appended as the text "null".
		buffer.append(this.surveyTrigger);
		// Print out all the questions of this survey.
		if (null != this.questions)
		{
			// A null list prints no questions; numbering is 1-based, so index 0 prints "Question
			// 1:".
			for (int x = 0; x < this.questions.size(); x++)
			{
				SurveyQuestion2 question = this.questions.get(x);
				buffer.append("\nQuestion ").append(x + 1).append(":");
				buffer.append(question);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * @return this survey's ID
	 */
	public final int getID()
	{
		return this.id;
	}
	
	public final SurveyTrigger getSurveyTrigger()
	{
		return this.surveyTrigger;
	}
	
	/**
	 * Returns the stored list itself, not a copy.
	 */
	public final List<SurveyQuestion2> getQuestions()
	{
		return this.questions;
	}
}
