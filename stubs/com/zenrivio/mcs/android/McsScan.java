// Stand-in for the native scan engine's Android scanner: application tasks resolve the APK and the
// signing certificates through the package manager, file tasks read the file.
package com.zenrivio.mcs.android;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.zenrivio.mcs.McsException;
import com.zenrivio.mcs.McsParameter;
import com.zenrivio.mcs.McsProperty;
import com.zenrivio.mcs.McsScanBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class McsScan extends McsScanBase {

    public McsScan(Mcs engine, McsParameter[] params, McsProperty.Set properties, Callback cb)
            throws McsException {
        super(engine, params, properties, cb);
    }

    static byte[] readFile(String path) throws McsException {
        try (InputStream in = new FileInputStream(new File(path))) {
            return readAll(in);
        } catch (IOException e) {
            throw new McsException(0, 7, "Cannot read " + path);
        }
    }

    public static class ApplicationTask extends Task {
        private final String pkgName;

        public ApplicationTask(McsScan scan, String pkgName, McsParameter[] params, McsProperty.Set properties,
                Object note) throws McsException {
            super(scan, params, properties, note);
            this.pkgName = pkgName;
        }

        @Override
        protected Detection[] run() throws McsException {
            PackageInfo info = ((Mcs) scan.getEngine()).loadPackageInfo(pkgName);
            match("pkg", pkgName, pkgName);
            if (info.signatures != null) {
                for (Signature sig : info.signatures) {
                    match("cert", hex(digest("SHA-256", sig.toByteArray())), pkgName);
                }
            }
            if (info.applicationInfo != null) {
                if (info.applicationInfo.category >= 0) {
                    setTaskProperty("430", new McsProperty(Integer.toString(info.applicationInfo.category)));
                }
                String apk = info.applicationInfo.sourceDir;
                if (apk != null && new File(apk).isFile()) {
                    byte[] data = readFile(apk);
                    setTaskProperty("5012", new McsProperty(digest("SHA-256", data)));
                    inspect(apk, data);
                }
            }
            return detections();
        }
    }

    public static class FileTask extends Task {
        private final String path;

        public FileTask(McsScan scan, String path, McsParameter[] params, McsProperty.Set properties,
                Object note) throws McsException {
            super(scan, params, properties, note);
            this.path = path;
        }

        @Override
        protected Detection[] run() throws McsException {
            inspect(path, readFile(path));
            return detections();
        }
    }
}
