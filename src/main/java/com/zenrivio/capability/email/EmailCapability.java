/*
 * Capability whose implementations return the user's address and free their held resources through
 * release.
 */
package com.zenrivio.capability.email;

import android.content.Context;

import com.zenrivio.capability.Capability;

/**
 * The user's e-mail address ("mfe:EmailCapability").
 */
public interface EmailCapability extends Capability {
    String getEmailAddress(Context context);

    void release();
}
