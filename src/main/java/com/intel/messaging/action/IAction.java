package com.intel.messaging.action;

import java.util.HashMap;

/**
 * An action a message carries: it is given its metadata, then performed.
 */
public interface IAction {
    void performAction();

    void setActionMetaData(HashMap metaData);
}
