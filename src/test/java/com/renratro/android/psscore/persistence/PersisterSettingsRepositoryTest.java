package com.renratro.android.psscore.persistence;

import static org.junit.Assert.assertEquals;

import com.renratro.psscore.utils.ConfigurationManager;
import com.renratro.psscore.utils.ConfigurationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersisterSettingsRepositoryTest
{
    /** A report type's limits stay its own when another type is looked up after it. */
    @Test
    public void eachTypeKeepsItsOwnLimits()
    {
        ConfigurationManager.getInstance().clearProviders();
        ConfigurationManager.getInstance().addProvider(new ConfigurationProvider()
        {
            @Override public Object get(String key) { return "Mobile_Report_MaxReportsToPersist_Battery".equals(key) ? 5 : null; }
            @Override public void refresh() { }
            @Override public void refreshSynchronously() { }
        });
        PersisterSettings plain = PersisterSettingsRepository.get("Wifi");
        PersisterSettings battery = PersisterSettingsRepository.get("Battery");
        assertEquals(5, battery.maxElements);
        assertEquals(DefaultDiskPersister.PERSIST_ALL, plain.maxElements);
        assertEquals(DefaultDiskPersister.PERSIST_ALL, PersisterSettings.Default.maxElements);
    }
}
