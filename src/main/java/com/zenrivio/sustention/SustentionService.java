package com.zenrivio.sustention;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.debug.Tracer;

import java.util.concurrent.atomic.AtomicInteger;

public class SustentionService extends Service {

	/**
	 * One intent shared by start, stop and the restart alarm. It keeps the context it was first
	 * built with.
	 */
	private static volatile Intent cachedIntent;

	private static Notification notification;

	private static int foregroundId;

    /**
     * Per instance, starts at 0. Foreground state is applied only after the shared version moves
     * away from that value.
     */
    private int lastVersion;

	private static final AtomicInteger notificationVersion =
			new AtomicInteger();

	public static void start(Context context) {
		Tracer.d("SustentionService", "Trying to start SustentionService");

		try {
			context.startService(getServiceIntent(context));
		} catch (final Exception e) {
			Tracer.w("SustentionService", "start()", e);
		}
	}

	public static void stop(Context context) {
		Tracer.d("SustentionService", "Trying to stop SustentionService");
		try {
			context.stopService(getServiceIntent(context));
		} catch (final Exception e) {
			Tracer.w("SustentionService", "stop()", e);
		}
	}

	private static Intent getServiceIntent(Context context) {
		if (null == cachedIntent) {
			cachedIntent = new Intent(context, SustentionService.class);
		}
		return cachedIntent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// not supported
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// A start with no lock held ends the service at once.
		if (!new SustentionLockHolder(this).hasLocks()) {
			Tracer.d("SustentionService", "Started, but no sustention "
					+ "lock is held.");

			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The service is destroyed while locks are still held, so a one-shot alarm restarts it
		// through the same intent.
		if (new SustentionLockHolder(this).hasLocks()) {
			Tracer.d("SustentionService", "Destroyed, but still holing "
					+ "sustention locks.");

			final PendingIntent sender = PendingIntent.getService(this, 0,
					getServiceIntent(SustentionService.this),
					PendingIntent.FLAG_ONE_SHOT);

			try {
				final AlarmManager am =
						(AlarmManager) getSystemService(ALARM_SERVICE);

				am.set(
						AlarmManager.ELAPSED_REALTIME,
						500L,
						sender);
			} catch (Exception e) {
				Tracer.w("SustentionService", "onDestroy()", e);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground state is applied again only when the shared version changed since this
        // instance last applied it.
        if (lastVersion != notificationVersion.get()) {
            lastVersion = notificationVersion.get();

            final Notification notification;
            final int foregroundId;
        	
            // Both values are read under the class lock so the id and notification form one pair.
            synchronized(SustentionService.class) {
                foregroundId = SustentionService.foregroundId;
                notification = SustentionService.notification;
            }

            if (null != notification) {
                // If we already have a notification to show
                startForeground(foregroundId, notification);
            } else {
                // If we don't have a notification to show
                stopForeground(true /* remove notification from status bar */);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
