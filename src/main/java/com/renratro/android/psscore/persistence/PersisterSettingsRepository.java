package com.renratro.android.psscore.persistence;

import com.renratro.android.psscore.datacollection.reportsconfigurations.ReportConfiguration;
import com.renratro.android.psscore.datacollection.reportsconfigurations.ReportsConfigurationsRepository;

public class PersisterSettingsRepository {

    public static PersisterSettings get(String messageType){
        // Starts from a new default, as the shared one must not take the limits of one message
        // type; a report configuration for the message type overrides both limits, otherwise the
        // default is returned as is.
        PersisterSettings result = new PersisterSettings();

        ReportConfiguration reportConfiguration =
                ReportsConfigurationsRepository.get(messageType);

        if (reportConfiguration != null){
            result.maxElements = reportConfiguration.MaxReportsToPersist;
            result.maxDataSizeInBytes = reportConfiguration.MaxDataSizeInBytes;
        }

        return result;
    }
}
