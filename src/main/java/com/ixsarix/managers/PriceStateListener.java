package com.ixsarix.managers;

/**
 * Told of the price points' state: 1 idle, 2 checking, 3 network error, 4 available, 5 cancelled.
 * Callers implement it under one of its five names; each name hands on to the next.
 */
public interface PriceStateListener {
	default void onStateChanged(int state) {
		onPricePointsState(state);
	}

	default void onPricePointsState(int state) {
		newState(state);
	}

	default void newState(int state) {
		handleDialogEvent(state);
	}

	default void handleDialogEvent(int state) {
		onUpdateStateChanged(state);
	}

	default void onUpdateStateChanged(int state) {
	}
}
