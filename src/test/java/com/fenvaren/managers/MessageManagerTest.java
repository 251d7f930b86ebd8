/*
 * Checks message lookup: placeholders are filled before & colour codes become section signs,
 * unknown keys give an empty string, send puts the prefix first, and load rereads the messages
 * file from the data folder. Each test starts a fresh plugin and keeps its MessageManager.
 */
package com.fenvaren.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvaren.PluginTestBase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MessageManagerTest extends PluginTestBase {

    private MessageManager mm;

    @BeforeEach
    void startPlugin() throws Exception {
        start();
        mm = plugin.getMessageManager();
    }

    private static String c(String s) {
        // Turns each & into the section sign so that expected strings can be written with & codes;
        // "&a" becomes "§a".
        return s.replace('&', '\u00a7');
    }

    @Test
    void placeholdersThenColours() {
        assertEquals(c("&aÜye vergisi &e5 &aolarak ayarlandı."), mm.get("tax.set", Map.of("amount", "5")));
        assertEquals("&aÜye vergisi &e5 &aolarak ayarlandı.", mm.getRaw("tax.set", Map.of("amount", "5")));
        // A value holding & codes is coloured too, since placeholders go in first.
        assertEquals(c("&7Saldırmazlık paktı: &aA &7ve &aB &8(&e3 &7gün&8)"),
                mm.get("gui-buttons.diplomacy-pact-accepted", Map.of("town", "A &7ve &aB", "days", "3")));
        assertEquals(c("&8[&6FenvaRen&8] &r"), mm.getPrefix());
        assertEquals("", mm.get("no.such.key"));
        assertEquals("", mm.getRaw("no.such.key", Map.of("x", "y")));
    }

    @Test
    void sendAddsPrefix() {
        run("join alice");
        // The sends run inside a scheduled task, so they happen on the next tick and their output
        // is captured by run("tick").
        Bukkit.getScheduler().runTask(plugin, () -> {
            mm.send(Bukkit.getPlayer("alice"), "town-info.not-found", Map.of("town", "Nope"));
            mm.send(Bukkit.getPlayer("alice"), "town-bank.invalid-amount");
        });
        String out = run("tick");
        assertTrue(out.contains("alice: [FenvaRen] Nope adlı kasaba bulunamadı."), out);
        assertTrue(out.contains("alice: [FenvaRen] Geçersiz miktar."), out);
    }

    @Test
    void reloadReadsEditedFile() throws Exception {
        Path file = plugin.getDataFolder().toPath().resolve("messages_tr.yml");
        // Edits the copy in the plugin's data folder, so load must pick up the change without a
        // restart.
        Files.writeString(file, Files.readString(file).replace("&cGeçersiz miktar.", "&cYanlış miktar!"));
        mm.load();
        assertEquals(c("&cYanlış miktar!"), mm.get("town-bank.invalid-amount"));
    }
}
