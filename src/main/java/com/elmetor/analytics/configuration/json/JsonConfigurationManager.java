/*
 * Turns a JSON configuration, given as a string or read from a character stream, into an
 * IConfiguration backed by JsonConfiguration, and keeps it for getConfiguration. Both constructors
 * go through buildConfiguration, which first logs the text in 50-character slices and then parses
 * it with org.json. Null, empty and malformed JSON are all reported as an unchecked
 * NullPointerException, not as InitializationException or JSONException.
 */
package com.elmetor.analytics.configuration.json;

import android.util.Log;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonConfigurationManager implements IConfigurationManager {

    private static final String TAG = "ConfigurationManager";

    /**
     * Assigned in the constructors; if reading the stream ends in an IOException, the field keeps
     * its default null and getConfiguration returns null.
     */
    private IConfiguration configuration;

    /**
     * Creates the manager from a JSON configuration string
     *
     * @param configuration JSON string to parse for the manager
     * @throws InitializationException
     */
    public JsonConfigurationManager(final String configuration) throws InitializationException{
        this.configuration = buildConfiguration(configuration);
    }

    /**
     * readLine strips line terminators, so the lines are concatenated with no separator before the
     * whole text is parsed in one call.
     */
    public JsonConfigurationManager(InputStreamReader isr) throws InitializationException{
        try {
            // A null reader fails at once; this NullPointerException is not caught below, because
            // only IOException is.
            if(isr == null){
                throw new NullPointerException("Parameter in constructor cannot be null");
            }

            BufferedReader reader = new BufferedReader(isr);

            try {
                StringBuilder inputStr = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    inputStr.append(line);
                }
                this.configuration = buildConfiguration( inputStr.toString());
            } finally {
                reader.close();
            }

        } catch (IOException e) {

        }
    }





    //-------------------- IConfigurationManager Implementation --------------------------------//

    @Override
    public IConfiguration getConfiguration() {
        return this.configuration;
    }

    /**
     * Log the json in parts, parse it and return the config object
     * @param jsonConfiguration string to parse,
     * @return a configuration object with values from the string
     * @throws NullPointerException if jsonConfiguration is empty or cannot be parsed
     */
    public static IConfiguration buildConfiguration(final String jsonConfiguration) {

        // Slices are taken every 50 characters: for a 120-character string i takes 0, 50 and 100,
        // giving substring(0,50), substring(50,100) and, because 150 exceeds 120, the last 20
        // characters via substring(i).
        if (jsonConfiguration != null) {
            int byteLength = 50;
            for (int i = 0; i < jsonConfiguration.length(); i += byteLength) {
                if (i + byteLength > jsonConfiguration.length())
                    Log.i(JsonConfigurationManager.class.getSimpleName(), "body in parts is :" + jsonConfiguration.substring(i));
                else
                    Log.i(JsonConfigurationManager.class.getSimpleName(), "body in parts is" + jsonConfiguration.substring(i, i + byteLength));

            }

        } else {
            Log.i(JsonConfigurationManager.class.getSimpleName(), "jsonConfiguration string is " +jsonConfiguration);
        }
        Log.i(JsonConfigurationManager.class.getSimpleName(),"JsonConfigurationManager> json:"+jsonConfiguration+"END");
        // Null and empty input both end here, after the logging above has already run.
        if (jsonConfiguration == null || "".equalsIgnoreCase(jsonConfiguration)) {
            throw new NullPointerException("The JSON supplied cannot be parsed or does not contain any values.");
        }

        try {

            // Convert JSON string to JSONObject
            JSONObject jsonObject = new JSONObject(jsonConfiguration);
            IConfiguration myConfiguration = new JsonConfiguration(jsonObject);
            return myConfiguration;
        } catch (JSONException e) {
            // Parse errors are rethrown as the same NullPointerException message, so callers see
            // one unchecked type for every bad input and the JSONException is not attached as a
            // cause.
            throw new NullPointerException("The JSON supplied cannot be parsed or does not contain any values.");
        }
    }
}
