/*
 * Checks three plug-in services against the running plug-in. They are waiting for a player's next
 * chat line, the placeholder expansion's values, and the version checker fetching from a local
 * HTTP server. Chat waits are driven by typed lines and ticks, and placeholders go through
 * PlaceholderAPI text replacement. Version checks run asynchronously and are awaited for at most
 * five seconds.
 */
package com.fenvaren.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvaren.PluginTestBase;
import com.fenvaren.managers.FenvaRenPlaceholderExpansion;
import com.fenvaren.models.Town;
import com.fenvaren.utils.VersionChecker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 6: chat input capture, the placeholder expansion and the version checker. */
class ChatPlaceholderVersionTest extends PluginTestBase {

    @BeforeEach
    void startPlugin() throws Exception {
        start();
    }

    @Test
    void typedLineReachesConsumerUnseenAndQuitDropsWait() {
        run("join alice", "join bob");
        AtomicReference<String> got = new AtomicReference<>();
        plugin.getChatInputManager().await(Bukkit.getPlayerExact("alice"), got::set);
        // The consumer gets the line after a tick, and the line is not broadcast as chat.
        String out = run("alice chat Secret123", "tick");
        assertEquals("Secret123", got.get());
        assertFalse(out.contains("Secret123"), out);
        // One wait takes one line; the next chat line is shown as usual.
        assertTrue(run("alice chat Visible1").contains("Visible1"), "the next line is ordinary chat again");

        got.set(null);
        plugin.getChatInputManager().await(Bukkit.getPlayerExact("alice"), got::set);
        // Quitting drops the pending wait, so after the rejoin the chat line is broadcast and the
        // consumer is never called.
        out = run("quit alice", "join alice", "alice chat Again2", "tick");
        assertNull(got.get());
        assertTrue(out.contains("Again2"), out);
    }

    @Test
    void placeholdersForPlayerWithAndWithoutTown() {
        run("join alice", "join bob", "alice tp 8 64 8", "alice /town create Alpha");
        Town town = plugin.getTownManager().getTown("Alpha");
        assertNotNull(town);
        town.deposit(12.5);
        Player alice = Bukkit.getPlayerExact("alice");
        // Six placeholders joined with bars, so each value is checked in its own position.
        String text = "%fenvaren_town%|%fenvaren_mayor%|%fenvaren_level%|%fenvaren_members%|%fenvaren_chunks%|%fenvaren_bank%";
        assertEquals("Alpha|alice|" + town.getLevel() + "|1|1|" + String.format("%.2f", 12.5),
                PlaceholderAPI.setPlaceholders(alice, text));
        // Bob has no town, so every placeholder becomes an empty string, leaving only the five
        // bars.
        assertEquals("|||||", PlaceholderAPI.setPlaceholders(Bukkit.getPlayerExact("bob"), text));

        FenvaRenPlaceholderExpansion exp = new FenvaRenPlaceholderExpansion(plugin);
        assertEquals("fenvaren", exp.getIdentifier());
        assertTrue(exp.persist());
        assertEquals(plugin.getDescription().getVersion(), exp.getVersion());
        // An unknown placeholder name gives null.
        assertNull(exp.onRequest(alice, "unknown"));
    }

    @Test
    void versionCheckerAgainstLocalServer() throws Exception {
        AtomicReference<String> served = new AtomicReference<>();
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the address.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/version", ex -> {
            requests.incrementAndGet();
            byte[] body = served.get().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            String current = plugin.getDescription().getVersion();
            // Blank address (the default): no request, no answer.
            VersionChecker blank = new VersionChecker(plugin);
            // With no address configured, the check completes without a request and without
            // setting a latest version.
            blank.checkAsync().get(5, TimeUnit.SECONDS);
            assertFalse(blank.isChecked());
            assertNull(blank.getLatestVersion());
            assertEquals(0, requests.get());

            plugin.getConfig().set("version-check.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/version");
            // Each pair is a served version and whether it counts as newer than the plug-in's own:
            // higher, equal and lower.
            String[][] cases = {{"99.0.0", "true"}, {current, "false"}, {"0.0.1", "false"}};
            for (String[] c : cases) {
                // The trailing newline must be dropped, since the latest version is compared equal
                // to the bare string.
                served.set(c[0] + "\n");
                VersionChecker vc = new VersionChecker(plugin);
                vc.checkAsync().get(5, TimeUnit.SECONDS);
                assertTrue(vc.isChecked());
                assertEquals(c[0], vc.getLatestVersion());
                assertEquals(Boolean.parseBoolean(c[1]), vc.isNewer(vc.getLatestVersion(), current), c[0]);
            }
            // One request per configured checker, three in all; the blank checker made none.
            assertEquals(3, requests.get());
            VersionChecker vc = new VersionChecker(plugin);
            // Parts compare as numbers, so 10 beats 9. 1.2 is not newer than 1.2.0, and 1.1.9 is
            // older than 1.2.
            assertTrue(vc.isNewer("1.10.0", "1.9"));
            assertFalse(vc.isNewer("1.2", "1.2.0"));
            assertFalse(vc.isNewer("1.1.9", "1.2"));
        } finally {
            http.stop(0);
        }
    }
}
