package com.fenvaren;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the plug-in in the stand-in host as the console host does, and runs typed console lines.
 */
public abstract class PluginTestBase {

    @TempDir
    protected Path dataDir;
    protected StandInServer server;
    protected FenvaRen plugin;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Starts the plug-in; settings are pairs of config path and value written over the shipped config.yml. */
    protected void start(Object... settings) throws Exception {
        // The shipped config is copied only when absent, so a restart reuses the file, and any
        // overrides, written by the earlier start.
        File config = dataDir.resolve("config.yml").toFile();
        if (!config.exists()) {
            Files.copy(Path.of("target/classes/config.yml"), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        // War sessions only on tomorrow's weekday, so no test meets a scheduled session by the clock.
        yaml.set("war.schedule.days", List.of(LocalDate.now().plusDays(1).getDayOfWeek().name()));
        // Settings are read as key and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < settings.length; i += 2) {
            yaml.set((String) settings[i], settings[i + 1]);
        }
        yaml.save(config);
        // The plug-in loads from target/classes, so compiled classes and resources must exist.
        // Everything it prints goes into the buffer that run() reads.
        server = StandInServer.start(new File("target/classes"), dataDir.toFile(),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        // The cast assumes the host's plug-in is FenvaRen.
        plugin = (FenvaRen) server.getPlugin();
    }

    /** Stops the plug-in (it saves) and starts it again on the same data folder. */
    protected void restart() throws Exception {
        server.stop();
        // No settings are passed, so the config saved by the first start carries over; only the
        // war schedule is written again.
        start();
    }

    /** Runs the lines and returns what was printed while they ran. */
    protected String run(String... lines) {
        // The buffer is cleared first, so the result covers only these lines.
        out.reset();
        Arrays.stream(lines).forEach(server::line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The lines printed to one player while the given lines ran. */
    protected List<String> seen(String player, String... lines) {
        // Lines meant for a player are printed as "name: text", for example "alice: ...".
        return run(lines).lines().filter(l -> l.startsWith(player + ": ")).toList();
    }

    /** The text of a message with placeholders given as name, value pairs, colours stripped. */
    protected String text(String key, String... kv) {
        // An odd number of name and value strings throws ArrayIndexOutOfBoundsException.
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        // Colours are stripped so the text can be matched against printed lines with contains().
        return ChatColor.stripColor(plugin.getMessageManager().get(key, map));
    }

    @AfterEach
    void stopServer() {
        // Null when start() was never reached or failed before the host came up.
        if (server != null) {
            server.stop();
        }
    }
}
