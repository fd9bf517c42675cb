package com.zenrivio.command;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.framework.ItemInflater;

import com.zenrivio.commandService.CommandDispatcher;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates commands through the registered factories and sends them.
 */
public class CommandManager implements ItemInflater.Parent<CommandFactory> {
    private static final CopyOnWriteArrayList<CommandFactory> sFactories = new CopyOnWriteArrayList<CommandFactory>();
    private static CommandManager sInstance;

    private final Context mContext;

    private CommandManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The framework's XML item: command factories written inside it are registered.
     */
    public CommandManager(Context context, AttributeSet attrs) {
        this(context);
    }

    @Override
    public void addItem(CommandFactory factory) {
        registerFactory(factory);
    }

    public static synchronized CommandManager getInstance(Context context) {
        if (null == sInstance || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new CommandManager(context);
        }
        return sInstance;
    }

    /**
     * Called by the framework for each command factory in its component list.
     */
    public static void registerFactory(CommandFactory factory) {
        // A factory made again (a new application, a framework reset) replaces the one of its class.
        sFactories.removeIf(old -> old.getClass() == factory.getClass() && old != factory);
        sFactories.addIfAbsent(factory);
    }

    /**
     * @return the command of the first factory that knows token, or null
     */
    public Command createCommand(String token) {
        for (CommandFactory factory : sFactories) {
            Command command = factory.createCommand(token);
            if (null != command) {
                return command;
            }
        }
        return null;
    }

    public void sendCommand(Command command, CommandListener listener) {
        CommandDispatcher dispatcher = new CommandDispatcher(mContext, false);
        dispatcher.setListener(listener);
        dispatcher.addCommand(command);
        dispatcher.dispatch();
    }
}
