/*
 * Rewrites reports according to a mapping read from the XML attributes "name" and "field". The
 * name part picks the report this adapter is for and can rename it, or reject it with a leading
 * "!". The field list keeps, renames or drops fields. apply() checks in order: rejection returns
 * null, no rename and no field list returns the input itself, otherwise a copy is renamed and its
 * fields rebuilt. Each step is a protected method that can be overridden on its own.
 */
package com.zenrivio.report;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class ReportAdapter {
    private final String name;
    private final String targetName;
    
    private final boolean wildcard;
    private final Map<String, String> fieldMap;
    
    public ReportAdapter(Context context, AttributeSet attrs) {
        // name is the part before the colon; targetName is the part after it, "!" for a leading
        // "!", or null when there is no colon.
        Pair<String, String> pr = parseMapping(attrs.getAttributeValue(null, "name"));
        name = pr.first;
        targetName = pr.second;
        
        String fields = attrs.getAttributeValue(null, "field");
        if (fields == null) {
            wildcard = true;
            fieldMap = null;
        } else {
            Map<String, String> map = new HashMap<String, String>();
            boolean asterisk = false;
            for (String field : fields.split(",")) {
                pr = parseMapping(field);
                if ("*".equals(pr.first)) {
                    asterisk = true;
                } else {
                    map.put(pr.first, pr.second);
                }
            }
            wildcard = asterisk;
            // Example: field="*,!pin,id:userId" gives wildcard true and map {pin:"!",
            // id:"userId"}; field="*" alone leaves fieldMap null, so fields are not rewritten.
            fieldMap = asterisk && (map.size() == 0) ? null : map;
        }
    }
    
    public String getName() {
        return name;
    }
    
    public Report apply(Report in) {
        if (!isAccepted(in)) {
            return null;
        }
        if (!needsRewrite(in)) {
            // Callers may get the very same instance back, not a copy.
            return in;
        }
        
        // For AbsReport subclasses the copy has its own field storage and a cleared read-only
        // flag, so renaming and clearing it work and leave the input untouched.
        Report out = copyReport(in);
        applyName(in, out);
        applyFields(in, out);
        return out;
    }

    protected boolean isAccepted(Report report) {
        return !("!".equals(targetName));
    }

    protected boolean needsRewrite(Report report) {
        return (targetName != null) || (fieldMap != null);
    }

    protected Report copyReport(Report report) {
        return report.copy();
    }

    protected void applyName(Report in, Report out) {
        if (targetName != null) {
            out.setName(targetName);
        }
    }

    protected void applyFields(Report in, Report out) {
        if (fieldMap != null) {
            // Fields are rebuilt from the input's entries; with the example mapping pin is
            // dropped, id becomes userId, and without "*" any key absent from the map is dropped.
            out.clear();
            String value, key;
            for (Map.Entry<String, String> entry : in.getEntries()) {
                key = entry.getKey();
                if (wildcard || fieldMap.containsKey(key)) {
                    value = fieldMap.get(key);
                    if ("!".equals(value)) {
                        continue;
                    }
                    if (value != null) {
                        key = value;
                    }
                    out.putField(key, entry.getValue());
                }
            }
        }
    }

    private static final Pair<String, String> parseMapping(String spec) {
        String[] parts = spec.split(":");
        
        String key = parts[0].trim();
        String value;
        // A "!" prefix means drop or reject; any ":" part after it is ignored.
        if (key.startsWith("!")) {
            key = key.substring(1).trim();
            value = "!";
        } else {
            value = (parts.length > 1) ? parts[1].trim() : null;
        }
        return new Pair<String, String>(key, value);
    }
}
