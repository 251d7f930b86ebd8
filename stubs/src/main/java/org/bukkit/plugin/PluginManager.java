// Stand-in for the Bukkit server API (host): plug-in registry and event bus.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Finds plug-ins and dispatches events to listeners. */
public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the handlers for the event in priority order. */
    void callEvent(Event event);

    void disablePlugin(Plugin plugin);
}
