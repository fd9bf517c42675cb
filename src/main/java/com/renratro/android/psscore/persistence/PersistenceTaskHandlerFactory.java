/*
 * Builds a ReportChain for a key that sends through the registered handler and falls back to a
 * PersistToDiskTaskHandler for the same key. That one disk handler goes to the connectivity
 * exception handler and alongside both network validators. Deferred batches therefore land in the
 * key directory that PersistenceService later replays with the handler from ReportRegistry.
 */
package com.renratro.android.psscore.persistence;

import android.content.Context;

import com.renratro.android.psscore.communication.validators.ConnectivityValidator;
import com.renratro.android.psscore.communication.validators.IsDataSendingAllowedOnCurrentNetworkValidator;
import com.renratro.psscore.chain.ChainFactory;
import com.renratro.psscore.chain.ReportChain;
import com.renratro.psscore.chain.ReportRegistry;
import com.renratro.psscore.utils.ConfigurationManager;

public class PersistenceTaskHandlerFactory {

	public static <T> ReportChain<T> newHandler(Context context, String key) {
		PersisterSettings persisterSettings = PersisterSettingsRepository.get(key);
		ReportChain<?> taskHandler = ReportRegistry.getHandler(key);

		return wrapTaskHandlerWithPersistence(context, key, taskHandler, persisterSettings);

	}

	/**
	 * Reads the same setting, with the same default, that PersistenceService uses to disable the
	 * receiver and release the wake lock.
	 */
	public static ReportChain wrapTaskHandlerWithPersistence(Context context, String persistenceKey, ReportChain task, PersisterSettings persisterSettings) {
    Boolean shouldRunTasksWhenConnectivityIsBack = ConfigurationManager.getInstance().get("ShouldRunPersistedTasksWhenInternetConnectivityIsBackOn", Boolean.class, true);

    PersistToDiskTaskHandler persistToDiskTaskHandler = new PersistToDiskTaskHandler(context, persistenceKey, persisterSettings, shouldRunTasksWhenConnectivityIsBack);
    ChainFactory factory = ChainFactory.create(task).withExceptionHandler(new ConnectivityExceptionTaskHandler<>(persistToDiskTaskHandler));

    return factory.withValidator(new ConnectivityValidator(context), persistToDiskTaskHandler).withValidator(new IsDataSendingAllowedOnCurrentNetworkValidator(context), persistToDiskTaskHandler);
  }

}
