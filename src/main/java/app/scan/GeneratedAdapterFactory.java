/*
 * Builds one Gson TypeAdapter for each model class that declares both a readJson and a writeJson
 * method with the stream and name-table parameters, and declines every other type. create finds
 * the two methods by reflection. The returned Adapter writes by calling writeJson on the value,
 * and reads by constructing a blank instance and calling readJson on it. Every adapter from one
 * factory shares the factory's single IndexReader and NameWriter. Gson may be passed as a leading
 * argument so a model can hand nested values back to it.
 */
package app.scan;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Gives Gson an adapter for every model class that reads and writes itself through its own
 * readJson/writeJson with the shared name tables (NameIndexReader, ConstantNameWriter). Other
 * types are left to Gson's own adapters.
 */
public final class GeneratedAdapterFactory implements TypeAdapterFactory {
    private final IndexReader indexReader = new NameIndexReader();
    private final NameWriter nameWriter = new ConstantNameWriter();

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Both methods must be declared by rawType itself, because getDeclaredMethods skips
        // inherited ones. A subclass that only inherits them gets no adapter here.
        Method read = findMethod(rawType, "readJson", JsonReader.class, IndexReader.class);
        Method write = findMethod(rawType, "writeJson", JsonWriter.class, NameWriter.class);
        // Returning null tells Gson that this factory does not handle the type, so Gson goes on to
        // its later factories.
        if (read == null || write == null) {
            return null;
        }
        return (TypeAdapter<T>) new Adapter(gson, rawType, read, write);
    }

    /**
     * Finds name(stream, table) or name(Gson, stream, table) declared by type.
     */
    private static Method findMethod(Class<?> type, String name, Class<?> stream, Class<?> table) {
        for (Method method : type.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            int n = params.length;
            // The last two parameter types must match exactly, and in a three-parameter method the
            // first must be Gson. For example, readJson(JsonReader, IndexReader) and
            // readJson(Gson, JsonReader, IndexReader) both match, while readJson(JsonReader) does
            // not.
            if (method.getName().equals(name) && n >= 2 && n <= 3 && params[n - 2] == stream
                    && params[n - 1] == table && (n == 2 || params[0] == Gson.class)) {
                // Model methods may be private; without this, the later invoke would throw
                // IllegalAccessException.
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private final class Adapter extends TypeAdapter<Object> implements GeneratedAdapter {
        private final Gson gson;
        private final Class<?> type;
        private final Method read;
        private final Method write;

        Adapter(Gson gson, Class<?> type, Method read, Method write) {
            this.gson = gson;
            this.type = type;
            this.read = read;
            this.write = write;
        }

        @Override
        public void write(JsonWriter out, Object value) throws IOException {
            // Null is written as JSON null without calling the model, so writeJson is never
            // invoked on a null target.
            if (value == null) {
                out.nullValue();
                return;
            }
            invoke(write, value, out, nameWriter);
        }

        @Override
        public Object read(JsonReader in) throws IOException {
            // A JSON null is consumed and mapped to null; any other token is left for readJson,
            // which starts reading at it.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            Object value = newInstance();
            invoke(read, value, in, indexReader);
            return value;
        }

        /**
         * A model nested as an inner class gets no enclosing instance: its own code never uses one.
         */
        private Object newInstance() {
            try {
                Constructor<?> constructor;
                // The constructor of a non-static nested class takes the enclosing instance as its
                // first parameter, so the no-argument lookup would fail for it.
                if (type.getEnclosingClass() != null && !Modifier.isStatic(type.getModifiers())) {
                    constructor = type.getDeclaredConstructor(type.getEnclosingClass());
                } else {
                    constructor = type.getDeclaredConstructor();
                }
                constructor.setAccessible(true);
                // Passes one null per constructor parameter: an array of length 1 in the
                // inner-class case and length 0 otherwise.
                return constructor.newInstance(new Object[constructor.getParameterCount()]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
        }

        private void invoke(Method method, Object target, Object stream, Object table) throws IOException {
            try {
                // The call form follows the parameter count that findMethod accepted: 3 means Gson
                // goes first.
                if (method.getParameterCount() == 3) {
                    method.invoke(target, gson, stream, table);
                } else {
                    method.invoke(target, stream, table);
                }
            } catch (InvocationTargetException e) {
                // The model's own exception is unwrapped, so an IOException or RuntimeException
                // reaches Gson unchanged; any other cause, such as an Error, is wrapped in
                // IllegalStateException.
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
