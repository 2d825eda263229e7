/*
 * Stand-in for the Bukkit server API: registers @EventHandler methods and calls them by priority,
 * and keeps the permission defaults the loaded plugin.yml files declare.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler settings) {}

    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Boolean> permissionDefaults = new HashMap<>();

    /**
     * The plugin argument is ignored here, whereas Bukkit refuses to register events for a plug-in
     * that is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, settings));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    /**
     * A failing handler is rethrown here and stops the handlers after it, where Bukkit logs the
     * failure and calls the rest; ignoreCancelled is never consulted.
     */
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                throw new IllegalStateException("Event handler " + handler.method() + " failed", cause);
            }
        }
    }

    public void unregisterAll() {
        handlers.clear();
    }

    public void addPermissionDefaults(Map<String, Boolean> defaults) {
        permissionDefaults.putAll(defaults);
    }

    public boolean getDefaultPermission(String permission) {
        return permissionDefaults.getOrDefault(permission, false);
    }
}
