package com.zenrivio.utils;

import com.dorrotro.android.client.fidoagentapi.ResultType;

/**
 * Immutable pairing of a number with its source. resultType is null when the two-argument
 * constructor is used.
 */
public class MdnWithSource {

    public enum Source {
        FIDO,
        ANDROID,
        MOCK_MDN,
        NO_NUMBER,
    }

    private final String mdnNumber;
    private final Source source;
    private final ResultType resultType;

    public MdnWithSource(String mdnNumber, Source source) {
        this(mdnNumber, source, null);
    }

    public MdnWithSource(String mdnNumber, Source source, ResultType resultType) {
        this.mdnNumber = mdnNumber;
        this.source = source;
        this.resultType = resultType;
    }

    public String getMdnNumber() {
        return mdnNumber;
    }

    public Source getSource() {
        return source;
    }

    public ResultType getResultType() {
        return resultType;
    }

    /**
     * resultType is not included.
     */
    @Override
    public String toString() {
        return "MdnWithSource{" +
                "mdnNumber='" + mdnNumber + '\'' +
                ", source=" + source +
                '}';
    }
}
