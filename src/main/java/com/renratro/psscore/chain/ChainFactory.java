package com.renratro.psscore.chain;

import java.util.ArrayList;
import java.util.List;

/**
 * A report chain built around a handler: validators checked in order (a failed one hands the
 * batch to its fallback), then the handler, whose failure goes to the exception handler.
 */
public class ChainFactory<T> implements ReportChain<T>
{
    private final ReportChain<T> task;
    private BluetoothDeviceStore<T> exceptionHandler;
    private final List<ChainValidator> validators = new ArrayList<ChainValidator>();
    private final List<ReportChain<T>> fallbacks = new ArrayList<ReportChain<T>>();

    private ChainFactory(ReportChain<T> task)
    {
        this.task = task;
    }

    public static <T> ChainFactory<T> create(ReportChain<T> task)
    {
        return new ChainFactory<T>(task);
    }

    public ChainFactory<T> withExceptionHandler(BluetoothDeviceStore<T> handler)
    {
        this.exceptionHandler = handler;
        return this;
    }

    /** A validator without fallback: while it fails, the batch is left as it is. */
    public ChainFactory<T> addValidator(ChainValidator validator)
    {
        return withValidator(validator, null);
    }

    public ChainFactory<T> withValidator(ChainValidator validator, ReportChain<T> fallback)
    {
        validators.add(validator);
        fallbacks.add(fallback);
        return this;
    }

    @Override
    public void handle(List<T> batch) throws Exception
    {
        for (int i = 0; i < validators.size(); i++)
        {
            if (!validators.get(i).isValid())
            {
                if (fallbacks.get(i) != null)
                {
                    fallbacks.get(i).handle(batch);
                }
                return;
            }
        }
        try
        {
            task.handle(batch);
        }
        catch (Exception e)
        {
            if (exceptionHandler == null)
            {
                throw e;
            }
            exceptionHandler.handle(batch, e);
        }
    }
}
