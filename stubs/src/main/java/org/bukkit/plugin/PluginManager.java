// Stand-in for Paper's org.bukkit.plugin.PluginManager: runs each fired event through the
// registered @EventHandler methods, LOWEST to MONITOR, skipping ignoreCancelled ones once cancelled.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler settings) {}

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * Only public methods are found and the plugin argument is ignored here, while Paper also
     * registers private handlers and records which plugin owns them.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, settings));
            }
        }
    }

    public void unregisterEvents(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    /** Fires the event; a handler that throws is logged and the others still run. */
    public <T extends Event> T callEvent(T event) {
        List<Handler> matching = handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.settings().priority()))
                .toList();
        for (Handler handler : matching) {
            if (handler.settings().ignoreCancelled() && event.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException ex) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass "
                        + event.getClass().getSimpleName() + " to " + handler.method(), ex);
            }
        }
        return event;
    }
}
