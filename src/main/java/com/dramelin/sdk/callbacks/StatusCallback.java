package com.dramelin.sdk.callbacks;

/**
 * The answer to the chat status.
 */
public interface StatusCallback extends SDKOperationCallback<String> {
}
