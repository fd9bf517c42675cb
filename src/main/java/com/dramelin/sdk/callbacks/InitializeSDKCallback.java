package com.dramelin.sdk.callbacks;

import java.util.Map;

/**
 * The answer to initialize: the page initialised the SDK, refused to, or could not be loaded.
 */
public interface InitializeSDKCallback {
    void onSuccess(Void result);

    void onError(Map<String, Object> details);

    void onLoadSDKError();
}
