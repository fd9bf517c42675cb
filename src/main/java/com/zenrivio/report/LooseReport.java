package com.zenrivio.report;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * 필드 이름/값 쌍으로 이루어진 레포트를 구현한다.
 * 이 레포트는 {@link StrictReport}와는 다르게 고정되지 않은 필드를 가진 레포트이다.
 *
 * {@link Map}이 가진 특성과 달리 필드가 삽입된 순서를 보장해 준다.
 *
 * {@link AbsReport}에서 내포된 메소드를 눈여겨 보길 바란다.
 *
 * @see Report
 * @see StrictReport
 */
public final class LooseReport extends AbsReport {
    private static final long serialVersionUID = -1396678200973047519L;
    
    /**
     * A list rather than a map keeps insertion order and allows the same field name more than
     * once.
     */
    private LinkedList<Map.Entry<String, String>> mFields = new LinkedList<Map.Entry<String, String>>();
    
    /**
     * {@link LooseReport}의 이름을 할당한다.
     * @param name 레포트 이름
     */
    public LooseReport(String name) {
        super(name);
    }
    
    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
    
    @Override
    public String getField(String fieldName) {
        // Returns the value of the earliest entry with this name, so later duplicates are never
        // returned here; null when no entry matches.
        Iterator<Map.Entry<String, String>> it = mFields.iterator();
        Map.Entry<String, String> item;
        while (it.hasNext()) {
            item = it.next();
            if (item.getKey().equals(fieldName)) {
                return item.getValue();
            }
        }
        
        return null;
    }
    
    @Override
    public Collection<Map.Entry<String, String>> getEntries() {
        // A read-only view backed by the live list, so it reflects later putField and clear calls.
        return Collections.unmodifiableCollection(mFields);
    }

    @Override
    public void putField(String fieldName, String fieldValue) {
        if (!isReadOnly()) {
            // Always appends, even when the name already exists. It does nothing once the report
            // is read-only.
            mFields.add(new AbstractMap.SimpleEntry<String, String>(fieldName, fieldValue));
        }
    }

    @Override
    public void clear() {
        if (!isReadOnly()) {
            mFields.clear();
        }
    }

    @Override
    public Report copy() {
        LooseReport cloned = (LooseReport) super.copy();
        // The new list lets the copy add or clear fields without touching this report; the entry
        // objects themselves are shared.
        cloned.mFields = new LinkedList<Map.Entry<String, String>>(mFields);
        
        return cloned;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(256);
        buf.append("LooseReport { super = ").append(super.toString())
           .append(", mFields = ").append(mFields).append(" }");
        
        return buf.toString();
    }
}
