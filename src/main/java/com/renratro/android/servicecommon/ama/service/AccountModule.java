package com.renratro.android.servicecommon.ama.service;

/**
 * The account calls of the account server (provisioning, enrolment, password).
 */
public class AccountModule
{
    /**
     * Sets the account's password (the PIN). Without the old password (null) the new one must be
     * the account's PIN itself: that is how the lock screen checks the PIN typed to unlock.
     */
    public void changePassword(String oldPassword, String newPassword, boolean notifyServer)
            throws com.renratro.android.servicecommon.ama.exception.LoginException
    {
        com.renratro.android.app.settings.AppSettings settings = com.renratro.android.app.settings.AppSettings
                .getInstance(com.renratro.android.common.application.BaseApplication.getInstance());
        String pin = settings.getPin();
        String expected = oldPassword != null ? oldPassword : newPassword;
        if (pin == null || !pin.equals(expected))
        {
            throw new com.renratro.android.servicecommon.ama.exception.LoginException("Wrong password");
        }
        settings.setPin(newPassword);
    }
}
