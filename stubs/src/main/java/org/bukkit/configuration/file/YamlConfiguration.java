// Stand-in for the Bukkit server API (host): YAML configuration over snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written as YAML. */
public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setWidth(4096);
        // SafeConstructor leaves maps with the "==" type key as plain maps, so they load as
        // sections, where Bukkit rebuilds ConfigurationSerializable objects.
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(o), o);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap(this);
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? toMap(s) : v));
        return out;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        map.clear();
        if (data != null) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                if (e.getValue() instanceof Map<?, ?> m) createSection(String.valueOf(e.getKey()), m);
                else set(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    /** Loads a file; on any error logs it and returns an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            // A missing file is logged as SEVERE here too, whereas Bukkit silently ignores
            // FileNotFoundException.
            c.load(file);
        } catch (Exception e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (Exception e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return c;
    }
}
