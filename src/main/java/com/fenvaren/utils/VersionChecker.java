package com.fenvaren.utils;

import com.fenvaren.FenvaRen;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Reads the newest released version, as plain text, from config {@code version-check.url}; a
 * blank address turns the check off.
 */
public class VersionChecker {

    private final FenvaRen plugin;
    /**
     * Volatile because the HTTP callback writes these off the main thread.
     */
    private volatile boolean checked;
    private volatile String latestVersion;

    public VersionChecker(FenvaRen plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetches the version off the main thread. Returns the running fetch, or a completed future
     * when the address is blank; failures are logged and leave isChecked() false.
     */
    public CompletableFuture<Void> checkAsync() {
        String url = plugin.getConfig().getString("version-check.url", "");
        if (url == null || url.isBlank()) return CompletableFuture.completedFuture(null);
        // The connection and the response each time out after 10 seconds.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        // A malformed address throws here, from checkAsync itself, not through the returned
        // future.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim())).timeout(Duration.ofSeconds(10)).GET().build();
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            String body = response.body().trim();
            // A non-200 status or an empty body counts as failure and leaves the earlier values
            // unchanged.
            if (response.statusCode() != 200 || body.isEmpty()) {
                plugin.getLogger().warning("Version check failed: HTTP " + response.statusCode());
                return;
            }
            latestVersion = body;
            checked = true;
        }).exceptionally(e -> {
            plugin.getLogger().warning("Version check failed: " + e.getMessage());
            return null;
        });
    }

    public boolean isChecked() {
        return checked;
    }

    /** Null until a check has answered. */
    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Compares dotted numbers part by part, e.g. 1.10.0 is newer than 1.9; missing parts count as
     * 0 and any non-digit text inside a part is ignored.
     */
    public boolean isNewer(String latest, String current) {
        // Parts are split on literal dots. Equal versions such as 1.2 and 1.2.0 return false.
        String[] a = latest.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? part(a[i]) : 0;
            long y = i < b.length ? part(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static long part(String s) {
        // "2-beta" reads as 2, "rc1" as 1, and a part with no digits as 0.
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
