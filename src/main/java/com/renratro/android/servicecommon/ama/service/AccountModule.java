package com.renratro.android.servicecommon.ama.service;

/**
 * The account calls of the account server (provisioning, enrolment, password).
 */
public class AccountModule
{
}
