/*
 * Picks the Gson TypeAdapter for a value. Each overload looks up an adapter for the value's
 * runtime class, or for the declared type when the value is null. When that adapter is a
 * GeneratedAdapter or Gson's reflective adapter, it returns the declared type's adapter instead,
 * as long as that one is neither kind. The declared type is given as a Class in one overload and
 * as a TypeToken in the other.
 */
package app.scan;

import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

public final class AdapterResolver {
    public static TypeAdapter resolveAdapter(Gson gson, Class declaredType, Object value)
    {
        Class runtimeType;
        if (value != null) {
            runtimeType = value.getClass();
        } else {
            runtimeType = declaredType;
        }
        // With a null value the runtime type equals the declared type, so the check below is
        // skipped.
        TypeAdapter adapter = gson.getAdapter(TypeToken.get(runtimeType));
        if (declaredType != runtimeType) {
            // Use the declared type's adapter instead when the runtime one is a generated or reflective adapter and the declared one is not.
            if (adapter instanceof GeneratedAdapter || adapter instanceof ReflectiveTypeAdapterFactory.Adapter) {
                TypeAdapter declaredAdapter = gson.getAdapter(declaredType);
                if (!(declaredAdapter instanceof GeneratedAdapter || declaredAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                    return declaredAdapter;
                }
            }
        }
        return adapter;
    }
    public static TypeAdapter resolveAdapter(Gson gson, TypeToken typeToken, Object value)
    {
        Type declaredType = typeToken.getType();
        Type runtimeType;
        // The value's class replaces the declared type only when the declared type is a Class or a
        // TypeVariable. A parameterized type such as a List of String keeps its declared form, so
        // Gson still sees its type arguments.
        if (value != null && (declaredType == Object.class || declaredType instanceof TypeVariable || declaredType instanceof Class)) {
            runtimeType = value.getClass();
        } else {
            runtimeType = declaredType;
        }
        TypeAdapter adapter = gson.getAdapter(TypeToken.get(runtimeType));
        if (declaredType != runtimeType) {
            if (adapter instanceof GeneratedAdapter || adapter instanceof ReflectiveTypeAdapterFactory.Adapter) {
                TypeAdapter declaredAdapter = gson.getAdapter(typeToken);
                if (!(declaredAdapter instanceof GeneratedAdapter || declaredAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                    return declaredAdapter;
                }
            }
        }
        return adapter;
    }
}
