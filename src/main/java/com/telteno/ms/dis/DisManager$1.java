package com.telteno.ms.dis;

import java.util.HashMap;

/*package*/
class DisManager$1 extends HashMap<DisSettings.Key, Object>{

    /**
     * Both items become empty DisSettingItem instances in a single putAll.
     */
    DisManager$1() {
        put(DisSettings.Key.PENDING_DATA, new DisSettingItem());
        put(DisSettings.Key.SENDING_DATA, new DisSettingItem());
    }
}
