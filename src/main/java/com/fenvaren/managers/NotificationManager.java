/*
 * Keeps text messages for players who are offline and shows them the next time they join, storing
 * the queue in notifications.json in the plugin's data folder. The constructor fills the shared
 * map from that file. add appends a message and schedules a save. The join handler takes the
 * player's whole list out of the map, sends it 20 ticks later and saves again. Every save turns
 * the current map into JSON on the caller's thread and passes the text to the single writer
 * thread.
 */
package com.fenvaren.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvaren.FenvaRen;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class NotificationManager implements Listener {

    private final FenvaRen plugin;
    private final File file;
    /**
     * Player id to messages in the order they were added. A player has an entry only while
     * messages wait for them; the join handler removes the entry rather than emptying it.
     */
    private final Map<UUID, List<String>> notifications = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    // One background thread, as in StorageManager, so saves reach the file in the order they were
    // asked for.
    private final ExecutorService saver = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FenvaRen-notifications");
        t.setDaemon(true);
        return t;
    });

    public NotificationManager(FenvaRen plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "notifications.json");
        load();
    }

    /**
     * Read from config on every call, so turning the setting off takes effect without a reload. It
     * defaults to true when the key is absent.
     */
    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("notifications.offline-notifications", true);
    }

    public void add(UUID playerId, String message) {
        // When disabled, new messages are dropped rather than queued. Messages already queued are
        // still delivered on join.
        if (!isEnabled()) return;
        // The list comes from ArrayList, or from Gson's list type when it was loaded. Only the map
        // is concurrent, so appends to one player's list are not synchronized.
        notifications.computeIfAbsent(playerId, k -> new ArrayList<>()).add(message);
        saveAsync();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // remove takes the list out in one step, so a second join event cannot deliver the same
        // messages again.
        List<String> msgs = notifications.remove(player.getUniqueId());
        if (msgs != null && !msgs.isEmpty()) {
            // The messages go out 20 ticks after the join, on the main server thread. The lambda
            // holds its own reference to the list, which is no longer in the map.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                String prefix = plugin.getMessageManager().getPrefix();
                player.sendMessage(prefix + plugin.getMessageManager().get("notifications.header"));
                for (String msg : msgs) {
                    player.sendMessage(msg);
                }
            }, 20L);
            // Saving here writes the map without this player's entry, so the messages are not sent
            // again after a restart.
            saveAsync();
        }
    }

    private void load() {
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                Type type = new TypeToken<Map<UUID, List<String>>>(){}.getType();
                // A file that holds the JSON literal null makes fromJson return null. The check
                // skips putAll in that case and leaves the map empty.
                Map<UUID, List<String>> loaded = gson.fromJson(reader, type);
                if (loaded != null) {
                    notifications.putAll(loaded);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load notifications: " + e.getMessage());
            }
        }
    }

    private void saveAsync() {
        // The map and its lists are written out as text on the calling thread, so the background
        // writer never reads them while they change.
        String json = gson.toJson(notifications);
        saver.execute(() -> {
            // Each save rewrites the whole file, after every save asked for before it.
            try (Writer writer = new FileWriter(file)) {
                writer.write(json);
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save notifications: " + e.getMessage());
            }
        });
    }
}
