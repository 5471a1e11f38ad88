/*
 * Makes a Robolectric test start the app as a fresh process would. onCreate first resets the app's
 * static singletons, then sets up Firebase, runs the real start-up and blocks until the init
 * thread ends. The singletons are found once by scanning the compiled classes with ASM and are
 * cached for the JVM. The reset covers two kinds of field: those set back to their start value,
 * and the single instance a class makes when it loads. The latter is rebuilt only after the
 * application instance is set, since its constructor may use it. Unsafe reports whether a class
 * was ever initialized, so classes no test touched are skipped.
 */
package com.telteno.ms.engine;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;
import com.telteno.ufo.UltralightService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The Application as Robolectric hosts it. A device runs the manifest's FirebaseInitProvider before
 * Application.onCreate; Robolectric runs no provider at start, so this does that provider's part first.
 * A device also starts every run of the app in a new process, while Robolectric keeps the app's
 * classes from one test to the next: the singletons that the app creates on first use are dropped
 * first, so each test starts as a new process would. The app's scan engine is bound as on a device.
 */
public class TestMobileSecurityApplication extends MobileSecurityApplication {
    /**
     * Used only for shouldBeInitialized, which reports whether a class's static initializer has
     * run yet.
     */
    private static final sun.misc.Unsafe UNSAFE;
    /**
     * Handler's private callback field, which is read and rewritten when a rebuilt instance's
     * handlers are moved onto the kept one.
     */
    private static final Field HANDLER_CALLBACK;
    /** Class name, field name and "load" (see singletons) of the static fields that a new process starts anew. */
    private static List<String[]> singletonFields;

    static {
        try {
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            UNSAFE = (sun.misc.Unsafe) theUnsafe.get(null);
            HANDLER_CALLBACK = Handler.class.getDeclaredField("mCallback");
            HANDLER_CALLBACK.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            // Without these reflective handles no singleton can be reset, so a failure here stops
            // the class from loading at all.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public void onCreate() {
        // Runs first, before Firebase or super.onCreate can make any singleton, so nothing from
        // the previous test is reused.
        renewSingletons();
        // Firebase has to exist before super.onCreate, as the provider would have made it on a
        // device.
        FirebaseApp.initializeApp(this);
        super.onCreate();
        awaitInitThread();
    }

    /**
     * Tests reach into the app without its splash screen, which on a device keeps the user out until
     * the init thread is done; the test starts when it is.
     */
    private static void awaitInitThread() {
        // If no thread of that name is running, there is nothing to wait for and onCreate returns
        // at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ApplicationInit")) {
                try {
                    // Bounded to 30 s, so a stuck init thread can't block the run forever.
                    thread.join(30000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Lets the app bind its scan engine as on a device; Robolectric would hand the app a null binder. */
    private void bindScanEngine() {
        Intent intent = new Intent(this, UltralightService.class);
        // The service is created and bound in-process, and its binder is registered with the
        // shadow application, so the app's bindService for this intent receives it.
        IBinder binder = Robolectric.buildService(UltralightService.class, intent).create().get().onBind(intent);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, UltralightService.class), binder);
    }

    /**
     * Gives the static fields that the app's classes fill on first use their start value again, and
     * makes anew the one instance that a class makes when it loads, as a new process would (the
     * latter after this application is the instance). A static final field can't be set again once
     * the JIT has taken its value, so a new instance's state is copied into the one it holds.
     */
    private void renewSingletons() {
        try {
            List<Field> madeAtLoad = new ArrayList<>();
            for (String[] singleton : singletonFields()) {
                // initialize is false because the lookup must not run the static initializer,
                // which would itself make the singletons.
                Class<?> cls = Class.forName(singleton[0], false, getClass().getClassLoader());
                // a class that no earlier test used holds nothing yet
                if (UNSAFE.shouldBeInitialized(cls)) {
                    continue;
                }
                Field field = cls.getDeclaredField(singleton[1]);
                field.setAccessible(true);
                // A non-null third entry marks a load-time instance; those are rebuilt only after
                // the instance field below is set.
                if (singleton[2] != null) {
                    madeAtLoad.add(field);
                } else {
                    Class<?> type = field.getType();
                    // For a primitive field, a one-element array holds the type's default: int
                    // gives Integer 0 and boolean gives false. References go to null.
                    field.set(null, type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null);
                }
            }
            Field instance = MobileSecurityApplication.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Set before binding and before any rebuilding, because those constructors and the
            // bound service may reach the application through this field.
            instance.set(null, this);
            // the renewed singletons may bind it
            bindScanEngine();
            for (Field field : madeAtLoad) {
                Object old = field.get(null);
                // A load-time field that is null now holds nothing to rebuild.
                if (old == null) {
                    continue;
                }
                // A no-argument constructor is required; if a class has none, the exception is
                // wrapped below and onCreate fails.
                Constructor<?> constructor = old.getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                Object fresh = constructor.newInstance();
                // A non-final field simply takes the new instance.
                if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(null, fresh);
                    continue;
                }
                // For a final field the old object stays in place. Each of its instance fields, in
                // every class up to but not including Object, is overwritten with the fresh
                // instance's value.
                for (Class<?> cls = old.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
                    for (Field state : cls.getDeclaredFields()) {
                        if (!Modifier.isStatic(state.getModifiers())) {
                            state.setAccessible(true);
                            Object value = state.get(fresh);
                            state.set(old, value);
                            // a handler that the new instance made calls back the instance kept
                            if (value instanceof Handler && HANDLER_CALLBACK.get(value) == fresh) {
                                HANDLER_CALLBACK.set(value, old);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any reflective failure stops start-up, so a test never runs on half-reset state.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The static fields of the app's own classes that a new process starts anew: class name, field
     * name, and "load" for the one instance of its own class that a class makes when it loads; the
     * others are the non-final fields that the class's static initializer leaves at their start value.
     */
    private static synchronized List<String[]> singletonFields() throws Exception {
        // The scan runs once per JVM, because the class files don't change between tests.
        if (singletonFields != null) {
            return singletonFields;
        }
        String self = "com/telteno/ms/engine/MobileSecurityApplication.class";
        Path root = new File(ClassLoader.getSystemResource(self).toURI()).toPath();
        // Climbs one directory per path segment: the name has 5 segments, so the class file's
        // fifth parent is the class output root.
        for (int i = self.split("/").length; i > 0; i--) {
            root = root.getParent();
        }
        final Path classes = root;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes)) {
            files = walk.filter(file -> {
                String name = classes.relativize(file).toString();
                // Only classes under the app's two package roots are scanned; library classes keep
                // their statics.
                return name.endsWith(".class") && (name.startsWith("com/telteno/") || name.startsWith("app/scan/"));
            }).collect(Collectors.toList());
        }
        List<String[]> found = new ArrayList<>();
        for (Path file : files) {
            try (InputStream in = Files.newInputStream(file)) {
                found.addAll(singletons(new ClassReader(in)));
            }
        }
        singletonFields = found;
        return found;
    }

    /**
     * Reads one class file's bytes without loading the class, and returns entries in the form that
     * singletonFields describes.
     */
    private static List<String[]> singletons(ClassReader reader) {
        final String owner = reader.getClassName();
        final List<String> candidates = new ArrayList<>();
        final List<String> others = new ArrayList<>();
        final Set<String> setAtLoad = new HashSet<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public org.objectweb.asm.FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                // A static field whose declared type is the class itself is a singleton candidate,
                // final or not.
                if ((access & Opcodes.ACC_STATIC) != 0 && descriptor.equals("L" + owner + ";")) {
                    candidates.add(name);
                } else if ((access & (Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)) == Opcodes.ACC_STATIC) {
                    others.add(name);
                }
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // Only the static initializer shows which fields are filled when the class loads.
                if (!name.equals("<clinit>")) {
                    return null;
                }
                return new MethodVisitor(Opcodes.ASM9) {
                    private boolean storesNull;

                    @Override
                    public void visitInsn(int opcode) {
                        // Remembers whether the instruction just before a field store pushed null.
                        storesNull = opcode == Opcodes.ACONST_NULL;
                    }

                    @Override
                    public void visitFieldInsn(int opcode, String fieldOwner, String field, String fieldDescriptor) {
                        // A store to one of the class's own fields counts as set at load unless
                        // null was stored. `static Foo i = new Foo()` compiles to NEW, DUP,
                        // INVOKESPECIAL, PUTSTATIC, where DUP clears the flag, so it counts.
                        // `static Foo i = null` is ACONST_NULL then PUTSTATIC, so it is left out.
                        if (opcode == Opcodes.PUTSTATIC && fieldOwner.equals(owner) && !storesNull) {
                            setAtLoad.add(field);
                        }
                        storesNull = false;
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        List<String[]> fields = new ArrayList<>();
        for (String name : others) {
            // Non-final statics filled at load keep their load-time value and are left alone; the
            // rest are reset to their start value.
            if (!setAtLoad.contains(name)) {
                fields.add(new String[] {owner.replace('/', '.'), name, null});
            }
        }
        for (String name : candidates) {
            // An own-type field that isn't filled at load gets its value later, on first use, so
            // it is reset like the others.
            if (!setAtLoad.contains(name)) {
                fields.add(new String[] {owner.replace('/', '.'), name, null});
            } else if (candidates.size() == 1 && (reader.getAccess() & Opcodes.ACC_ENUM) == 0) {
                // one instance made at load; several are constants, which stay
                fields.add(new String[] {owner.replace('/', '.'), name, "load"});
            }
        }
        return fields;
    }
}
