/*
 * Builds the metadata attached to each hit: device information from the store, a session id and
 * session start time from a GUIDSession created with the given start value, and a fresh GUID and
 * creation timestamp. The caller's data is copied in last, so any caller key with the same name
 * overrides these defaults.
 */
package com.elmetor.analytics.framework.attach;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.deviceinfo.DeviceInformationStore;
import com.elmetor.analytics.framework.session.GUIDSession;
import com.elmetor.analytics.framework.session.ISession;
import com.elmetor.analytics.framework.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class AttachDefaults implements IAttach {
    private ISession session;

    public AttachDefaults(long st) {
        session = new GUIDSession(st);
    }

    @Override
    public Map<String, String> attachData(Map<String, String> data) {
        Map<String, String> metaData = new HashMap<String, String>();

        //Add device information.
        DeviceInformationStore deviceInformationStore = AnalyticsContext.getContext().getDeviceInformationStore();
        if (deviceInformationStore != null) {
            Map<String, String> storedeviceInfo = deviceInformationStore.getDeviceInformation();
            metaData.putAll(storedeviceInfo);
        }

        //Add required session information.
        String guid = Utility.generateGuid();
        String sessionId = session.getSessionId();
        String startTime = String.valueOf(Utility.getCurrentTime());
        metaData.put("hit_session_id", sessionId);
        // The pattern carries no zone designator, so the formatter is set to UTC and a literal "Z"
        // is appended to each formatted time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        metaData.put("hit_creation_time", dateFormat.format(new Date(System.currentTimeMillis())) + "Z");
        metaData.put("hit_guid", guid);
        metaData.put("hit_session_start_time", dateFormat.format(new Date(session.getHitSessionStartTime())) + "Z");

        //Add the same metaData which is added by user.
        metaData.putAll(data);
        return metaData;
    }
}
