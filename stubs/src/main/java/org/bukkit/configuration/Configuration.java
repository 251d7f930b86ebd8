// Stand-in for the Bukkit server API (host): a root configuration with defaults.
package org.bukkit.configuration;

/** The root of a configuration tree; may have a defaults configuration. */
public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
