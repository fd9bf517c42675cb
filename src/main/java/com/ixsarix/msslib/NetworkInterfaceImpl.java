/*
 * Sends each command through a new CommandDispatcher built on the application context, after
 * writing the device ID into the command, and hands results to the caller's listener. The start,
 * stop and reset hooks do nothing, so construction is the only call needed before execute.
 */
package com.ixsarix.msslib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.NetworkInterface;
import com.zenrivio.commandService.CommandDispatcher;
import com.ixsarix.utils.CommonPhoneUtils;

public class NetworkInterfaceImpl implements NetworkInterface {

    private Context appContext;

    public NetworkInterfaceImpl(Context appContext, AttributeSet attrs) {
        // Holds the application context rather than the one passed in, so a short-lived Activity
        // context is not retained; attrs is ignored.
        this.appContext = appContext.getApplicationContext();
    }

    @Override
    public void execute(final Command cmd, CommandListener sessionHandler) {
        if (Logger.isLoggable("NetworkInterfaceImpl", Log.DEBUG)) {
            Logger.debug("NetworkInterfaceImpl", "Command = " + cmd.toString());
        }
        String deviceId = CommonPhoneUtils.getDeviceId(appContext);
        // The device ID is added to every command before dispatch, under the footer key named i.
        cmd.putField(Command.FooterKeys.i.toString(), deviceId);
        // A fresh dispatcher per call keeps commands from sharing queue or listener state; the
        // listener is set before dispatch so responses reach sessionHandler.
        CommandDispatcher dispatcher = new CommandDispatcher(appContext, false);
        dispatcher.setListener(sessionHandler);
        dispatcher.addCommand(cmd);
        dispatcher.dispatch();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onReset() {
    }

}
