package app.scan;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReadOnlyKeyStore<T extends CodeHolder> extends SecureStorage<T> {

    enum Key implements CodeHolder
    {
        READ_ONLY_SETTINGS_KEYS
        ;
        @Override
        public final int getKey() {
            return Integer.MAX_VALUE;
        }
    }

    final class KeySet
    {
        public List<String> keys = new ArrayList<String>();

        public KeySet() {}
    }

    public ReadOnlyKeyStore(Context context, String storageName, Map<T, Object> fields )
    {
        super( context, storageName, fields );
    }

    /**
     * The stored list holds the read-only keys. A key is editable unless listed, and every key is
     * editable before any list is stored.
     */
    public final synchronized boolean isEditable(T valueId)
    {
        KeySet keySetObj = getValue((T) Key.READ_ONLY_SETTINGS_KEYS, KeySet.class);
        if(keySetObj != null)
        {
            String valueKey = valueId.toString();
            List<String> keys = keySetObj.keys;
            return !keys.contains(valueKey);
        }
        else
            return true;
    }

    /**
     * Making a key editable removes it from the list; making it read-only adds it. Returns true only
     * when the list changed and was written back.
     */
    public final synchronized boolean setEditable(T valueId, boolean editable)
    {
        boolean ok = false;
        String valueKey = valueId.toString();

        KeySet keySetObj = getValue((T) Key.READ_ONLY_SETTINGS_KEYS, KeySet.class);
        if(editable)
        {
            if(keySetObj != null && keySetObj.keys.contains(valueKey)) {
                keySetObj.keys.remove(valueKey);
                putValue((T) Key.READ_ONLY_SETTINGS_KEYS, keySetObj, KeySet.class);
                ok = true;
            }
        }
        else
        {
            if(keySetObj == null)
                keySetObj = new KeySet();

            if(!keySetObj.keys.contains(valueKey)) {
                keySetObj.keys.add(valueKey);
                putValue((T) Key.READ_ONLY_SETTINGS_KEYS, keySetObj, KeySet.class);
                ok = true;
            }
        }

        return ok;
    }
}
