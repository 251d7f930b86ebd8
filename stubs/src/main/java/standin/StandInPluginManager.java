// Stand-in for the host: plug-in registry and event dispatch to @EventHandler methods.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Knows the plug-ins and calls handlers per event class, by priority (LOWEST..MONITOR), then registration order. */
public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, List<Reg>> handlers = new HashMap<>();
    private long seq;

    private record Reg(Plugin plugin, Listener listener, Method method, Class<?> eventClass, EventPriority priority, boolean ignoreCancelled,
                       long seq) {
    }

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** Events share the handler list of the class that declares it; PlayerDeathEvent uses EntityDeathEvent's, as on a server. */
    private static Class<?> listClass(Class<?> c) {
        return c == PlayerDeathEvent.class ? EntityDeathEvent.class : c;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.hostError(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass(), null);
                continue;
            }
            m.setAccessible(true);
            Class<?> ec = m.getParameterTypes()[0];
            handlers.computeIfAbsent(listClass(ec), k -> new ArrayList<>())
                    .add(new Reg(plugin, listener, m, ec, eh.priority(), eh.ignoreCancelled(), seq++));
        }
    }

    @Override
    public void callEvent(Event event) {
        List<Reg> list = handlers.get(listClass(event.getClass()));
        if (list == null) return;
        List<Reg> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparing(Reg::priority).thenComparingLong(Reg::seq));
        for (Reg r : sorted) {
            if (!r.eventClass.isInstance(event) || !r.plugin.isEnabled()) continue;
            if (r.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                server.hostError("Could not pass event " + event.getEventName() + " to " + r.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.hostError("Could not pass event " + event.getEventName() + " to " + r.plugin.getDescription().getFullName(), e);
            }
        }
    }

    /** Disables the plug-in (onDisable), then cancels its tasks and drops its listeners and services. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        // No PluginDisableEvent is fired here, unlike a server, which calls one for listeners
        // while disabling the plug-in.
        try {
            if (plugin instanceof JavaPlugin jp) jp.setEnabled(false);
        } catch (Throwable e) {
            server.hostError("Error occurred while disabling " + plugin.getDescription().getFullName(), e);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.values().forEach(l -> l.removeIf(r -> r.plugin == plugin));
    }
}
