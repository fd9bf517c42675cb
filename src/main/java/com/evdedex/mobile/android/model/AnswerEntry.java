/*
 * Holds one answer option: its label, whether it is checked, its position and a list of integer
 * ids. Entries sort by order, ascending. Two entries are equal only when all four fields match.
 * hashCode is built from the same four fields, so equal entries hash alike in hash-based
 * collections.
 */
package com.evdedex.mobile.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnswerEntry implements Serializable, Comparable {

  private static final long serialVersionUID = 0;

  String label;  
  boolean checked = false;
  /**
   * -1 marks an entry built without an explicit position, so compareTo puts such entries ahead of
   * any entry with order 0 or more.
   */
  int order = -1;
  List<Integer> showLogicId = new ArrayList<Integer>();
  
  
  public AnswerEntry() {
    
  }
  
  public AnswerEntry(String label, boolean checked, int order, List<Integer> showLogicId) {
    this.label = label;
    this.checked = checked;
    this.order = order;
    this.showLogicId = showLogicId;
  }

  public AnswerEntry(String label) {
    this.label = label;
  }
  
  public String getLabel() {
    return label;
  }
  
  
  public boolean isChecked() {
    return checked;
  }

  public int getOrder() {
    return order;
  }

  public List<Integer> getShowLogicId() {
    return showLogicId;
  }

  public void setLabel(String label) {
    this.label = label;
  }
  
  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public void setShowLogicId(List<Integer> showLogicId) {
    // A null argument is ignored, so the list is never replaced with null; equals and hashCode
    // call methods on it directly.
    if (showLogicId!=null) { // clear it with an empty array
      this.showLogicId = showLogicId;
    }
  }

  @Override
  public int compareTo(Object another) {
    // The difference of the two orders gives the sign. For example, order 2 against order 5 yields
    // -3, so this entry sorts first. The cast means comparing with anything other than an
    // AnswerEntry throws ClassCastException.
    return order - ((AnswerEntry)another).order;
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AnswerEntry)) return false;

    AnswerEntry answerEntry = (AnswerEntry)o;

    if (checked != answerEntry.checked) return false;
    if (order != answerEntry.order) return false;
    if (!label.equals(answerEntry.label)) return false;
    return showLogicId.equals(answerEntry.showLogicId);

  }

  @Override
  public int hashCode() {
    int result = label.hashCode();
    result = 31 * result + (checked ? 1 : 0);
    result = 31 * result + order;
    result = 31 * result + showLogicId.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "AnswerEntry{" +
        "label='" + label + '\'' +
        ", checked=" + checked +
        ", order=" + order +
        ", showLogicId=" + showLogicId +
        '}';
  }
}
