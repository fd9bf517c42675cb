package com.zenrivio.sdk.framework.manager

/** The framework service ("mfe.sdkbuilder") that runs the SDK builders. */
interface SdkBuilderManager
