// Stand-in for the Bukkit server API (host): service provider registry.
package org.bukkit.plugin;

/** Lets plug-ins offer and find service providers (e.g. an Economy). */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The highest-priority registration for the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    <T> T load(Class<T> service);

    void unregisterAll(Plugin plugin);
}
