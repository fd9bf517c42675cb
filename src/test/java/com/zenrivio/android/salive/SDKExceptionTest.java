package com.zenrivio.android.salive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKExceptionTest {

    @Test
    public void theMessageGivenIsTheOneRead() {
        SDKException e = new SDKException(SDKException.SDKFault.INVALID_URL, "Invalid URL", null);
        assertEquals("Invalid URL", e.getMessage());
        assertEquals("Invalid URL", e.toString());
    }
}
