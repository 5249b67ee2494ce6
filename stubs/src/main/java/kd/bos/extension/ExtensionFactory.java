// Stand-in for the platform's extension registry: one registry per extension interface, mapping a
// name (e.g. the MQ type) to an implementation class.
//
// Registration files are found with ClassLoader.getResources, so every jar (the module, plug-ins)
// can add its own; all found files are merged, in class-path order:
//   META-INF/kd/extensions/<interface FQN>            the module's and plug-ins' registrations
//   META-INF/kd/platform-extensions/<interface FQN>   the platform's own (stubs/src/main/resources),
//                                                     kept apart so it never overwrites the module's
//                                                     file when both are copied into one classes dir
// Format, UTF-8, one entry a line, '#' starts a comment:
//   name=implementation.Class.Name     a named extension (the first registration of a name wins)
//   wrapper.Class.Name                 a wrapper: a class with a public constructor taking the
//                                      interface; it wraps every instance this registry makes, in
//                                      the listed order (the first listed is the innermost)
// Classes are loaded only when asked for: getExtension(name) loads and initialises one class.
package kd.bos.extension;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExtensionFactory<T> {

    private static final Log log = LogFactory.getLog(ExtensionFactory.class);

    private static final String[] PATHS = {"META-INF/kd/extensions/", "META-INF/kd/platform-extensions/"};

    private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final ClassLoader loader;
    private final Map<String, String> names = new LinkedHashMap<>();
    private final List<String> wrappers = new ArrayList<>();
    private final Map<String, T> shared = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) factories.computeIfAbsent(type, k -> new ExtensionFactory<>(type));
    }

    private ExtensionFactory(Class<T> type) {
        this.type = type;
        ClassLoader cl = type.getClassLoader();
        this.loader = cl != null ? cl : Thread.currentThread().getContextClassLoader();
        for (String path : PATHS) {
            try {
                Enumeration<URL> urls = loader.getResources(path + type.getName());
                while (urls.hasMoreElements()) {
                    read(urls.nextElement());
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read extension registrations of " + type.getName(), e);
            }
        }
    }

    private void read(URL url) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq < 0) {
                    if (!wrappers.contains(line)) {
                        wrappers.add(line);
                    }
                    continue;
                }
                String name = line.substring(0, eq).trim();
                String className = line.substring(eq + 1).trim();
                String old = names.putIfAbsent(name, className);
                if (old != null && !old.equals(className)) {
                    log.warn("extension " + type.getName() + " '" + name + "': " + className + " in " + url
                            + " ignored, already registered as " + old);
                }
            }
        }
    }

    // The shared instance for this name, made on first use.
    public T getExtension(String name) {
        synchronized (shared) {
            T ext = shared.get(name);
            if (ext == null) {
                ext = create(name);
                shared.put(name, ext);
            }
            return ext;
        }
    }

    // shared=false: a new instance on every call (for stateful extensions).
    public T getExtension(String name, boolean shared) {
        return shared ? getExtension(name) : create(name);
    }

    // Every named registration; classes that cannot be loaded are logged and left out.
    public Map<String, Class<?>> getExtensionClasses() {
        Map<String, Class<?>> classes = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : names.entrySet()) {
            try {
                classes.put(e.getKey(), Class.forName(e.getValue(), false, loader));
            } catch (ClassNotFoundException | LinkageError ex) {
                log.error("extension " + type.getName() + " '" + e.getKey() + "': cannot load " + e.getValue(), ex);
            }
        }
        return classes;
    }

    private T create(String name) {
        String className = name == null ? null : names.get(name);
        if (className == null) {
            throw new IllegalArgumentException("no extension '" + name + "' registered for " + type.getName()
                    + " (known: " + names.keySet() + ")");
        }
        T ext = newInstance(constructor(className), null);
        for (String wrapper : wrappers) {
            ext = newInstance(constructor(wrapper, type), ext);
        }
        return ext;
    }

    private Constructor<?> constructor(String className, Class<?>... params) {
        Class<?> cls;
        try {
            cls = Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("extension class not found: " + className, e);
        }
        if (!type.isAssignableFrom(cls)) {
            throw new IllegalStateException(className + " does not implement " + type.getName());
        }
        try {
            return cls.getConstructor(params);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(className + " has no public constructor "
                    + (params.length == 0 ? "without arguments" : "taking " + type.getName()), e);
        }
    }

    private T newInstance(Constructor<?> c, T inner) {
        try {
            return type.cast(inner == null ? c.newInstance() : c.newInstance(inner));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("cannot create " + c.getDeclaringClass().getName(), cause);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("cannot create " + c.getDeclaringClass().getName(), e);
        }
    }
}
