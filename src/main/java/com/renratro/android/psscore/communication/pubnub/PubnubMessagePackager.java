/*
 * Splits an object's Gson JSON into fixed-size fragments and joins them back. pack serializes once
 * and cuts the JSON into chunks of PACKAGE_SIZE characters. It tags each chunk with the shared id,
 * the total count and a 1-based number. unpack joins the Data of the fragments and parses the
 * result into the requested class, so both sides must agree on the numbering that the collector
 * also counts by.
 */
package com.renratro.android.psscore.communication.pubnub;

import com.renratro.psscore.communication.MessagePackager;
import com.google.gson.Gson;

import java.util.List;

import org.a.a.a.a.a_2;
import org.a.a.a.a.b;
import org.a.a.a.a.c;
import org.a.a.a.a.e;

public class PubnubMessagePackager implements MessagePackager<List<SplittedPubnubMessage>> {

    /**
     * Fragment length is 300 characters; dividing by this double keeps the fraction, so Math.ceil
     * can round up.
     */
    private static final double PACKAGE_SIZE = 5 * 60;

    @Override
    public List<SplittedPubnubMessage> pack(Object object,String messageId){
        final String jsonResult = (new Gson()).toJson(object);
        // Example: 650 characters give ceil(650 / 300.0) = 3 fragments, and exactly 600 give 2.
        final double messageCount = Math.ceil(jsonResult.length() / PACKAGE_SIZE);
        b positions = new b(0,(int)messageCount - 1);
        final String finalId = messageId;
        List<SplittedPubnubMessage> result = c.a(c.a(positions, new a_2.a_3<Integer, SplittedPubnubMessage>() {
            @Override
            public SplittedPubnubMessage apply(Integer input) {
                // For indexes 0, 1 and 2 of a 650-character string this yields chunks 0–300,
                // 300–600 and 600–650, numbered 1 to 3; min keeps the last end inside the string.
                int end = Math.min(jsonResult.length(), (input + 1) * (int)PACKAGE_SIZE);
                SplittedPubnubMessage sm = new SplittedPubnubMessage(finalId,
                        (int)messageCount,
                        input + 1,
                        jsonResult.substring(input * (int)PACKAGE_SIZE, end));
                return sm;
            }
        }));

        return result;

    }

    @Override
    public <T> T unpack(List<SplittedPubnubMessage> message, Class<T> extractTo) {
        // concatenate the fragments' data by message number
        final String json = c.a(e.b(c.b(message, new a_2.a_3<SplittedPubnubMessage, Integer>() {
            @Override
            public Integer apply(SplittedPubnubMessage input) {
                return input.MessageNumber;
            }
        }), new a_2.a_3<SplittedPubnubMessage, String>() {
            @Override
            public String apply(SplittedPubnubMessage input) {
                return input.Data;
            }
        }), new a_2.b<String, String, String>() {
            @Override
            public String apply(String left, String right) {
                // Joining left to right rebuilds the original JSON only when the fragments are in
                // MessageNumber order.
                return left + right;
            }
        });

        // Gson parses the rebuilt JSON into an instance of extractTo.
        T instance = (T)(new Gson()).fromJson(json,extractTo);

        return instance;
    }
}
