package com.zenrivio.verizonoobe;

import com.zenrivio.oobe.BackgroundRegistrationError;
import com.zenrivio.oobe.RegistrationInfo;

/**
 * What a registration does with the account it is given; it answers with the result.
 */
public interface RegistrationRequest {
    BackgroundRegistrationError.ResultCode register(RegistrationInfo info);
}
