/*
 * Supplies the base message processor with its chain of message handlers. The constructor builds
 * the alarm, locate, lock, wipe and util handlers once. The wipe listener is given the lock
 * listener. getMessageProcessors returns a new list in a fixed order on each call. The MTS handler
 * is created on the first call and reused after that.
 */
package com.renratro.android.verizon.vmsp.service;

import com.renratro.android.alarm.message.AlarmMessageHandler;
import com.renratro.android.common.service.BaseMessageProcessorService;
import com.renratro.android.common.util.MessageHandler;
import com.renratro.android.common.util.UtilMessageHandler;
import com.renratro.android.locate.message.LocateMessageHandler;
import com.renratro.android.lock.message.LockMessageListener;
import com.renratro.android.mts.message.MtsMessageHandler;
import com.renratro.android.wipe.message.WipeMessageListener;

import java.util.LinkedList;
import java.util.List;

public final class MessageProcessorService extends BaseMessageProcessorService
{
    private final AlarmMessageHandler alarmMessageHandler;
    private MtsMessageHandler mtsMessageHandler;
    private final UtilMessageHandler utilMessageHandler;
    private final LocateMessageHandler locateMessageHandler;
    private final LockMessageListener lockMessageListener;
    private final WipeMessageListener wipeMessageListener;

    public MessageProcessorService()
    {
        alarmMessageHandler = new AlarmMessageHandler();
        utilMessageHandler = new UtilMessageHandler();
        locateMessageHandler = new LocateMessageHandler();
        // The lock listener is built before the wipe listener because the wipe listener takes it
        // as an argument.
        lockMessageListener = new AppLockMessageListener(this);
        wipeMessageListener = new AppWipeMessageListener(this, false, false, lockMessageListener);
    }

    @Override
    protected List<MessageHandler> getMessageProcessors()
    {
        // The list is new on each call, but the handler objects in it are the same every time. The
        // insertion order is the order the handlers appear to the base class.
        List<MessageHandler> processors = new LinkedList<MessageHandler>();
        processors.add(alarmMessageHandler);
        processors.add(locateMessageHandler);
        processors.add(lockMessageListener);
        processors.add(wipeMessageListener);
        processors.add(utilMessageHandler);

        // The MTS handler is created here and not in the constructor because it needs
        // getApplicationContext, and a service has no attached context while its constructor runs.
        if (mtsMessageHandler == null)
        {
            mtsMessageHandler = new MtsMessageHandler(getApplicationContext());
        }
        processors.add(mtsMessageHandler);
        return processors;
    }
}
