// Stand-in for Bukkit's PluginManager: event handler registration and dispatch, declared
// permissions, and disabling a plugin.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public class PluginManager {
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Set<Permission> permissions = new LinkedHashSet<>();
    private final Set<Plugin> disabled = new LinkedHashSet<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and priority is ignored; Bukkit also registers
        // non-public handlers and orders them by EventPriority.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, annotation.ignoreCancelled()));
            }
        }
    }

    /** Calls every handler whose parameter accepts the event, in registration order. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            if (handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + ": " + cause, cause);
            }
        }
    }

    public synchronized void addPermission(Permission permission) {
        permissions.add(permission);
    }

    public synchronized Set<Permission> getPermissions() {
        return new LinkedHashSet<>(permissions);
    }

    /** Removes the plugin's handlers and calls onDisable, once. */
    public void disablePlugin(Plugin plugin) {
        synchronized (this) {
            if (!disabled.add(plugin)) return;
        }
        // Handlers are removed before onDisable here; Bukkit calls onDisable first and also
        // cancels the plugin's tasks.
        handlers.removeIf(handler -> handler.plugin == plugin);
        plugin.onDisable();
    }

    private record Handler(Plugin plugin, Listener listener, Method method, boolean ignoreCancelled) {
    }
}
