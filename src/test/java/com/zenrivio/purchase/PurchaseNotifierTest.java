/*
 * Creates a purchase request through the PurchaseNotifier singleton from a plain Activity, with a
 * listener attached. Within the test run the request comes back already Finished and of type
 * Canceled. The listener hears exactly one update, no request stays pending, and the request can
 * still be looked up by its id.
 */
package com.zenrivio.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseNotifierTest {

    @Test
    public void theStoreAnswersUnpaidAndTheRequestEndsCanceled() {
        // A bare Activity is enough to start the request flow.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<PurchaseRequest.State> heard = new ArrayList<PurchaseRequest.State>();
        PurchaseNotifier.PurchaseListener listener = new PurchaseNotifier.PurchaseListener() {
            @Override
            public void onPurchaseRequestUpdate(PurchaseRequest request) {
                heard.add(request.getState());
            }
        };
        // The notifier is a singleton shared by every test, so the listener is removed in finally
        // even if an assertion fails.
        PurchaseNotifier.getInstance().addListener(listener);
        try {
            // The request has already ended by the time createRequest returns, so all checks below
            // run synchronously.
            PurchaseRequest request = PurchaseNotifier.getInstance().createRequest(activity, "premium_yearly", true);
            assertEquals(PurchaseRequest.State.Finished, request.getState());
            assertEquals(PurchaseRequest.Type.Canceled, request.getType());
            assertEquals(1, heard.size());
            assertFalse(PurchaseNotifier.getInstance().hasPendingRequest());
            // A finished request is kept, so looking up its id returns the same object.
            assertSame(request, PurchaseNotifier.getInstance().getRequest(request.getRequestId()));
        } finally {
            PurchaseNotifier.getInstance().removeListener(listener);
        }
    }
}
