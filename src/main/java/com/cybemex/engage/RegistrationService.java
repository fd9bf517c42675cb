/*
 * Declares the registration operations: first registration of a user, pushing user state changes,
 * and retrying state updates that failed earlier.
 */
package com.cybemex.engage;

import android.content.Context;

import java.util.Map;
import java.util.UUID;

interface RegistrationService {
    void register(Context context, UUID transactionId, EngageUserState initialState, User existingUser, String currentToken, Map<String, String> errorTransactionIds);

    void updateState(final Context context, final User user, final EngageRegistrationEvent updatedState, final boolean trackingApplicationStartEnd);

    void retryFailedStateUpdates();
}
