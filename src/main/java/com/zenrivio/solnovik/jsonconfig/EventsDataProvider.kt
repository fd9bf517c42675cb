/*
 * Parses events JSON into an Events object, with EventDeserializer handling each Event and
 * EventsDeserializer handling the top-level Events. Each isValid call creates a new builder and
 * Gson, parses the full source, and on success replaces the stored events. On any exception it
 * returns false, logging the message only in the reader overload. getData hands back the last
 * successfully parsed Events, so callers check isValid first.
 */
package com.zenrivio.solnovik.jsonconfig

import com.google.gson.GsonBuilder
import com.zenrivio.solnovik.data.IDataProvider
import com.zenrivio.solnovik.data.events.Event
import com.zenrivio.solnovik.data.events.EventDeserializer
import com.zenrivio.solnovik.data.events.Events
import com.zenrivio.solnovik.data.events.EventsDeserializer
import com.zenrivio.solnovik.internal.base.logging.AnalyticsLogging
import java.io.InputStreamReader

class EventsDataProvider :IDataProvider<Events>{

    private val TAG = EventsDataProvider::class.java.simpleName
    private lateinit var events:Events

    private fun getEventsProviderBuilder():GsonBuilder{
        val builder = GsonBuilder().apply{
            // Both adapters sit on one builder, so every Gson created from it applies each adapter
            // wherever its type appears during a parse.
            registerTypeAdapter(Event::class.java, EventDeserializer())
            registerTypeAdapter(Events::class.java, EventsDeserializer())
            setPrettyPrinting()
        }
        return builder
    }

    override fun isValid(dataSource: String): Boolean {
        try{
            var builder = getEventsProviderBuilder()
            val gson = builder.create()
            events = gson.fromJson<Events>(dataSource,Events::class.java)
            return true;
        }catch (e:Exception){
        }
        return false
    }

    override fun isValid(dataSource: InputStreamReader): Boolean {
        try{
            var builder = getEventsProviderBuilder()
            val gson = builder.create()
            events = gson.fromJson<Events>(dataSource,Events::class.java)
            return true;
        } catch (e:Exception){
            e.message?.let {
                AnalyticsLogging.e(TAG, it)
            }
        }
        return false
    }

    override fun getData(): Events {
        return events
    }

    override fun getFileName(): String {
        return "events.json"
    }
}
