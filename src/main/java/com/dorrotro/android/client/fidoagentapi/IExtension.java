package com.dorrotro.android.client.fidoagentapi;

/**
 * One extension sent with a request.
 */
public interface IExtension {
    String getId();

    String getData();

    boolean isFailIfUnknown();
}
