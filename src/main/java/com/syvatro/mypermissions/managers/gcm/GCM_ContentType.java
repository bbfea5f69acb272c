/*
 * Maps a pair of push message type and subtype to the class its payload is parsed into; only the
 * pair (0, 0) is defined, mapping to NotificationData.
 */
package com.syvatro.mypermissions.managers.gcm;

import com.syvatro.mypermissions.managers.gcm.notifications.NotificationData;

public enum GCM_ContentType {

    Notification                (0, 0, NotificationData.class);

    private final int gcmType;
    private final Class<?> contentType;
    private final int subType;

    GCM_ContentType(int gcmType, int subType, Class<?> contentType){
        this.gcmType = gcmType;
        this.subType = subType;
        this.contentType = contentType;
    }

    /**
     * Scans every constant in order; a pair with no match, for example (0, 1), returns null.
     */
    public static Class<?> getType(int gcmType, int subType){
        for (GCM_ContentType contentType : GCM_ContentType.values()){
            if (contentType.gcmType == gcmType && contentType.subType == subType)
                return contentType.contentType;
        }
        return null;
    }
}
