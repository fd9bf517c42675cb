package com.dramelin.sdk.callbacks;

import java.util.Map;

/**
 * The answer of the chat page to one call.
 */
public interface SDKOperationCallback<T> {
    void onSuccess(T result);

    void onError(Map<String, Object> details);

    /** The call was refused because the SDK is not initialised yet. */
    void onSDKNotInitializedError();
}
