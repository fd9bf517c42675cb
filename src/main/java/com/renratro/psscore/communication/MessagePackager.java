package com.renratro.psscore.communication;

/**
 * Turns an object into the form a bus carries (T), and that form back into an object of a given
 * class.
 */
public interface MessagePackager<T>
{
    T pack(Object object, String messageId);

    <R> R unpack(T message, Class<R> extractTo);
}
