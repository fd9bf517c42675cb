package com.renratro.android.verizon.vmsp.service;

import com.renratro.android.verizon.vmsp.aidl.DataListener;
import com.renratro.android.verizon.vmsp.aidl.stub.ListenerStub;

/**
 * The runtime service's binder: keeps the clients that listen in the service's list and answers
 * status requests from the service.
 */
final class AclEventLogger extends ListenerStub {
    private final RuntimeService service;

    AclEventLogger(RuntimeService service) {
        this.service = service;
    }

    @Override
    public void registerListener(DataListener listener) {
        synchronized (service.listeners) {
            if (!service.listeners.contains(listener)) {
                service.listeners.add(listener);
            }
        }
    }

    @Override
    public void unregisterListener(DataListener listener) {
        synchronized (service.listeners) {
            service.listeners.remove(listener);
        }
    }

    @Override
    public String getStatus() {
        return service.buildStatusJson();
    }

    @Override
    public String getValue(String key) {
        return service.valueOfKey(key);
    }
}
