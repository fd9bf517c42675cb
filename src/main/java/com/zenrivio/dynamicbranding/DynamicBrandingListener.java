package com.zenrivio.dynamicbranding;

/**
 * Hears how a branding lookup goes: its progress, its end (0: the branding was applied), a
 * failure or its cancellation.
 */
public interface DynamicBrandingListener {
    void onResult(int result);

    void onProgress(int percentage);

    void onFailure(int errcode);

    void onCancel();
}
