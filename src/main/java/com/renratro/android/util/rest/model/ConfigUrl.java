/*
 * A mutable holder for one configuration entry: a name, value and state, and two expiration
 * fields, all set and read through plain getters and setters. toString prints every field on one
 * bracketed line, with the string fields quoted.
 */
package com.renratro.android.util.rest.model;

/**
 * Model class that holds configuration information.
 */
public class ConfigUrl {

    private String configName;

    private String configValue;

    private String configState;

    /**
     * An int kept apart from the long expirationDate; the code gives neither field a unit.
     */
    private int expirationTime;

    private long expirationDate;


    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigValue() {
        return configValue;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }

    public String getConfigState() {
        return configState;
    }

    public void setConfigState(String configState) {
        this.configState = configState;
    }

    public int getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(int expirationTime) {
        this.expirationTime = expirationTime;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Override
    public String toString() {
        // A null string field prints as null inside the quotes, for example configValue: "null".
        StringBuilder s = new StringBuilder();

        s.append( "[configName: \"" ).append( configName ).append( "\", " );
        s.append( "configValue: \"" ).append( configValue ).append( "\", " );
        s.append( "configState: \"" ).append( configState ).append( "\", " );
        s.append( "expirationTime: " ).append( expirationTime ).append( ", " );
        s.append( "expirationDate: " ).append( expirationDate ).append( "]" );

        return s.toString();
    }
}
