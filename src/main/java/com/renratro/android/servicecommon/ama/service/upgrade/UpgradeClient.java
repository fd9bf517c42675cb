/*
 * Contract for reporting an upgrade: canUpgrade says whether a report applies, getSessionId gives
 * the client's session id, and performUpgrade sends the report and returns its result.
 */
package com.renratro.android.servicecommon.ama.service.upgrade;

import android.content.Context;

import com.renratro.android.servicecommon.ama.service.models.UpgradeParameters;
import com.renratro.android.servicecommon.ama.service.models.UpgradeResult;

/**
 * Tells the account server that the program was upgraded.
 */
public interface UpgradeClient
{
    boolean canUpgrade(Context context);

    String getSessionId();

    UpgradeResult performUpgrade(Context context, UpgradeParameters parameters);
}
