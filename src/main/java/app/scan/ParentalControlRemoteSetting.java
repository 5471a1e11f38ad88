/*
 * Remote-setting item with an integer value, bound to the parental-control setting keys passed at
 * construction, which are kept as the given array. parseValue stores the parsed integer and
 * reports success only when parsing produced a non-null value.
 */
package app.scan;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;
import com.telteno.parentalcontrol.ParentalControlSettings;

public final class ParentalControlRemoteSetting extends FeatureRemoteSettingHandler.RemoteSettingItem<Integer> {
    public ParentalControlSettings.Setting[] settingKeys;

    public ParentalControlRemoteSetting(ParentalControlSettings.Setting... keys) {
        this.settingKeys = keys;
    }

    @Override // com.telteno.ms.settings.remote.FeatureRemoteSettingHandler.RemoteSettingItem
    public final boolean parseValue(String jsonValue) {
        this.value = FeatureRemoteSettingHandler.parseInteger(jsonValue);
        return this.value != null;
    }
}
