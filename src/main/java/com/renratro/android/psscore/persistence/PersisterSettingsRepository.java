/*
 * Looks up the persistence limits for a message type, starting from the PersisterSettings.Default
 * object and overwriting its element count and byte size limits with the values from the type's
 * report configuration when one exists.
 */
package com.renratro.android.psscore.persistence;

import com.renratro.android.psscore.datacollection.reportsconfigurations.ReportConfiguration;
import com.renratro.android.psscore.datacollection.reportsconfigurations.ReportsConfigurationsRepository;

public class PersisterSettingsRepository {

    public static PersisterSettings get(String messageType){
        PersisterSettings result = PersisterSettings.Default;

        ReportConfiguration reportConfiguration =
                ReportsConfigurationsRepository.get(messageType);

        if (reportConfiguration != null){
            result.maxElements = reportConfiguration.MaxReportsToPersist;
            result.maxDataSizeInBytes = reportConfiguration.MaxDataSizeInBytes;
        }

        return result;
    }
}
