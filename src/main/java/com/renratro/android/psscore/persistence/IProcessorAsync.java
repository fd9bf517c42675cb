/*
 * Handles a payload asynchronously and returns a Future typed like the payload.
 */
package com.renratro.android.psscore.persistence;

import java.util.concurrent.Future;

public interface IProcessorAsync<T> {

	public abstract Future<T> handle(T payload);
}
