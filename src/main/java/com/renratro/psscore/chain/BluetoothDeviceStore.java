package com.renratro.psscore.chain;

import java.util.List;

/**
 * Handles a batch whose handling failed with the given exception.
 */
public interface BluetoothDeviceStore<T>
{
    void handle(List<T> task, Exception ex) throws Exception;
}
