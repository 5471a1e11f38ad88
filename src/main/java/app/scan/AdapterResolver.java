package app.scan;

import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import app.scan.ckw;
import app.scan.cle;
import app.scan.cmi;
import app.scan.cmr;

/**
 * Picks an adapter for the value's runtime class. It falls back to the declared type's adapter
 * only under the rule below.
 */
public final class AdapterResolver {
    public static cle resolveAdapter(ckw gson, Class declaredType, Object value)
    {
        Class runtimeType;
        // A null value means the declared type is used, and only one lookup is made.
        if (value != null) {
            runtimeType = value.getClass();
        } else {
            runtimeType = declaredType;
        }
        cle adapter = gson.ı(cmi.ɩ(runtimeType));
        // != compares identity, so a runtime class equal to the declared one never triggers the
        // second lookup.
        if (declaredType != runtimeType) {
            // Use the declared type's adapter instead when the runtime one is a cmr or reflective adapter and the declared one is not.
            if (adapter instanceof cmr || adapter instanceof ReflectiveTypeAdapterFactory.iF) {
                cle declaredAdapter = gson.ι(declaredType);
                if (!(declaredAdapter instanceof cmr || declaredAdapter instanceof ReflectiveTypeAdapterFactory.iF)) {
                    return declaredAdapter;
                }
            }
        }
        return adapter;
    }
    public static cle resolveAdapter(ckw gson, cmi typeToken, Object value)
    {
        Type declaredType = typeToken.ı();
        Type runtimeType;
        // Only Object, a TypeVariable or a plain Class is replaced by the runtime class. Other
        // Type kinds keep the declared type even when value is non-null.
        if (value != null && (declaredType == Object.class || declaredType instanceof TypeVariable || declaredType instanceof Class)) {
            runtimeType = value.getClass();
        } else {
            runtimeType = declaredType;
        }
        cle adapter = gson.ı(cmi.ɩ(runtimeType));
        if (declaredType != runtimeType) {
            if (adapter instanceof cmr || adapter instanceof ReflectiveTypeAdapterFactory.iF) {
                // The rule matches the Class overload, but the second lookup uses the original
                // token rather than a bare class.
                cle declaredAdapter = gson.ı(typeToken);
                if (!(declaredAdapter instanceof cmr || declaredAdapter instanceof ReflectiveTypeAdapterFactory.iF)) {
                    return declaredAdapter;
                }
            }
        }
        return adapter;
    }
}
