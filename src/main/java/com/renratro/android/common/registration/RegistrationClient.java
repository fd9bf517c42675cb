/*
 * Holds the AccountService and AmaFlowService passed to its constructor. Both references are final
 * and set once, and the class defines no other members.
 */
package com.renratro.android.common.registration;

import com.renratro.android.servicecommon.ama.service.AccountService;
import com.renratro.android.servicecommon.ama.service.AmaFlowService;

/**
 * Registers the device with the support data service.
 */
public class RegistrationClient
{
    private final AccountService accountService;
    private final AmaFlowService amaFlowService;

    public RegistrationClient(AccountService accountService, AmaFlowService amaFlowService)
    {
        this.accountService = accountService;
        this.amaFlowService = amaFlowService;
    }
}
