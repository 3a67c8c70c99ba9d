/*
 * Injects fields by type: a type is bound either to a fixed instance or to a provider function
 * that receives the field name and the target object. inject walks the class hierarchy from the
 * top, filling @Inject fields from instance bindings first and providers second, then calls at
 * most one @PostConstruct method per class. Bindings live in static maps for the whole JVM, so
 * they must be registered before the objects needing them are injected, and a later bind replaces
 * an earlier one for the same type.
 */
package com.gluonhq.impl.particle.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class ParticleInjector {

    private static final Logger LOGGER = Logger.getLogger(ParticleInjector.class.getName());

    /**
     * Keyed by exact field type: a field declared as an interface matches only a binding
     * registered under that interface, not one under the implementing class.
     */
    private static final Map<Class, Supplier> singletonInjectors = new HashMap<>();

    private static final Map<Class<?>, BiFunction<String, ?, ?>> callbackInjectors = new HashMap<>();

    public static void bind(Object instance) {
        // Binds under the runtime class, so fields typed as a supertype or interface will not
        // match; use the two-argument form for those.
        bind((Class<Object>) instance.getClass(), instance);
    }

    public static <T> void bind(Class<T> cls, T instance) {
        LOGGER.info("Binding " + instance.getClass() + " to " + instance);
        singletonInjectors.put(cls, () -> instance);
    }

    /**
     * The function receives the field's name and the object being injected, so one provider can
     * return different values for different fields.
     */
    public static <T, R> void bindProvider(Class<R> typeToInject, BiFunction<String, T, R> function) {
        LOGGER.info("Binding provider " + function + " for type " + typeToInject);
        callbackInjectors.put(typeToInject, function);
    }

    public static void inject(Object instance) {
        inject(instance.getClass(), instance);
    }

    public static <T> void inject(Class<? extends T> cls, T instance) {
        Method[] methods = cls.getDeclaredMethods();
        List<Method> postConstructMethods = Arrays.stream(methods)
                                                  .filter(method -> method.isAnnotationPresent(PostConstruct.class))
                                                  .collect(Collectors.toList());
        if (postConstructMethods.size() > 1) {
            throw new IllegalStateException("Cannot have more than one method annotated with @PostConstruct for " + cls);
        }

        // Inject into superclass fields first, so @PostConstruct sees them
        Class<? extends Object> superclass = cls.getSuperclass();
        if (superclass != null) {
            inject(superclass, instance);
        }

        LOGGER.info("Injecting members for class " + cls + " and instance " + instance);
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(Inject.class)) {
                LOGGER.info("Field annotated with @Inject found: " + field);
                Class<?> type = field.getType();
                String key = field.getName();

                // The fallback supplier yields null so an unbound type drops through to the
                // provider lookup.
                Supplier supplier = singletonInjectors.getOrDefault(type, () -> null);
                Object value = supplier.get();
                if (value != null) {
                    injectIntoField(field, instance, value);
                } else {
                    BiFunction function = callbackInjectors.getOrDefault(type, (fieldName, obj) -> null);
                    value = function.apply(key, instance);
                    // A field with no instance binding and no provider result keeps its current
                    // value without any error.
                    if (value != null) {
                        injectIntoField(field, instance, value);
                    }
                }
            }
        }
        
        // Only a non-static, no-argument, void method qualifies; an annotated method failing any
        // of these is skipped silently.
        postConstructMethods.stream()
                            .filter(method -> void.class.equals(method.getReturnType()))
                            .filter(method -> method.getParameterCount() == 0)
                            .filter(method -> !Modifier.isStatic(method.getModifiers()))
                            .findFirst()
                            .ifPresent(method -> invokeMethod(method, instance));
    }

    /**
     * The accessible flag is restored in finally, so the Field ends as it began even when the set
     * fails; failures are rethrown as IllegalStateException.
     */
    private static void injectIntoField(final Field field, final Object instance, final Object value) {
        LOGGER.info("Injecting '" + value + "' into '" + field.getName() + "' on object " + instance);
        AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
            boolean wasAccessible = field.isAccessible();
            try {
                field.setAccessible(true);
                field.set(instance, value);
            } catch (IllegalArgumentException | IllegalAccessException ex) {
                throw new IllegalStateException("Field '" + field + "' can not be set with value '" + value + "'", ex);
            } finally {
                field.setAccessible(wasAccessible);
            }
            return null;
        });
    }

    /**
     * Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException and
     * leave here wrapped again in IllegalStateException.
     */
    private static void invokeMethod(final Method method, final Object instance) {
        LOGGER.info("Invoking '" + method.getName() + "' on object " + instance);
        AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
            boolean wasAccessible = method.isAccessible();
            try {
                method.setAccessible(true);
                method.invoke(instance);
            } catch (IllegalAccessException | InvocationTargetException ex) {
                throw new IllegalStateException("Method '" + method + "' can not be invoked on object '" + instance + "'", ex);
            } finally {
                method.setAccessible(wasAccessible);
            }
            return null;
        });
    }

}
