/*
 * Gathers fragments per message id, reports completeness, and rebuilds a complete message as a
 * requested type.
 */
package com.renratro.android.psscore.communication.pubnub;

public interface IPubnubMessageCollector {
    void collect(SplittedPubnubMessage message);

    boolean hasFullMessage(String messageId);

    <T> T extractMessage(String messageId, Class<T> cls) throws Exception;
}
