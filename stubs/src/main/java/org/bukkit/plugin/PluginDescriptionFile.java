// Stand-in for the Bukkit server API (host): the contents of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Name, version, main class, commands and permissions read from plugin.yml. */
public final class PluginDescriptionFile {
    private final Map<?, ?> map;
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object o;
        try {
            o = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        // Only presence is checked here; Bukkit also rejects names outside letters, digits,
        // spaces, underscores, dots and hyphens, and a main class under org.bukkit.
        if (!(o instanceof Map<?, ?> m) || m.get("name") == null || m.get("main") == null || m.get("version") == null) {
            throw new InvalidDescriptionException(null, "plugin.yml needs name, main and version");
        }
        this.map = m;
        PermissionDefault def = PermissionDefault.getByName(String.valueOf(m.containsKey("default-permission") ? m.get("default-permission") : "op"));
        if (m.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                PermissionDefault d = def;
                String desc = null;
                if (e.getValue() instanceof Map<?, ?> pm) {
                    if (pm.get("default") != null) d = PermissionDefault.getByName(String.valueOf(pm.get("default")));
                    if (pm.get("description") != null) desc = String.valueOf(pm.get("description"));
                }
                // Child permissions are not read in this stub, unlike Bukkit, which loads children
                // too.
                permissions.add(new Permission(String.valueOf(e.getKey()), desc, d == null ? def : d));
            }
        }
    }

    private String str(String key) {
        Object v = map.get(key);
        return v == null ? null : v.toString();
    }

    private List<String> list(String key) {
        Object v = map.get(key);
        if (v == null) return Collections.emptyList();
        if (!(v instanceof List<?> l)) return List.of(v.toString());
        List<String> out = new ArrayList<>();
        l.forEach(x -> out.add(String.valueOf(x)));
        return out;
    }

    public String getName() {
        // Spaces stay as written; Bukkit turns them into underscores.
        return str("name");
    }

    public String getVersion() {
        return str("version");
    }

    public String getMain() {
        return str("main");
    }

    public String getDescription() {
        return str("description");
    }

    public List<String> getAuthors() {
        List<String> out = new ArrayList<>();
        if (map.get("author") != null) out.add(str("author"));
        out.addAll(list("authors"));
        return out;
    }

    /** "name vversion". */
    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    /** Command name to its properties (description, usage, aliases, permission, permission-message). */
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> pm) pm.forEach((k, v) -> props.put(String.valueOf(k), v));
                out.put(String.valueOf(e.getKey()), props);
            }
        }
        return out;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
