package com.zenrivio.command;

import android.content.Context;

/**
 * Creates one kind of command.
 */
public interface FactoryAware {
    Command newInstance(Context context, String token);
}
