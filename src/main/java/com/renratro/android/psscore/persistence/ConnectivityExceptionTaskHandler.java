/*
 * Exception handler for a report chain that decides, by exception type, whether a failed batch
 * goes to the wrapped chain. PersistenceTaskHandlerFactory supplies the persist-to-disk handler as
 * that chain. Only connection-level failures are passed on; everything else is dropped or logged.
 */
package com.renratro.android.psscore.persistence;

import com.renratro.android.util.exception.RequestFailedException;
import com.renratro.android.util.exception.RestException;
import com.renratro.psscore.chain.BluetoothDeviceStore;
import com.renratro.psscore.chain.ReportChain;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ConnectivityExceptionTaskHandler<T> implements BluetoothDeviceStore<T> {

  private static final Logger logger = LoggerFactory.getLogger(PersistenceService.class);
  private ReportChain<T> mTaskHandler;

  public ConnectivityExceptionTaskHandler(ReportChain<T> taskHandler) {
    mTaskHandler = taskHandler;
  }

  @Override
  public void handle(List<T> task, Exception ex) throws Exception {
    try {
      // Rethrowing lets the catch clauses below dispatch on the runtime type; no exception leaves
      // this method.
      throw ex;
    } catch (RequestFailedException e) {
      RequestFailedException requestFailedException = e;

      // Only a refused connection or an unknown host hands the batch on; a RequestFailedException
      // with any other cause is dropped silently.
      if (requestFailedException.getCause() instanceof ConnectException || requestFailedException.getCause() instanceof UnknownHostException)
        mTaskHandler.handle(task);
    } catch (RestException rex) {} catch (Exception otherException) {
      logger.error("Error handling or persisting task", otherException);
    }

  }
}
