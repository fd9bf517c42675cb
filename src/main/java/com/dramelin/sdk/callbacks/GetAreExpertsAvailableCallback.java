package com.dramelin.sdk.callbacks;

/**
 * The answer to whether experts are available.
 */
public interface GetAreExpertsAvailableCallback extends SDKOperationCallback<Boolean> {
}
