/*
 * Abstract serializable base for uploadable entities. Each subclass supplies its key and listener
 * path, while the constructor stamps every new instance with a random upload id and the current
 * time.
 */
package com.renratro.psscore.datacollection;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public abstract class SharedEntity implements Serializable {

    private static final long serialVersionUID = 711008291872661624L;
    public String ClientVersion;
    public Date CreatedDate;
    public UUID UploadInstanceId;

    protected SharedEntity() {
        UploadInstanceId = UUID.randomUUID();
        CreatedDate = new Date();
    }

    /**
     * Gets the key that identifies the entity.
     */
    public abstract String getKey();

    /**
     * Gets the listener relative url.
     */
    public abstract String getListenerUrlPath();

}
