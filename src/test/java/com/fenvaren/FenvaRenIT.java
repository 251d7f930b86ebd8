/*
 * Runs the console host jar in its own JVM with the built plug-in jar and a temporary data folder,
 * feeding commands on standard input that end with stop. It then runs the host again on the same
 * folder. The first session founds a town, claims a second chunk and adds bob. The second only
 * asks for town info, so the member and chunk counts can come only from saved data.
 */
package com.fenvaren;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the console host with the plug-in jar as the README does, twice on the same data folder.
 */
class FenvaRenIT {

    @TempDir
    Path data;

    private String host(String input) throws Exception {
        Process p = new ProcessBuilder("java", "-jar", "stubs/target/fenvaren-stubs.jar", "target/FenvaRen.jar",
                data.toString()).redirectErrorStream(true).start();
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // Output is read to its end before waitFor, so a host that fills the pipe cannot stall
        // while the test waits.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    void townSurvivesRestart() throws Exception {
        String first = host("join alice\njoin bob\nalice /town create Riverside\nalice move 20 64 5\n"
                + "alice /town claim\nalice /town invite bob\nbob /town accept\nstop\n");
        assertTrue(first.contains("enabled"), first);
        assertTrue(new File(data.toFile(), "config.yml").isFile());
        assertTrue(new File(data.toFile(), "messages_tr.yml").isFile());

        String second = host("join alice\nalice /town info\nstop\n");
        assertTrue(second.contains("alice: Üyeler (2/20): alice, bob"), second);
        assertTrue(second.contains("alice: Chunklar: 2/4"), second);
    }
}
