package com.zenrivio.report;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 다수의 쌍으로 구성된 필드 이름과 값으로 구현되어야 하는 레포트를 구현한다.
 *
 * 필드의 보관을 위해 {@link Map}을 이용하기 때문에 필드 이름마다 하나의 값만 보관되며,
 * 필드의 순서는 보장되지 않는다.
 *
 * {@link AbsReport}에서 내포된 메소드를 보길 바란다.
 *
 * @see Report
 * @see LooseReport
 */
public final class StrictReport extends AbsReport {
    private static final long serialVersionUID = -5443751235723171722L;
    
    /**
     * A map keeps one value per field name and no order; a later putField replaces the earlier
     * value.
     */
    private Map<String, String> mFields = new HashMap<String, String>();
    
    /**
     * {@link StrictReport}의 관점에서 이름을 할당한다.
     * @param name 레포트의 이름
     */
    public StrictReport(String name) {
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
        return mFields.get(fieldName);
    }
    
    @Override
    public Collection<Map.Entry<String, String>> getEntries() {
        // A read-only view backed by the live entry set, so it reflects later changes and follows
        // the HashMap iteration order.
        return Collections.unmodifiableCollection(mFields.entrySet());
    }

    @Override
    public void putField(String fieldName, String fieldValue) {
        if (!isReadOnly()) {
            // Writes are silently ignored once the report is read-only.
            mFields.put(fieldName, fieldValue);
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
        StrictReport cloned = (StrictReport) super.copy();
        // A new map gives the copy its own fields, so it can be cleared or extended without
        // affecting this report.
        cloned.mFields = new HashMap<String, String>(mFields);
        
        return cloned;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(256);
        buf.append("StrictReport { super = ").append(super.toString())
           .append(", mFields = ").append(mFields).append(" }");
        
        return buf.toString();
    }
}
