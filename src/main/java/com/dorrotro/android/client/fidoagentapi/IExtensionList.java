/*
 * Holds extensions by id, with their data and whether the receiver must support each one.
 */
package com.dorrotro.android.client.fidoagentapi;

import java.util.List;

/**
 * The extensions sent with each request.
 */
public interface IExtensionList {
    List<? extends IExtension> getExtensions();

    void addExtension(String extId, String extData, boolean requireSupport);

    void removeExtension(String extId);

    boolean isEmpty();
}
