package com.dorrotro.android.client.fidoagentapi;

import com.google.gson.annotations.Expose;

/**
 * One FIDO extension entry. Gson uses the field names as JSON keys, which is why fail_if_unknown
 * keeps its underscore.
 */
public class Extension  implements IExtension{
    @Expose
    public String id;
    @Expose
    public String data;
    @Expose
    public boolean fail_if_unknown;

    /**
     *
     * @see IExtension#getData()
     * @return ext data string we want to send to fido
     */
    @Override
    public String getData(){
        return data;
    }

    /**
     *
     * @see IExtension#getId()
     * @return id of this fido extension
     */
    @Override
    public String getId(){
        return id;
    }

    @Override
    public boolean isFailIfUnknown() {
        return fail_if_unknown;
    }



}
