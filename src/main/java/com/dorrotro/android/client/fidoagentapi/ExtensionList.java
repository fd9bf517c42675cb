/*
 * Holds extension entries (id, data and a fail-if-unknown flag) in insertion order, and keeps at
 * most one entry per id when entries are added through addExtension, because each add first
 * removes any entry with the same id. The builder helpers return this so calls can be chained.
 * Lookup and removal scan the list in order and act on the first entry whose id is equal.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class ExtensionList implements IExtensionList {
    public static final String BIOMETRIC_OPTIONS_EXT_ID = "dorrotro.auth.biometric_options";
    public static final String FILTER_CHAIN_EXT_ID = "dorrotro.AuthenticatorFilterChain";
    public static final String LOCATION_SIGNAL_EXT_ID = "dorrotro.uaf.location";
    public static final String MANAGE_EXT_ID = "dorrotro.manageAuthenticator";
    public static final String PROMPT_EXT_ID = "dorrotro.prompt";
    /**
     * The no-argument constructor starts this as an empty ArrayList. The list constructor uses the
     * caller's list object itself, so later changes through either reference are seen by both.
     */
    private List<Extension> extensions;

    public ExtensionList() {
        extensions = new ArrayList();
    }

    /**
     * The fallback text is turned into UTF-8 bytes and then into URL-safe Base64 with no padding
     * and no line breaks. It is stored under a fixed id with the fail flag false, so a second call
     * replaces the first value.
     */
    public ExtensionList addFallbackExtension(String fallback) {
        String fallbackId = "dorrotro.fallback";
        // For example, "hi" encodes to "aGk", with no trailing "=" and no newline.
        String fallbackBase64String = new String(Base64.encode(fallback.getBytes(Charsets.utf8Charset), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), Charsets.utf8Charset);
        addExtension(fallbackId, fallbackBase64String, false);
        return this;
    }

    /**
     * Adds an entry with empty data; calling this again replaces the earlier entry instead of
     * adding a duplicate.
     */
    public ExtensionList addShowWhenLockedExtension() {

        addExtension("dorrotro.showWhenLocked", "", false);
        return this;
    }

    /**
     * Returns the live list, so a caller who changes it changes this object too.
     */
    public List<Extension> getExtensions() {
        return this.extensions;
    }

    public boolean isEmpty() {
        return this.extensions.isEmpty();
    }

    /**
     * Returns as soon as one entry is removed, so the for-each loop never goes on over a list it
     * has just changed, which would raise ConcurrentModificationException. Only the first match is
     * removed.
     */
    public void removeExtension(String extId) {
        if (this.extensions != null) {
            for (Extension extension : this.extensions) {
                if (extension.getId().equals(extId)) {
                    this.extensions.remove(extension);
                    return;
                }
            }
        }
    }

    /**
     * Removing before adding means that re-adding an existing id moves it to the end of the list
     * with the new data and flag.
     */
    public void addExtension(String extId, String extData, boolean requireSupport) {
        removeExtension(extId);
        Extension extension = new Extension();
        extension.id = extId;
        extension.data = extData;
        extension.fail_if_unknown = requireSupport;
        this.extensions.add(extension);
    }

    public ExtensionList(List<Extension> extensions) {
        this.extensions = extensions;
    }

    /**
     * Returns the first entry with an equal id, or null when nothing matches or the list is null.
     */
    public Extension getExtension(String extId) {
        if (this.extensions != null) {
            for (Extension extension : this.extensions) {
                if (extension.getId().equals(extId)) {
                    return extension;
                }
            }
        }
        return null;
    }
}
