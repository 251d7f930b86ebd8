package com.fenvaren.managers;

import com.fenvaren.FenvaRen;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Messages from messages_&lt;language&gt;.yml in the data folder (copied from the jar when absent).
 * Each load builds a new immutable map and swaps the volatile reference, so async readers
 * always see one complete file.
 */
public class MessageManager {

    private final FenvaRen plugin;
    private volatile Map<String, String> messages = Map.of();

    public MessageManager(FenvaRen plugin) {
        this.plugin = plugin;
        load();
    }

    /** (Re)reads the language file chosen by config key {@code language}. */
    public void load() {
        // With no language set, "tr" selects messages_tr.yml.
        String name = "messages_" + plugin.getConfig().getString("language", "tr") + ".yml";
        File file = new File(plugin.getDataFolder(), name);
        // An existing file is never overwritten, so server edits survive restarts. A language with
        // no bundled file makes saveResource throw.
        if (!file.exists()) plugin.saveResource(name, false);
        Map<String, String> map = new HashMap<>();
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // getKeys(true) also lists section paths. Only leaf values are kept, under dotted keys
        // such as admin.usage.
        for (String key : yml.getKeys(true)) {
            if (!yml.isConfigurationSection(key)) map.put(key, yml.getString(key, ""));
        }
        messages = Map.copyOf(map);
    }

    /** Text with placeholders replaced and colour codes translated; "" when the key is missing. */
    public String get(String key) {
        return get(key, Map.of());
    }

    public String get(String key, Map<String, String> placeholders) {
        return colorize(getRaw(key, placeholders));
    }

    /** Text with placeholders replaced and colour codes left as written. */
    public String getRaw(String key) {
        return getRaw(key, Map.of());
    }

    public String getRaw(String key, Map<String, String> placeholders) {
        // A missing key gives "" rather than the key, so send() then shows only the prefix.
        String text = messages.getOrDefault(key, "");
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            // Placeholders are written as {name}, e.g. {town} with town=Foo gives Foo; braces with
            // no matching entry stay as written.
            text = text.replace("{" + e.getKey() + "}", e.getValue());
        }
        return text;
    }

    public void send(Player player, String key) {
        send(player, key, Map.of());
    }

    public void send(Player player, String key, Map<String, String> placeholders) {
        player.sendMessage(getPrefix() + get(key, placeholders));
    }

    public String getPrefix() {
        return get("prefix");
    }

    public String colorize(String text) {
        // & codes such as &a become Minecraft section-sign colour codes.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
