/*
 * Chain validator asked on each call. It passes on Wi-Fi whatever the configuration says;
 * otherwise it passes only if "SendDataOnWifiOnly" is false or unset.
 */
package com.renratro.android.psscore.communication.validators;

import android.content.Context;

import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.psscore.chain.ChainValidator;
import com.renratro.psscore.utils.ConfigurationManager;

/**
 * Valid on Wi-Fi, and on mobile data unless the configuration keeps sending to Wi-Fi
 * ("SendDataOnWifiOnly").
 */
public class IsDataSendingAllowedOnCurrentNetworkValidator implements ChainValidator
{
    private final Context context;

    public IsDataSendingAllowedOnCurrentNetworkValidator(Context context)
    {
        this.context = context;
    }

    @Override
    public boolean isValid()
    {
        // The Wi-Fi test comes first, so the configuration is read only when Wi-Fi is not
        // connected. The false default means an unset key allows any network, including none.
        return NetworkUtil.isWifiConnected(context)
                || !ConfigurationManager.getInstance().get("SendDataOnWifiOnly", Boolean.class, false);
    }
}
