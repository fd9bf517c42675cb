/*
 * A single survey question: its label, kind, validation, order, logic id, visibility and the
 * answer given. Survey sorts its questions by order, hides those whose logic id is listed as
 * hidden, and detects answers through lastValue and selectedPos. Answer entries are kept in their
 * natural sorted order.
 */
package com.evdedex.mobile.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One question of a chat survey: its label, kind, answer entries and the answer given.
 */
public class SurveyQuestion implements Serializable
{
    public enum Type
    {
        TEXT_FIELD, TEXT_AREA, DROPDOWN, RADIO_BUTTON, CHECKBOX
    }

    private String id;
    private String label;
    private String lastValue;
    private String validation;
    /**
     * Survey sorts questions by this value in ascending order.
     */
    private int order;
    /**
     * Survey compares this against its list of hidden logic ids to decide whether the question
     * starts visible.
     */
    private int logicId;
    private boolean mandatory;
    /**
     * Starts true; Survey.setQuestionsInOrder overwrites it for every question it sorts.
     */
    private boolean visible = true;
    /**
     * -1 means nothing chosen; Survey.isNewAnswers treats any other value as an answer.
     */
    private int selectedPos = -1;
    /**
     * Starts as a text field, the same kind used for unknown type names.
     */
    private Type type = Type.TEXT_FIELD;
    private List<AnswerEntry> entries = new ArrayList<AnswerEntry>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getLastValue() { return lastValue; }
    public void setLastValue(String value) { this.lastValue = value; }
    public String getValidation() { return validation; }
    public void setValidation(String validation) { this.validation = validation; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public int getLogicId() { return logicId; }
    public void setLogicId(int logicId) { this.logicId = logicId; }
    public boolean isMandatory() { return mandatory; }
    public void setMandatory(boolean mandatory) { this.mandatory = mandatory; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public int getSelectedPos() { return selectedPos; }
    public void setSelectedPos(int pos) { this.selectedPos = pos; }
    public Type getType() { return type; }
    public List<AnswerEntry> getEntries() { return entries; }

    /** The server's type name ("text_field", "dropdown", ...); an unknown one is a text field. */
    public void setType(String type)
    {
        try
        {
            // Matches by upper-casing in the US locale: "dropdown" gives DROPDOWN and
            // "radio_button" gives RADIO_BUTTON. A null type throws NullPointerException, which
            // this catch does not handle.
            this.type = Type.valueOf(type.toUpperCase(java.util.Locale.US));
        }
        catch (IllegalArgumentException e)
        {
            // An unknown name such as "slider" makes valueOf throw, and the question falls back to
            // a text field.
            this.type = Type.TEXT_FIELD;
        }
    }

    @SuppressWarnings("unchecked")
    public void setEntriesInOrder(List<AnswerEntry> entries)
    {
        // Copies the list first, so the caller's list is neither sorted nor shared.
        this.entries = new ArrayList<AnswerEntry>(entries);
        // The raw cast sorts by AnswerEntry's own natural ordering.
        Collections.sort((List) this.entries);
    }
}
