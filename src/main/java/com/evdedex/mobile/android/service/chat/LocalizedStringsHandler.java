/*
 * Looks up, loads and fingerprints the chat's localized strings. Lookups read the strings held by
 * the service returned from ChatServiceFactory. The bundled Localizable.strings JSON is parsed
 * into a key-to-text map tagged "en", then hashed so two string sets can be compared.
 */
package com.evdedex.mobile.android.service.chat;

import android.content.Context;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.ServiceHelper;

import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedStringsHandler {

    /**
     * Never returns null. A missing strings object or an unknown key logs an error and yields "".
     */
    public static String getStringMsg(String msgID)
    {

        String result;

        LocalizedStrings localizedStrings = ChatServiceFactory.getInstance().getChatService(null).getLocalizedStrings();

        if(localizedStrings == null)
        {
            LPMobileLog.e(String.format("<LocalizedStrings> Failed to find the string message: %s, LocalizedString obj not initialized", msgID));
            result = "";
        }
        else
        {
            result = localizedStrings.getStringsMap().get(msgID);

            if(result == null)
            {
                LPMobileLog.e(String.format("<LocalizedStrings> Failed to find the string message: %s", msgID));
                result = "";
            }
        }

        return result;
    }

    public static LocalizedStrings buildDefaultLocalizedStrings(Context context)
    {
        LocalizedStrings localizedStrings = new LocalizedStrings();
        try {

            InputStream inputStream ;
            try
            {
                // The app's assets are tried first; only FileNotFoundException falls back to the
                // class resource. Other IOExceptions reach the outer catch.
                inputStream =  context.getAssets().open("Localizable.strings");
            }
            catch (FileNotFoundException e)
            {
                inputStream  = LPMobileResource.class.getResourceAsStream( "Localizable.strings" );
            }
            byte[] buffer = ByteStreams.toByteArray(inputStream);
            inputStream .close();

            String str = new String(buffer, "UTF-8");

            // The whole file is parsed as one JSON object whose top-level keys become message ids.
            JSONObject jsonObject = new JSONObject(str);

            if(LPMobileLog.isDebug())
            {
                LPMobileLog.d(jsonObject.toString());
            }

            Map<String , String > stringsMap = new HashMap<String, String>();

            @SuppressWarnings("rawtypes")
            Iterator keys = jsonObject.keys();

            while (keys.hasNext())
            {
                String key = (String)keys.next();
                stringsMap.put(key,jsonObject.getString(key));
            }

            // An empty object leaves the returned LocalizedStrings with no map, lang or hash set,
            // just as a read or parse failure does.
            if(!stringsMap.isEmpty())
            {
                localizedStrings.setStringsMap(stringsMap);
                localizedStrings.setLang("en");
                // The hash is computed only after the map is set, since it reads the map from the
                // object.
                calculateLocalizedStringsHash(localizedStrings);

            }
            else
            {
                LPMobileLog.e("<LocalizedStringsHandler.buildDefaultLocalizedStrings> Failed to build the default localized strings from file - file is empty...");
            }

        }
        catch (IOException e)
        {
            LPMobileLog.e("<LocalizedStringsHandler.buildDefaultLocalizedStrings> Failed to build the default localized strings from file");
            LPMobileLog.e(e);
        }
        catch (JSONException e)
        {
            LPMobileLog.e("<LocalizedStringsHandler.buildDefaultLocalizedStrings> Failed to build the default localized strings from file");
            LPMobileLog.e(e);
        }

        return localizedStrings;
    }

    /**
     * Keys are sorted so the result does not depend on HashMap order. The values are then joined
     * with no separator and MD5-hashed; keys themselves are not included. For example,
     * {"b":"2","a":"1"} hashes the string "12". A null or empty map leaves the hash unchanged.
     */
    public static void  calculateLocalizedStringsHash(LocalizedStrings localizedStrings)
    {
        Map <String , String> stringsMap = localizedStrings.getStringsMap();

        if(stringsMap != null && !stringsMap.isEmpty())
        {
            StringBuilder strings = new StringBuilder(1000);

            ArrayList <String > keysList = new ArrayList<String>(localizedStrings.getStringsMap().keySet());

            Collections.sort(keysList);

            for(String key : keysList)
            {
                strings.append(localizedStrings.getStringsMap().get(key));
            }

            localizedStrings.setStringHash(ServiceHelper.md5(strings.toString()));

            if(LPMobileLog.isDebug())
            {
                LPMobileLog.d("<LocalizedStringsHandler.calculateLocalizedStringsHash>Calculated HashString: " +  localizedStrings.getStringHash() + ", From String:\n" + strings);
            }
        }
    }

}
