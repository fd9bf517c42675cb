/*
 * Checks that IdentityStorage keeps its values in config storage registered through a
 * DWMConfigStorageAgent, with TestKeyStore supplying keys in memory. The stored preferences must
 * hold data but no email in clear text.
 */
package com.zenrivio.identity.utils.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.identity.testing.TestKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityStorageTest {

    @Test
    public void identityStateLivesInTheEncryptedConfigOfItsAgent() {
        // Installed first, so any AndroidKeyStore lookup made while the agent and storage are set
        // up finds the test provider.
        TestKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        ConfigStorage.registerAgent(context, new DWMConfigStorageAgent(context, null));
        IdentityStorage storage = IdentityStorage.getInstance(context);
        storage.setPrimaryEmail("ann@example.org");
        // Setting a second email keeps the first one as the previous primary email.
        storage.setPrimaryEmail("bob@example.org");
        assertEquals("bob@example.org", storage.getPrimaryEmail());
        assertEquals("ann@example.org", storage.getPreviousPrimaryEmail());
        storage.setMonitoringStatus("Enabled");
        assertTrue(storage.isMonitoringEnabled());
        // The raw preferences file must have more than 20 characters of content yet not contain
        // the email in clear text, which shows the values are stored encrypted.
        String raw = context.getSharedPreferences(IdentityPreferences.NAME, Context.MODE_PRIVATE).getAll().toString();
        assertTrue(raw.length() > 20);
        assertFalse(raw.contains("bob@example.org"));
    }
}
