package com.zenrivio.report;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * A named report made of field name/value pairs, sent through a ReportSession to the report
 * channels.
 */
public interface Report extends Cloneable, Serializable {
    String getName();

    void setName(String name);

    void setReadOnly();

    Report copy();

    Object clone() throws CloneNotSupportedException;

    String getField(String fieldName);

    Collection<Map.Entry<String, String>> getEntries();

    void putField(String fieldName, String fieldValue);

    void clear();
}
