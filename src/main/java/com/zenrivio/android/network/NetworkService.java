package com.zenrivio.android.network;

import com.zenrivio.android.framework.FrameworkService;

/**
 * The framework's network service ("mfe.network"), which network features depend on.
 */
public class NetworkService implements FrameworkService {
}
