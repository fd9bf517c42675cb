package com.zenrivio.report;

/**
 * 레포트의 기본 특성을 구현한 추상 클래스이다.
 *
 * {@link StrictReport}나 {@link LooseReport}에 대해서 included methods는
 * 관심을 가져라.
 *
 * @see StrictReport
 * @see LooseReport
 */
abstract class AbsReport implements Report {
    /**
     * Clones and copies come from copy(), so a clone is writable again and gets each subclass's
     * own field copy.
     */
    private static final long serialVersionUID = -8866045847045676299L;
    
    private String mName;
    private boolean mReadOnly = false;
    
    /**
     * 이름이 name인 레포트를 초기화한다.
     * @param name 레포트의 이름을 필드에 할당한다.
     */
    public AbsReport(String name) {
        mName = name;
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
    
    @Override
    public final String getName() {
        return mName;
    }

    @Override
    public final void setName(String name) {
        // Renaming a read-only report is silently ignored; no exception is thrown.
        if (!isReadOnly()) {
            mName = name;
        }
    }

    @Override
    public final void setReadOnly() {
        mReadOnly = true;
    }

    @Override
    public Report copy() {
        try {
            // super.clone() is shallow, so subclasses must replace their field containers after
            // calling this.
            AbsReport cloned = (AbsReport)super.clone();
            // The read-only lock is not inherited, so the copy can be edited even when the source
            // is locked.
            cloned.mReadOnly = false;
            return cloned;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * 레포트의 읽기 전용 플래그를 반환 한다.
     *
     * @see Report#setReadOnly()
     * @return 읽기 전용이면 true를 반환한다.
     */
    protected final boolean isReadOnly() {
        return mReadOnly;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(128);
        buf.append("{ mName = ").append(mName)
           .append(", mReadOnly = ").append(mReadOnly).append(" }");
        
        return buf.toString();
    }
}
