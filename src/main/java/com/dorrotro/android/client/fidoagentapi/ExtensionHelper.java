package com.dorrotro.android.client.fidoagentapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Helper for adding fido extension objects to an extension list or to extra data
 */
public class ExtensionHelper {

    //a fixed string used as a key to identify a block of extensions stored in extra data
    public static final String EXTRA_KEY_EXTENSIONS = "extensions";

    /**
     * Serializes an ExtensionList to JSON with Gson.
     * @param extensionList list to serialize
     * @return JSON of the extensions, or null if the list is null
     */
    public static String serializeExtentionList(ExtensionList extensionList) {
        // A null list gives null, which the helpers below would store as the value. Those helpers
        // always pass a non-null list.
        if(extensionList == null){
           return null;
        }
        else{
            Gson gson = new Gson();
            // Only the inner extensions are written, so the result is a JSON array.
            String json = gson.toJson(extensionList.getExtensions());
            return json;
        }
    }

    /**
     * Each modality adds its getValue() to "criteria", in EnumSet declaration order. An empty set
     * gives {"criteria":[]}.
     */
    public static void addFilterChainExtension(ExtensionList extensionList, EnumSet<Modality> modalitySet){
        JsonArray criteriaArray = new JsonArray();
        for(Modality modality : modalitySet){
            criteriaArray.add(modality.getValue());
        }
        JsonObject extObj = new JsonObject();
        extObj.add("criteria", criteriaArray);
        // Passing false leaves fail_if_unknown unset, so a receiver that does not know this id
        // need not fail.
        extensionList.addExtension("dorrotro.AuthenticatorFilterChain", extObj.toString(), false);
    }

    public static void addFilterChainExtensionToExtras(HashMap<String, String> extras, EnumSet<Modality> modalitySet) {
        ExtensionList extensionList = new ExtensionList();
        addFilterChainExtension(extensionList, modalitySet);
        String extListString = serializeExtentionList( extensionList);
        // Overwrites any earlier "extensions" entry. Calling two of these helpers on the same map
        // keeps only the last one.
        extras.put(EXTRA_KEY_EXTENSIONS,extListString);
    }


    public static void addManageExtension(ExtensionList extensionList){
        extensionList.addExtension("dorrotro.manageAuthenticator", "", false);
    }

    /**
     * Adds the manage extension first, then a filter chain holding just this one modality.
     */
    public static void addManageExtensionToExtras(HashMap<String, String> extras, Modality modalitySet) {
        ExtensionList extensionList = new ExtensionList();
        addManageExtension(extensionList);
        addFilterChainExtension(extensionList, EnumSet.of(modalitySet));
        String extListString = serializeExtentionList( extensionList);
        extras.put(EXTRA_KEY_EXTENSIONS,extListString);

    }

    public static void addManageExtensionToExtras(HashMap<String, String> extras) {
        ExtensionList extensionList = new ExtensionList();
        addManageExtension(extensionList);
        String extListString = serializeExtentionList( extensionList);
        extras.put(EXTRA_KEY_EXTENSIONS,extListString);

    }

}
