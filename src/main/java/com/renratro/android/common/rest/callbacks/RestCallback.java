package com.renratro.android.common.rest.callbacks;

import com.renratro.android.common.rest.model.RestResponse;

/**
 * Told the result of a request to the account server (on the main thread).
 */
public interface RestCallback
{
    void onResult(RestResponse response);
}
