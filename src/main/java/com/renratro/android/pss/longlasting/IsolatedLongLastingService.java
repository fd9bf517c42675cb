package com.renratro.android.pss.longlasting;

/**
 * Adds nothing to LongLastingService; because analytics use the runtime class name, its events are
 * reported under its own name.
 */
public class IsolatedLongLastingService extends LongLastingService {

}
