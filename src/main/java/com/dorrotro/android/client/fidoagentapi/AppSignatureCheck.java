/*
 * Decides whether an installed package is signed by one of a fixed set of certificates.
 * isAuthorizedApp passes the built-in list to isAuthorizedPackage, which loads the package's
 * signatures from PackageManager. Each signature is turned by getSignatureFingerprint into a
 * colon-separated uppercase hex SHA-1 fingerprint of its certificate, and the package is accepted
 * on the first one found in the list. A missing or blank package name, an unknown package, or no
 * matching signature all yield false rather than an exception.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppSignatureCheck {
    private final static String TAG = AppSignatureCheck.class.getSimpleName();

    /**
     * Entries must match the fingerprint format exactly: 20 two-digit uppercase hex bytes joined
     * by colons, because contains compares whole strings.
     */
    private static final List<String> authorizedSignatures = Arrays.asList(
            "A1:F6:F0:8B:5D:91:99:55:DD:51:DA:94:88:38:87:14:29:B1:E9:36",
            "03:FE:29:EF:A0:6C:0B:D8:64:3A:A1:A7:C3:EC:91:A1:A6:57:00:E6",
            "0B:A7:6D:BD:55:0A:4C:76:68:BD:7C:85:60:C1:2D:AF:95:14:CC:02"
    );


    /**
     * return a string representing the signature fingerprint from a certificate
     *
     * @param signature signature to generate format from
     * @return string version of fingerprint or null if unable
     */
    private static String getSignatureFingerprint(Signature signature) {
        String signatureFingerprint = null;
        if (signature == null) {
            return null;
        }
        // The signature bytes are parsed as an X.509 certificate, and the digest is taken over the
        // certificate's encoding.
        try (ByteArrayInputStream is = new ByteArrayInputStream(signature.toByteArray())) {
            CertificateFactory certificateFactory =
                    CertificateFactory.getInstance("X509");
            X509Certificate certificate =
                    (X509Certificate) certificateFactory.generateCertificate(is);
            MessageDigest digest = MessageDigest.getInstance("SHA1");

            byte[] sig = digest.digest(certificate.getEncoded());

            StringBuilder fingerprint = new StringBuilder();
            for (byte element : sig) {
                if (fingerprint.length() > 0) {
                    fingerprint.append(':');
                }
                // Each byte is printed as two uppercase hex digits, so a byte of -1 becomes "FF".
                // A 20-byte digest gives 20 pairs plus 19 colons, 59 characters in all.
                fingerprint.append(String.format(Locale.ENGLISH,"%02X",element));
            }
            signatureFingerprint = fingerprint.toString();
        } catch (IOException | CertificateException | NoSuchAlgorithmException e) {
            signatureFingerprint = null;
        }
        return signatureFingerprint;
    }

    /**
     * Authorized app is signed with the right signature.
     *
     * @param targetPackageName package name to verify
     * @return true if approved, false otherwise
     */
    static boolean isAuthorizedApp(Context context, String targetPackageName) {
        return isAuthorizedPackage(context, targetPackageName, authorizedSignatures);
    }

    /**
     * Authorized package is signed with the right signature.
     *
     * @param targetPackageName package name to verify
     * @return true if approved, false otherwise
     */
    @SuppressLint("PackageManagerGetSignatures")
    private static boolean isAuthorizedPackage(Context context, String targetPackageName, List<String> authorizedFingerprints) {
        // Rejects before querying PackageManager, so a blank name never reaches getPackageInfo.
        if (targetPackageName == null || targetPackageName.isEmpty()) {
            Logger.w(TAG, "isAuthorizedApp - null/empty target app.");
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo =
                    context.getPackageManager().getPackageInfo(targetPackageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(TAG, "isAuthorizedApp - target package '" + targetPackageName + "' not found");
            return false;
        }
        if (packageInfo == null) {
            Logger.w(TAG, "isAuthorizedApp - target package '" + targetPackageName + "' not found");
            return false;
        }
        // Matching stops at the first signature whose fingerprint is listed, so a package with
        // several signers passes if any one of them is listed.
        for (Signature signature : packageInfo.signatures) {
            String appSigFingerprint = getSignatureFingerprint(signature);
            if (appSigFingerprint != null && authorizedFingerprints.contains(appSigFingerprint)) {
                Logger.v(TAG, "isAuthorizedApp - target package '" + targetPackageName + "' found with authorized signature '" + appSigFingerprint + "'");
                return true;
            }
        }
        // Reached when no signature produced a listed fingerprint, including when every
        // fingerprint came back null.
        Logger.w(TAG, "isAuthorizedApp - target package '" + targetPackageName + "' has unknown signature");
        return false;
    }

}
