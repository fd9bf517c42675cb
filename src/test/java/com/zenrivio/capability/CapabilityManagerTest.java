/*
 * Verifies that initializing the framework registers capabilities under "mfe:" names and storage
 * agents under their names, and that an unknown name returns null. The e-mail check expects the
 * address to come from accounts of type com.google, passing over a name that isn't an address.
 * Once a value is stored under "user_email" in DataStorage, that stored value must win.
 */
package com.zenrivio.capability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import android.content.Context;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.android.storage.ConfigStorage;
import com.ixsarix.dataStorage.DataStorage;
import com.zenrivio.capability.badge.BadgeCapability;
import com.zenrivio.capability.email.EmailCapability;
import com.zenrivio.capability.telephony.TelephonyCapability;
import com.zenrivio.registration.storage.PermissionBitmask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CapabilityManagerTest {
    @Test
    public void theFrameworkListRegistersCapabilitiesAndStorageAgents() {
        Context context = RuntimeEnvironment.getApplication();
        // Must run before any lookup; every assertion below relies on the registrations it makes.
        Framework.getInstance(context).ensureInitialized();

        // Each lookup uses a fresh CapabilityManager, so the registrations must outlive any one
        // manager instance.
        Capability badge = new CapabilityManager(context).getCapability("mfe:badge");
        assertTrue(badge instanceof BadgeCapability);
        // Neither launcher's badge provider is on this device.
        assertFalse(badge.isSupported());
        assertNull(new CapabilityManager(context).getCapability("mfe:none"));
        assertTrue(new CapabilityManager(context).getCapability("mfe:TelephonyCapability") instanceof TelephonyCapability);

        // Storage agents are registered by name too; PermissionBitmask.NAME must resolve to a
        // PermissionBitmask.
        assertTrue(new ConfigStorage(context).getStorage(PermissionBitmask.NAME) instanceof PermissionBitmask);

        // The e-mail capability: a Google account's address unless one is stored.
        EmailCapability email = (EmailCapability) new CapabilityManager(context).getCapability("mfe:EmailCapability");
        AccountManager accounts = AccountManager.get(context);
        // The first account's name has no address form, so the capability is expected to skip it
        // and return the second one.
        shadowOf(accounts).addAccount(new Account("not an address", "com.google"));
        shadowOf(accounts).addAccount(new Account("user@example.com", "com.google"));
        assertEquals("user@example.com", email.getEmailAddress(context));
        // With a value stored under "user_email", the stored address replaces the account address.
        DataStorage.getInstance(context).putString("user_email", "stored@example.com");
        assertEquals("stored@example.com", email.getEmailAddress(context));
    }
}
