// Stand-in for the Bukkit server API: the loaded plugins and the listeners they registered.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public List<Plugin> getPlugins() {
        return List.copyOf(plugins);
    }

    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getDescription().getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * This stub ignores the plugin argument and finds only public methods. Bukkit refuses a plugin
     * that is not enabled, also finds the listener's non-public handler methods, and orders
     * handlers by priority.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    /**
     * Calls every registered handler whose parameter accepts the event, on the calling thread.
     */
    public void callEvent(Object event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
                cause.printStackTrace();
            }
        }
    }

    public Object permissionDefault(String permission) {
        for (Plugin plugin : plugins) {
            Map<String, Object> settings = plugin.getDescription().getPermissions().get(permission);
            if (settings != null) {
                return settings.get("default");
            }
        }
        return null;
    }

    private record Handler(Listener listener, Method method) {
    }
}
