package com.renratro.android.servicecommon.ama.survey.reporting;

import java.io.Serializable;

public class AppRatingOptions implements Serializable
{
	/**
	 * Within actionJson, these keys reference the property to adapt the gui/take action
	 */
	public static final String RATINGS_ACTION_COMMAND = "command";
	/**
	 * Keys looked up inside actionJson to read a property of the action.
	 */
	public static final String RATINGS_ACTION_TEXT = "text";
	public static final String RATINGS_ACTION_VALUE = "value";
	public static final String RATINGS_ACTION_EMPHASIS = "emphasis";
	
	/**
	 * <code>TEXT_MIN_LENGTH</code>: Min length of a text entry
	 */
	public static final String TEXT_MIN_LENGTH = "minLength";
	
	/**
	 * <code>TEXT_MAX_LENGTH</code>: Max length of text entry
	 */
	public static final String TEXT_MAX_LENGTH = "maxLength";
	
	/**
	 * <code>NO_VALUE</code>: In case of Default/Delay of Survey, where we
	 * can't send Question ID.
	 */
	public static final String NO_VALUE = "nil";
	
	private final int surveyQuestionId;
	
	private final int optionId;
	
	/**
	 * Kept as the raw JSON string; nothing here parses or checks it, and it may be null.
	 */
	private final String actionJson;
	
	private final SurveyQuestionTypes questionType;
	
	/**
	 * The type comes before actionJson here, unlike the field order; swapping arguments at call
	 * sites compiles only if types match.
	 */
	public AppRatingOptions(int questionId, int optionId, SurveyQuestionTypes type, 
							String actionJson)
	{
		super();
		
		this.surveyQuestionId = questionId;
		this.optionId = optionId; 
		this.actionJson = actionJson;
		this.questionType = type;
	}
	
	/**
	 * Final, so subclasses cannot change it. Each line starts with a newline and tab, so the
	 * output nests under a question when printed from Survey.
	 */
	@Override
	public final String toString()
	{
		StringBuilder buffer = new StringBuilder();
		
		// The option ID is printed under the label "Survey Properties ID".
		buffer.append("\n\tSurvey Properties ID: ").append(getOptionID());
		buffer.append("\n\tQuestion ID: ").append(getSurveyQuestionID());
		buffer.append("\n\tQuestion Type: ").append(getQuestionType());
		buffer.append("\n\tActionJson : ").append(getActionJson());
		
		return buffer.toString();
	}
	
	/**
	 * @return this options associated survey question ID
	 */
	public int getSurveyQuestionID()
	{
		return this.surveyQuestionId;
	}
	
	/**
	 * @return this option's ID
	 */
	public int getOptionID()
	{
		return this.optionId;
	}
	
	/**
	 * @return String JSON string representation of action properties
	 */
	public String getActionJson()
	{
		return this.actionJson;
	}
	
	public SurveyQuestionTypes getQuestionType()
	{
		return this.questionType;
	}
}
