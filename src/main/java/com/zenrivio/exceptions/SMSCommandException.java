/*
 * Checked exception that carries an integer exception type and, optionally, an integer feature
 * code; the nested enum pairs four features with the flags 1 to 4.
 */
package com.zenrivio.exceptions;

public class SMSCommandException extends Exception {
    public enum Feature {
        FEATURE_LOCK(1),
        FEATURE_WIPE(2),
        FEATURE_LOCATE(3),
        FEATURE_MUGSHOT(4)
        ;

        private int flag;

        Feature(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }
    }
    private static final long serialVersionUID = -3670791675497835541L;
    private int m_ExceptionType;
    private int m_feature;

    /**
     * Leaves the feature code at 0, a value that none of the enum flags use.
     */
    public SMSCommandException (int type) {
        m_ExceptionType = type;
    }

    public SMSCommandException (int type, int feature) {
        m_ExceptionType = type;
        this.m_feature = feature;
    }

    public int getExceptionType () {
        return m_ExceptionType;
    }

    public int getFeature() {
        return m_feature;
    }
}
