package com.dramelin.sdk.callbacks;

/**
 * The answer to the sign-in.
 */
public interface SignInSDKCallback extends SDKOperationCallback<Void> {
}
