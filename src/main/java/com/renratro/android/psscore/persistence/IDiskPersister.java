/*
 * Stores one task together with the number of retries it has had.
 */
package com.renratro.android.psscore.persistence;

public interface IDiskPersister<T> {
	void persist(T task, int retryCount);
}
