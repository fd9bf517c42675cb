package com.zenrivio.android.sdk.builder;

import com.zenrivio.sdk.framework.builder.BaseSdkBuilder;

/**
 * An SDK builder manager that SDK builders can be added to.
 */
public interface SdkBuilderRegistry {
    void addSdkBuilder(BaseSdkBuilder sdkBuilder);
}
