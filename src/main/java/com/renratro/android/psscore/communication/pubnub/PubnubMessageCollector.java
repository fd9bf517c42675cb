/*
 * Reassembles fragmented messages. collect stores each SplittedPubnubMessage under its message Id
 * and fragment number. A message counts as complete when the number of stored fragments equals the
 * TotalMessages of one of them, and extractMessage hands all of its fragments to the packager's
 * unpack. Concurrent maps hold the state so collect can be called from several threads. Entries
 * stay in the map after extraction.
 */
package com.renratro.android.psscore.communication.pubnub;

import com.renratro.psscore.communication.MessagePackager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PubnubMessageCollector implements IPubnubMessageCollector {

    /**
     * Outer key is the message Id and inner key is MessageNumber, so a repeated fragment
     * overwrites its earlier copy instead of raising the count.
     */
    ConcurrentHashMap<String,ConcurrentHashMap<Integer,SplittedPubnubMessage>> mAllReceivedMessages = new ConcurrentHashMap<>();
    MessagePackager<List<SplittedPubnubMessage>> mPackager = new PubnubMessagePackager();

    public PubnubMessageCollector(MessagePackager<List<SplittedPubnubMessage>> packager){
        mPackager = packager;
    }

    public void collect(SplittedPubnubMessage msg){
        final String id = msg.Id;

        // putIfAbsent keeps the first inner map if two threads create one for the same Id.
        if(mAllReceivedMessages.containsKey(id) == false)
            mAllReceivedMessages.putIfAbsent(id,new ConcurrentHashMap<Integer, SplittedPubnubMessage>());

        mAllReceivedMessages.get(id).put(msg.MessageNumber,msg);
    }

    public boolean hasFullMessage(String id){
        if(mAllReceivedMessages.containsKey(id) == false)
            return false;

        Map<Integer,SplittedPubnubMessage> fragments = mAllReceivedMessages.get(id);
        // TotalMessages is read from any one stored fragment: with TotalMessages 3 and fragments 0
        // and 2 stored, the result is false, and once fragment 1 arrives it is true.
        SplittedPubnubMessage instance = fragments.values().iterator().next();

        if(instance == null)
            return false;

        if(instance.TotalMessages != fragments.values().size())
            return false;

        return true;
    }

    public <T> T extractMessage(String id,Class<T> extractTo) throws Exception {

        if(hasFullMessage(id) == false)
            throw new Exception("extractMessage has been called before all parts were arrived.");

        ConcurrentHashMap<Integer,SplittedPubnubMessage> concurrentHashMap = mAllReceivedMessages.get(id);
        // The list follows the map's iteration order, not the order of fragment numbers.
        ArrayList<SplittedPubnubMessage> messages = new ArrayList<>(concurrentHashMap.values());

        return mPackager.unpack(messages,extractTo);
    }

}
