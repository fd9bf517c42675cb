package com.ixsarix.core;

import java.util.Timer;
import java.util.TimerTask;

/**
 * What a lockout countdown tells its owner: each second left, and its end. An instance is a
 * one-shot timeout: started, it tells its listener each second ({@code onLockoutTick}) and, unless
 * stopped first, its end after the given time ({@code onTimeout}, and {@code onLockoutEnd} for an
 * end listener), each with the id it was made with. It calls from its own thread.
 */
public class LockoutCallbacks {

	public interface LockoutTickListener {
		default void onSecondsRemaining(int remaining) {
		}

		default void onLockoutTick(int timeoutId) {
		}

		default void onTimeout(int timeoutId) {
		}
	}

	public interface LockoutEndListener {
		/** @param retryCount the count the countdown was started with */
		void onLockoutEnd(int retryCount);
	}

	private final long durationMillis;
	private final int id;
	private final LockoutTickListener listener;
	private final LockoutEndListener endListener;
	private Timer timer;

	/** endListener null: the listener itself is told of the end when it is an end listener. */
	public LockoutCallbacks(long durationMillis, int id, LockoutTickListener listener, LockoutEndListener endListener) {
		this.durationMillis = durationMillis;
		this.id = id;
		this.listener = listener;
		this.endListener = endListener != null ? endListener
				: (listener instanceof LockoutEndListener ? (LockoutEndListener) listener : null);
	}

	public synchronized void start() {
		stop();
		final Timer t = new Timer("LockoutCallbacks", true);
		final long end = System.currentTimeMillis() + durationMillis;
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (LockoutCallbacks.this) {
					if (timer != t) {
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					listener.onLockoutTick(id);
					return;
				}
				synchronized (LockoutCallbacks.this) {
					if (timer != t) {
						return;
					}
					timer = null;
				}
				t.cancel();
				listener.onTimeout(id);
				if (endListener != null) {
					endListener.onLockoutEnd(id);
				}
			}
		}, Math.min(1000L, Math.max(0L, durationMillis)), 1000L);
		timer = t;
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
