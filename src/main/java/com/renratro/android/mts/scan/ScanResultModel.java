package com.renratro.android.mts.scan;

import com.renratro.android.mts.util.ScanListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The progress of one scan (-1 while none runs) and the listeners told of each change.
 */
public class ScanResultModel {
	private final List<ScanListener> listeners = new CopyOnWriteArrayList<ScanListener>();
	private volatile int progress = -1;

	public void addListener(ScanListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ScanListener listener) {
		listeners.remove(listener);
	}

	public int getProgress() {
		return progress;
	}

	public void update(int percent, Object detail) {
		progress = percent;
		for (ScanListener listener : listeners) {
			listener.onProgress(percent, detail);
		}
	}

	/** Back to waiting without telling the listeners, once a finished scan was reported. */
	public void reset() {
		progress = -1;
	}
}
