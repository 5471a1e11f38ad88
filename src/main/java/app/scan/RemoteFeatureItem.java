/*
 * Remote setting items bound to anti-theft setting keys. The base class rejects every raw value.
 * AntiTheftItem, bound to ENABLE_REMOTE_ANTITHEFT, accepts any string that parses as an integer.
 */
package app.scan;

import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

public class RemoteFeatureItem<E> extends FeatureRemoteSettingHandler.RemoteSettingItem<E> {
  public AntiTheftSettings.Key[] features;

  RemoteFeatureItem(AntiTheftSettings.Key... keys) {
    this.features = keys;
  }

  @Override
  public boolean parseValue(String raw) {
    return false;
  }

  public static final class AntiTheftItem extends RemoteFeatureItem<Integer> {
    public AntiTheftItem() {
      super(AntiTheftSettings.Key.ENABLE_REMOTE_ANTITHEFT);
    }

    @Override
    public final boolean parseValue(String raw) {
      this.value = FeatureRemoteSettingHandler.parseInteger(raw);
      // Succeeds only when parseInteger produced a non-null value.
      return this.value != null;
    }
  }
}
