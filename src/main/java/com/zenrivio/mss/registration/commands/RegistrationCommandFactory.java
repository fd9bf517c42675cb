/*
 * Turns command tokens into command objects through a static table, filled once at class load,
 * that maps the lowercased names of three Commands constants to their FactoryAware creators.
 * createCommand lowercases the token, looks it up and has the matching creator build a command
 * bound to the application context. Unknown tokens yield null.
 */
package com.zenrivio.mss.registration.commands;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.FactoryAware;
import com.zenrivio.command.CommandFactory;
import com.ixsarix.commands.IDataPostCommand;
import com.ixsarix.commands.XDataPostCommand;

import java.util.HashMap;
import java.util.Locale;

public class RegistrationCommandFactory implements CommandFactory {
    Context appContext = null;

    protected static final HashMap<String, FactoryAware> commandCreators;
    public RegistrationCommandFactory(Context context, AttributeSet attrs) {
        // Only the application context is kept and handed to created commands, so they are not
        // tied to the context that built the factory.
        appContext = context.getApplicationContext();
    }

    static {
        commandCreators = new HashMap<String, FactoryAware>();
        commandCreators.put(
                Commands.RESETPASSWORD.toString().toLowerCase(Locale.US),
                ResetPINCommand.FACTORY);
        commandCreators.put(Commands.IDATAPOST.toString().toLowerCase(Locale.US), IDataPostCommand.FACTORY);
        commandCreators.put(Commands.XDATAPOST.toString().toLowerCase(Locale.US), XDataPostCommand.FACTORY);
    }


    @Override
    public Command createCommand(String token) {
        if (Logger.isLoggable("RegistrationCommandFactory", 3)){
            Logger.d("RegistrationCommandFactory","Token " +token);
        }
        // Keys and lookups are both lowercased with Locale.US, so a token differing only in case
        // still matches. A null token throws NullPointerException here.
        FactoryAware creator = commandCreators.get(token.toLowerCase(Locale.US));
        if(creator != null){
            Logger.d("RegistrationCommandFactory","creator !null ");
            return creator.newInstance(appContext, token.toLowerCase(Locale.US));
        }
        return null;
    }
}
