package com.zenrivio.sdk.dws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;

import com.zenrivio.dws.stub.DwsStubServer;
import com.zenrivio.sdk.dws.auth.AccessTokenProvider;
import com.zenrivio.sdk.dws.builder.DWSBuilder;
import com.zenrivio.sdk.dws.ids.AccountBreachesResponse;
import com.zenrivio.sdk.dws.ids.BreachDetailsService;
import com.zenrivio.sdk.dws.ids.RemediateService;
import com.zenrivio.sdk.dws.ids.UserBreachesResponse;
import com.zenrivio.sdk.dws.otp.OTPService;
import com.zenrivio.sdk.dws.vault.VaultService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.StringReader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DWSManagerTest {
    private DwsStubServer server;
    private DWSManager manager;

    @Before
    public void setUp() throws Exception {
        server = new DwsStubServer(18089);
        server.addRecords(new StringReader("[{\"value\":\"ann@example.org\",\"breachRefId\":\"b1\",\"site\":\"shop.example\","
                + "\"password\":\"hunter2\",\"severity\":3},{\"value\":\"ann@example.org\",\"breachRefId\":\"b2\",\"site\":\"forum.example\"}]"));
        server.start();
        manager = DWSBuilder.INSTANCE.getInstance(RuntimeEnvironment.getApplication(), new AccessTokenProvider() {
            @Override public String getAccessToken() { return "user-1"; }
            @Override public String refreshToken() { return "user-1"; }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Each listener call completes the future; a failure completes it exceptionally. */
    private static <T> T await(CompletableFuture<T> f) throws Exception {
        return f.get(60, TimeUnit.SECONDS);
    }

    private static RuntimeException failure(int code, String message) {
        return new RuntimeException(code + " " + message);
    }

    @Test
    public void enrolVerifyAndResolveABreach() throws Exception {
        BreachDetailsService.APIHeaderContext ctx = new BreachDetailsService.APIHeaderContext("t1", "app");
        BreachDetailsService.Claim claim = new BreachDetailsService.Claim("ann@example.org", BreachDetailsService.Type.EMAIL);

        CompletableFuture<VaultService.AssetResponse> added = new CompletableFuture<>();
        manager.getVaultService().addAsset(new VaultService.AssetRequest(new VaultService.AssetMeta(
                VaultService.AssetType.EMAIL, VaultService.DWSMonitor.ENABLED, null, null), "ann@example.org", null, null, null),
                new VaultService.AssetListener() {
                    @Override public void onSuccess(VaultService.AssetResponse r) { added.complete(r); }
                    @Override public void onFailure(int c, String m) { added.completeExceptionally(failure(c, m)); }
                });
        String publicId = await(added).getPublicId();

        CompletableFuture<Integer> count = new CompletableFuture<>();
        manager.getBreachDetailsService().getBreachCount(new BreachDetailsService.BreachCountRequest(claim, ctx),
                new BreachDetailsService.BreachesCountListener() {
                    @Override public void onSuccess(BreachDetailsService.BreachCountResponse r) { count.complete(r.getTotalBreaches()); }
                    @Override public void onFailure(int c, String m) { count.completeExceptionally(failure(c, m)); }
                });
        assertEquals(2, (int) await(count));

        OTPService.OTPClaim otpClaim = new OTPService.OTPClaim("ann@example.org", null);
        OTPService.OTPProperty property = new OTPService.OTPProperty(OTPService.Scope.Verified, "add_asset");
        CompletableFuture<String> key = new CompletableFuture<>();
        manager.getOTPService().requestOTP(new OTPService.OTPRequest(otpClaim, property, ""), new OTPService.OTPRequestListener() {
            @Override public void onSuccess(OTPService.RequestOTPResponse r) { key.complete(r.getTransactionKey()); }
            @Override public void onFailure(int c, String m) { key.completeExceptionally(failure(c, m)); }
        });
        String transaction = await(key);
        CompletableFuture<String> token = new CompletableFuture<>();
        manager.getOTPService().verifyOTP(new OTPService.OTPVerifyRequest(otpClaim, property,
                new OTPService.OTPSecrets(transaction, server.sentCode(transaction))), new OTPService.OTPVerifiedListener() {
            @Override public void onSuccess(OTPService.VerifyOTPResponse r) { token.complete(r.getAccessToken()); }
            @Override public void onFailure(int c, String m) { token.completeExceptionally(failure(c, m)); }
        });

        CompletableFuture<UserBreachesResponse> breaches = new CompletableFuture<>();
        manager.getBreachDetailsService().getUserBreaches(new BreachDetailsService.UserBreachesRequest(claim,
                new BreachDetailsService.Authentication(await(token), transaction), ctx, null),
                new BreachDetailsService.UserBreachesListener() {
                    @Override public void onSuccess(UserBreachesResponse r) { breaches.complete(r); }
                    @Override public void onFailure(int c, String m) { breaches.completeExceptionally(failure(c, m)); }
                });
        assertEquals("hunter2", await(breaches).getSensitiveBreachInfo().get(0).getPassword());

        CompletableFuture<RemediateService.RemediateResponse> resolved = new CompletableFuture<>();
        manager.getBreachDetailsService().getRemediateService().remediate(new RemediateService.RemediateRequest(
                new BreachDetailsService.ClaimByReference("b1", publicId),
                new RemediateService.RemediationAttribute("password", RemediateService.Status.ACTED.getValue()), ctx, 2),
                new RemediateService.RemediateListener() {
                    @Override public void onSuccess(RemediateService.RemediateResponse r) { resolved.complete(r); }
                    @Override public void onFailure(int c, String m) { resolved.completeExceptionally(failure(c, m)); }
                });
        assertNotNull(await(resolved));

        CompletableFuture<AccountBreachesResponse> account = new CompletableFuture<>();
        manager.getBreachDetailsService().getAccountBreaches(new BreachDetailsService.AccountBreachesRequest(null, ctx),
                new BreachDetailsService.AccountBreachesListener() {
                    @Override public void onSuccess(AccountBreachesResponse r) { account.complete(r); }
                    @Override public void onFailure(int c, String m) { account.completeExceptionally(failure(c, m)); }
                });
        AccountBreachesResponse history = await(account);
        assertEquals(2, history.getBreachInfoList().size());
        assertEquals(publicId, history.getBreachInfoList().get(0).getAssetPublicId());
        assertEquals(2, history.getRemediationInfoList().get(0).getRemediationStatusList().get(0).getStatus());
    }

    @Test
    public void wrongCodeIsRefusedAndPrivateDetailsStayClosed() throws Exception {
        OTPService.OTPClaim otpClaim = new OTPService.OTPClaim(null, "+15550100");
        OTPService.OTPProperty property = new OTPService.OTPProperty(OTPService.Scope.Verified, "add_asset");
        CompletableFuture<OTPService.RequestOTPResponse> key = new CompletableFuture<>();
        manager.getOTPService().requestOTP(new OTPService.OTPRequest(otpClaim, property, ""), new OTPService.OTPRequestListener() {
            @Override public void onSuccess(OTPService.RequestOTPResponse r) { key.complete(r); }
            @Override public void onFailure(int c, String m) { key.completeExceptionally(failure(c, m)); }
        });
        String transaction = await(key).getTransactionKey();
        String wrong = "000000".equals(server.sentCode(transaction)) ? "111111" : "000000";
        CompletableFuture<Integer> refused = new CompletableFuture<>();
        manager.getOTPService().verifyOTP(new OTPService.OTPVerifyRequest(otpClaim, property,
                new OTPService.OTPSecrets(transaction, wrong)), new OTPService.OTPVerifiedListener() {
            @Override public void onSuccess(OTPService.VerifyOTPResponse r) { refused.complete(200); }
            @Override public void onFailure(int c, String m) { refused.complete(c); }
        });
        assertEquals(401, (int) await(refused));

        CompletableFuture<Integer> closed = new CompletableFuture<>();
        manager.getBreachDetailsService().getSensitiveBreachDetails(new BreachDetailsService.SensitiveBreachDetailRequest(
                new BreachDetailsService.ClaimByReference("b1", "x"), new BreachDetailsService.Authentication("forged", transaction),
                new BreachDetailsService.APIHeaderContext("t2", null)), new BreachDetailsService.SensitiveBreachDetailsListener() {
            @Override public void onSuccess(com.zenrivio.sdk.dws.ids.SensitiveBreachDetailsResponse r) { closed.complete(200); }
            @Override public void onFailure(int c, String m) { closed.complete(c); }
        });
        assertEquals(401, (int) await(closed));
    }
}
