package com.renratro.android.security.cloud;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.security.model.AppRatingResult;
import com.renratro.android.util.exception.RequestFailedException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import java.io.File;
import java.io.IOException;

/**
 * One cloud consultation: while the cloud is on, each installed app (not the system's) is looked up
 * on the catalog server by its APK hash and the answers make the verdict, which is then kept. The
 * service stops when the consultation ends.
 */
class CloudConsultationTask implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(CloudConsultationTask.class);

	private final CloudConsultationService service;

	CloudConsultationTask(CloudConsultationService service) {
		this.service = service;
	}

	@Override
	public void run() {
		try {
			if (!service.isCloudEnabled()) {
				return;
			}
			String serverUrl = AppCatalogPrefs.getInstance(service).getCatalogUrl();
			String sessionId = service.getDeviceKey();
			CloudVerdict verdict = service.createVerdict();
			PackageManager pm = service.getPackageManager();
			for (PackageInfo info : pm.getInstalledPackages(0)) {
				ApplicationInfo app = info.applicationInfo;
				if (app == null || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || app.sourceDir == null) {
					continue;
				}
				String hash;
				try {
					hash = Files.asByteSource(new File(app.sourceDir)).hash(Hashing.sha256()).toString();
				} catch (IOException e) {
					logger.debug("Cannot read the APK of " + info.packageName);
					continue;
				}
				AppRatingResult result = service.getEventProcessor().getAppRating(hash, serverUrl, sessionId,
						String.valueOf(app.loadLabel(pm)));
				verdict.add(info.packageName, result);
			}
			verdict.save();
		} catch (RequestFailedException e) {
			logger.error("Cloud consultation failed", e);
		} finally {
			service.stopSelf();
		}
	}
}
