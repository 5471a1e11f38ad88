package com.telteno.ms.dis;

import java.util.HashMap;

/*package*/
class DisService$1 extends HashMap<DisSettings.Key, Object>{

    private DisSettingItem sendingItem;

    /**
     * Pending is replaced with an empty item, so data arriving after the move starts a fresh
     * pending item.
     */
    DisService$1(DisSettingItem pendingData) {
        super();
        sendingItem = pendingData;
        put(DisSettings.Key.SENDING_DATA, sendingItem);
        put(DisSettings.Key.PENDING_DATA, new DisSettingItem());
    }
}
