/*
 * Holds one language code, a hash string and a string-to-string map, serializable as a unit.
 * Equality and hash code both cover all three fields, and clear() resets them all.
 */
package com.evdedex.mobile.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LocalizedStrings implements Serializable {

    /**
     * Fixed serial version, so changing it makes earlier serialized instances fail to deserialize.
     */
    static final long serialVersionUID = 12121212L;

    String lang;

    String stringHash;
    /**
     * setStringsMap stores the given map itself, so the caller and this object share it.
     */
    Map<String, String> stringsMap = new HashMap<String, String>();

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Map<String, String> getStringsMap() {
        return stringsMap;
    }

    public void setStringsMap(Map<String, String> stringsMap) {
        this.stringsMap = stringsMap;
    }

    public String getStringHash() {
        return stringHash;
    }

    public void setStringHash(String stringHash) {
        this.stringHash = stringHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalizedStrings)) {
            return false;
        }

        LocalizedStrings that = (LocalizedStrings) o;

        // Null-safe comparison: two null fields count as equal, which holds for all three fields.
        if (lang != null ? !lang.equals(that.lang) : that.lang != null) {
            return false;
        }
        if (stringHash != null ? !stringHash.equals(that.stringHash) : that.stringHash != null) {
            return false;
        }
        return !(stringsMap != null ? !stringsMap.equals(that.stringsMap) : that.stringsMap != null);

    }

    @Override
    public int hashCode() {
        // Null fields contribute 0, and each step multiplies by 31, matching the fields that
        // equals compares.
        int result = lang != null ? lang.hashCode() : 0;
        result = 31 * result + (stringHash != null ? stringHash.hashCode() : 0);
        result = 31 * result + (stringsMap != null ? stringsMap.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LocalizedStrings{" +
                "lang='" + lang + '\'' +
                ", stringHash='" + stringHash + '\'' +
                ", stringsMap=" + stringsMap +
                '}';
    }

    public void clear() {

        stringHash = null;
        // Empties the map in place, so any reference obtained from getStringsMap is emptied too.
        stringsMap.clear();
        lang = null;
    }

}
