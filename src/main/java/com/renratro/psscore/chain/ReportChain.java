package com.renratro.psscore.chain;

import java.util.List;

/**
 * Handles a batch of reports or events (sends them, or keeps them for later).
 */
public interface ReportChain<T>
{
    void handle(List<T> task) throws Exception;
}
