/*
 * Subscriptions are held as (target, message name, method, bound) entries in one copy-on-write
 * list shared by all methods. A post wraps its extra values in an AppMessage and runs delivery
 * straight away on the main thread, or queues it there from any other thread. Delivery scans the
 * list and reflectively calls each matching method, with or without the message. Only add is
 * synchronized; removals iterate a snapshot and remove entries one by one.
 */
package com.ralnotor.troposphere.utils;

import android.os.Handler;
import android.os.Looper;

import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jsonmap.JSONObject;

/**
 * The app's message bus. Observers subscribe a method to a message name, through
 * {@link NotificationMethod} annotations (bind) or by name (addObserver), and are called on the
 * main thread with the posted {@link AppMessage}. Messages are not kept: an observer gets only
 * those posted while it is subscribed.
 */
public final class NotificationCenter {
    private static final String TAG = "NotificationCenter";
    /**
     * The two parameter lists addObserver by name tries, in this order.
     */
    public static final Class<?>[] EMPTY_PARAM = new Class<?>[0];
    public static final Class<?>[] SUPPORTED_PARAM_TYPES = new Class<?>[]{AppMessage.class};

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets delivery and removals iterate a snapshot, so callbacks may subscribe or
     * unsubscribe during delivery without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();

    /** A posted message: its name and its extra values (empty when none were given). */
    public static class AppMessage {
        public final String name;
        public final JSONObject extra;

        public AppMessage(String name, JSONObject extra) {
            this.name = name;
            this.extra = extra;
        }
    }

    private static class Observer {
        final Object target;
        final String message;
        final Method method;
        /**
         * True for entries made by bind, so unbind leaves entries made by addObserver.
         */
        final boolean bound;

        Observer(Object target, String message, Method method, boolean bound) {
            this.target = target;
            this.message = message;
            this.method = method;
            this.bound = bound;
        }
    }

    private NotificationCenter() {
    }

    public static void postNotification(String name) {
        postNotification(name, new JSONObject());
    }

    public static void postNotification(String name, Map<String, ?> extra) {
        postNotification(name, extra == null ? new JSONObject() : new JSONObject(extra));
    }

    public static void postNotification(String name, Object... keyValues) {
        postNotification(name, new JSONObject(keyValues));
    }

    public static void postNotification(String name, JSONObject extra) {
        // A null extra becomes an empty object, so observers can read extra without a null check.
        final AppMessage message = new AppMessage(name, extra == null ? new JSONObject() : extra);
        // On the main thread observers run before postNotification returns; elsewhere delivery
        // happens later on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(message);
        } else {
            mainHandler.post(() -> deliver(message));
        }
    }

    private static void deliver(AppMessage message) {
        for (Observer observer : observers) {
            // The snapshot can still hold an observer that an earlier callback removed during this
            // delivery; the contains check skips it.
            if (!observer.message.equals(message.name) || !observers.contains(observer)) {
                continue;
            }
            try {
                // The method's parameter count picks the call form; a method whose one parameter
                // is not an AppMessage fails here and is logged.
                if (observer.method.getParameterTypes().length == 0) {
                    observer.method.invoke(observer.target);
                } else {
                    observer.method.invoke(observer.target, message);
                }
            } catch (Exception e) {
                // Reflection wraps the observer's own exception in an InvocationTargetException,
                // so its cause is logged when present.
                TropoLogger.e(TAG, e.getCause() != null ? e.getCause() : e, "observer of %s failed", message.name);
            }
        }
    }

    /** Subscribes each {@link NotificationMethod} method of the object to its messages. */
    public static void bind(Object target) {
        // getMethods returns public methods only, inherited ones included, so only public
        // annotated methods are bound.
        for (Method method : target.getClass().getMethods()) {
            NotificationMethod annotation = method.getAnnotation(NotificationMethod.class);
            if (annotation != null) {
                for (String message : annotation.messages()) {
                    add(target, message, method, true);
                }
            }
        }
    }

    /** Takes back what bind subscribed; observers added by name stay. */
    public static void unbind(Object target) {
        for (Observer observer : observers) {
            if (observer.target == target && observer.bound) {
                observers.remove(observer);
            }
        }
    }

    /** Subscribes the named method, taking one AppMessage or nothing, to the message. */
    public static void addObserver(Object target, String message, String methodName) throws NoSuchMethodException {
        // If neither signature exists, the NoSuchMethodException of the no-argument attempt
        // reaches the caller.
        try {
            addObserver(target, message, methodName, SUPPORTED_PARAM_TYPES);
        } catch (NoSuchMethodException e) {
            addObserver(target, message, methodName, EMPTY_PARAM);
        }
    }

    public static void addObserver(Object target, String message, String methodName, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        Method method = findMethod(target.getClass(), methodName, parameterTypes);
        // The found method may be private or protected.
        method.setAccessible(true);
        add(target, message, method, false);
    }

    private static Method findMethod(Class<?> type, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
        // getDeclaredMethod sees only a class's own methods, so superclasses are searched up to
        // Object.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * A repeated (target, message, method) is ignored and keeps its first bound flag: binding then
     * adding the same method by name leaves it bound, so unbind removes it.
     */
    private static synchronized void add(Object target, String message, Method method, boolean bound) {
        for (Observer observer : observers) {
            if (observer.target == target && observer.message.equals(message) && observer.method.equals(method)) {
                return;
            }
        }
        observers.add(new Observer(target, message, method, bound));
    }

    /**
     * Removes every subscription of the target, bound or added by name.
     */
    public static void removeObserver(Object target) {
        for (Observer observer : observers) {
            if (observer.target == target) {
                observers.remove(observer);
            }
        }
    }

    public static void removeObserver(Object target, String message) {
        for (Observer observer : observers) {
            if (observer.target == target && observer.message.equals(message)) {
                observers.remove(observer);
            }
        }
    }

    public static void clear() {
        observers.clear();
    }
}
