// Stand-in for the Bukkit server API (host): in-memory configuration section.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section backed by an ordered map; nested sections are MemorySections. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** Root constructor; only for Configuration implementations. */
    protected MemorySection() {
        // A class that is not a Configuration fails this cast with ClassCastException, whereas
        // Bukkit throws IllegalStateException for a root that is not a Configuration.
        this.root = (Configuration) this;
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.parent = parent;
        this.root = parent.getRoot();
        this.path = path;
        this.fullPath = parent.getCurrentPath().isEmpty() ? path : parent.getCurrentPath() + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    /**
     * Defaults are never merged in here, whereas Bukkit adds the defaults section's values when
     * the root's copyDefaults option is on.
     */
    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                s.getValues(true).forEach((k, v) -> out.put(e.getKey() + "." + k, v));
            }
        }
        return out;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    /** The value at path, else the root defaults' value. */
    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // The separator is always '.' here and in set and createSection, where Bukkit reads it
        // from the root's options.
        int i = path.indexOf('.');
        if (i < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object sub = map.get(path.substring(0, i));
        return sub instanceof ConfigurationSection s ? s.get(path.substring(i + 1), def) : def;
    }

    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public void set(String path, Object value) {
        int i = path.indexOf('.');
        if (i < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String key = path.substring(0, i);
        Object sub = map.get(key);
        if (!(sub instanceof ConfigurationSection)) {
            if (value == null) return;
            sub = createSection(key);
        }
        ((ConfigurationSection) sub).set(path.substring(i + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int i = path.indexOf('.');
        if (i < 0) {
            MemorySection s = new MemorySection(this, path);
            map.put(path, s);
            return s;
        }
        String key = path.substring(0, i);
        Object sub = map.get(key);
        if (!(sub instanceof ConfigurationSection)) sub = createSection(key);
        return ((ConfigurationSection) sub).createSection(path.substring(i + 1));
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection s = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> m) s.createSection(e.getKey().toString(), m);
            else s.set(e.getKey().toString(), e.getValue());
        }
        return s;
    }

    @Override
    public String getString(String path) {
        Object v = get(path);
        return v != null ? v.toString() : null;
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number n ? n.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number n ? n.doubleValue() : 0.0;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
