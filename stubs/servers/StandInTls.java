// The HTTPS stand-in servers' certificates when they run alone (tools/servers): a root of their own (a test authority made for these stand-ins, kept here so that its pins stay the same) and one server certificate it signs for this machine's addresses (localhost, 127.0.0.1, 127.0.0.2); tools/servers writes a trust store of the root that the program's run trusts, as a device trusts a CA its user installed.
package servers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import okhttp3.CertificatePinner;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandInTls {
    private static final String ROOT =
            "-----BEGIN CERTIFICATE-----\n"
            + "MIIBRjCB7aADAgECAgEBMAoGCCqGSM49BAMCMCExHzAdBgNVBAMMFnN0YW5kLWlu\n"
            + "IHNlcnZlcnMnIHJvb3QwHhcNMjYxMjE5MTgxMjAxWhcNNDYxMjE0MTgxMjAxWjAh\n"
            + "MR8wHQYDVQQDDBZzdGFuZC1pbiBzZXJ2ZXJzJyByb290MFkwEwYHKoZIzj0CAQYI\n"
            + "KoZIzj0DAQcDQgAE84UnLVlsNLRjhuxZsPmtODX7scs49qb4rmJ05hIesDKhHp2L\n"
            + "PafxyVOg+lehU01LvzqGGLg9LUHQUNlE1REV/qMWMBQwEgYDVR0TAQH/BAgwBgEB\n"
            + "/wIBADAKBggqhkjOPQQDAgNIADBFAiAMRGFaj9eVxt4Jo8plR4OEkBQLWJsBivg3\n"
            + "Vp+gYaITfQIhANCLNsPoY0DVrkXkGTPGIp3Oia7CbVFQ4YNfsmSi4ubG\n"
            + "-----END CERTIFICATE-----\n"
            + "-----BEGIN PRIVATE KEY-----\n"
            + "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCCHtYfVL3ulAi8lilPM\n"
            + "bSFovRemRcswNLOy667U6SEMOQ==\n"
            + "-----END PRIVATE KEY-----\n";
    private static final String SERVER =
            "-----BEGIN CERTIFICATE-----\n"
            + "MIIBSTCB8aADAgECAgEBMAoGCCqGSM49BAMCMCExHzAdBgNVBAMMFnN0YW5kLWlu\n"
            + "IHNlcnZlcnMnIHJvb3QwHhcNMjYxMjE5MTgxMjAxWhcNNDYxMjE0MTgxMjAxWjAU\n"
            + "MRIwEAYDVQQDDAlsb2NhbGhvc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARF\n"
            + "Nn+90EdVHDS66XsekqJ0qeWvW92oAx7943As6+VBPdO3oNDfM0Fks95Z58XaMMGL\n"
            + "eBUP/9DXZOdovSiSF06MoycwJTAjBgNVHREBAf8EGTAXgglsb2NhbGhvc3SHBH8A\n"
            + "AAGHBH8AAAIwCgYIKoZIzj0EAwIDRwAwRAIgVuiXiiO7oKYnh/fvj2dyNS+3y50j\n"
            + "/6oqxNtDiinqjk8CIAmuKcyJhpmCQjYp1JxmQZ98oaMntMt7eF0f+5yNLGAp\n"
            + "-----END CERTIFICATE-----\n"
            + "-----BEGIN PRIVATE KEY-----\n"
            + "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCBoK92oKrKTuzZdh+4w\n"
            + "Tk2Wjk1mzCK7fB50esVhZUbaLw==\n"
            + "-----END PRIVATE KEY-----\n";

    private StandInTls() {
    }

    public static HeldCertificate root() {
        return HeldCertificate.decode(ROOT);
    }

    /** The server certificate (signed by the root) with its chain, for an HTTPS stand-in. */
    public static HandshakeCertificates serverCertificates() {
        return new HandshakeCertificates.Builder().heldCertificate(HeldCertificate.decode(SERVER), root().certificate()).build();
    }

    /** The SPKI pins of the server certificate and of the root ("sha256/0hl+meHg1iuP//Ab8psoMUO/B9Vi7MvI9flLl4WgyKs=,sha256/wLeppEj873tQfxYnrClW9YaBBHtx043AlY2mskjnlTE="). */
    public static String[] pins() {
        return new String[] {CertificatePinner.pin(HeldCertificate.decode(SERVER).certificate()), CertificatePinner.pin(root().certificate())};
    }

    /** Writes the trust store of the root: java servers.StandInTls [file] (target/servers/trust.p12, password changeit). */
    public static void main(String[] args) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stand-in-root", root().certificate());
        File file = new File(args.length > 0 ? args[0] : "target/servers/trust.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
    }
}
