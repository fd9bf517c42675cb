package com.zenrivio.oobe;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.zenrivio.oobe.storage.OobeStorage;

/**
 * Lets through this app itself, and another app only when it is signed like this one and presents
 * the key that the OOBE policy holds (any key while the policy holds none).
 */
final class CallerVerifier {

    private CallerVerifier() {
    }

    static boolean verify(Context context, int callingUid, String key) {
        if (callingUid == Process.myUid()) {
            return true;
        }
        if (key == null || key.length() == 0) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        if (pm.checkSignatures(Process.myUid(), callingUid) != PackageManager.SIGNATURE_MATCH) {
            return false;
        }
        String expected = OobeStorage.getInstance(context).getCallerKey();
        return expected == null || expected.equals(key);
    }
}
