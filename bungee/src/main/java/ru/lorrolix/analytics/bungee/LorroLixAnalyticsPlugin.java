/*
 * Connects a BungeeCord proxy to an AnalyticsRuntime. On enable it reads config.properties from
 * the data folder, first copying the bundled default if the file is absent, builds an
 * AnalyticsConfig and starts the runtime. Join and disconnect events are then forwarded to the
 * runtime with the current time. Every server-list ping description is passed through an
 * OwnershipProof read from the same file. The runtime field is null before a successful enable,
 * after a failed enable and after disable, and each handler does nothing while it is null.
 */
package ru.lorrolix.analytics.bungee;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Properties;
import java.util.logging.Level;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

import ru.lorrolix.analytics.AnalyticsRuntime;
import ru.lorrolix.analytics.config.AnalyticsConfig;
import ru.lorrolix.analytics.ownership.OwnershipProof;

public final class LorroLixAnalyticsPlugin extends Plugin implements Listener {
    private AnalyticsRuntime runtime;
    /**
     * Gives the ping handler a proof before onEnable runs, or when loadConfig throws before the
     * token is read.
     */
    private OwnershipProof ownershipProof = OwnershipProof.parse(null);

    @Override
    public void onEnable() {
        try {
            Properties source = loadConfig();
            // The proof is parsed and the listener registered before the required keys are
            // checked, so pings still carry the proof when the analytics settings are invalid.
            this.ownershipProof = OwnershipProof.parse(source.getProperty("ownership-proof-token", ""));
            getProxy().getPluginManager().registerListener(this, this);
            AnalyticsConfig config = new AnalyticsConfig(
                URI.create(required(source, "endpoint")),
                required(source, "integration-id"),
                required(source, "server-id"),
                required(source, "key-id"),
                required(source, "secret"),
                positive(source, "outbox-max-mib", 256) * 1024L * 1024L,
                nonNegative(source, "reconnect-grace-seconds", 300)
            );
            this.runtime = new AnalyticsRuntime(config, getDataFolder().toPath());
            runtime.start();
            getLogger().info("LorroLix player analytics enabled.");
        } catch (Exception error) {
            // Any failure leaves the field null: a bad URI, a missing key, a non-numeric value or
            // an error from start.
            this.runtime = null;
            getLogger().log(Level.SEVERE, "LorroLix analytics disabled: check endpoint and integration credentials in config.properties.", error);
        }
    }

    @Override
    public void onDisable() {
        AnalyticsRuntime value = runtime;
        // The field is cleared before close, so handlers that fire during shutdown see null and
        // skip the runtime.
        runtime = null;
        if (value != null) value.close();
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        // The field is copied to a local, so a disable between the null check and the call cannot
        // cause a NullPointerException.
        AnalyticsRuntime value = runtime;
        if (value != null) value.playerJoined(event.getPlayer().getUniqueId(), event.getPlayer().getName(), Instant.now());
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        AnalyticsRuntime value = runtime;
        if (value != null) value.playerQuit(event.getPlayer().getUniqueId(), Instant.now());
    }

    @EventHandler
    public void onProxyPing(ProxyPingEvent event) {
        String current = event.getResponse().getDescription();
        event.getResponse().setDescription(ownershipProof.appendToStatusDescription(current));
    }

    private Properties loadConfig() throws IOException {
        Path directory = getDataFolder().toPath();
        Files.createDirectories(directory);
        Path file = directory.resolve("config.properties");
        // The default is copied only when no file exists. REPLACE_EXISTING covers a file that
        // appears between the check and the copy.
        if (Files.notExists(file)) {
            try (InputStream input = getResourceAsStream("config.properties")) {
                if (input == null) throw new IOException("missing bundled config.properties");
                Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        }
        return properties;
    }

    private static String required(Properties properties, String key) {
        String value = properties.getProperty(key, "").trim();
        // Rejects blank values and the placeholder "replace-me" in any letter case. The key name
        // becomes the exception message, which onEnable logs.
        if (value.isEmpty() || "replace-me".equalsIgnoreCase(value)) throw new IllegalArgumentException(key);
        return value;
    }

    private static long positive(Properties properties, String key, long defaultValue) {
        long value = number(properties, key, defaultValue);
        if (value <= 0) throw new IllegalArgumentException(key);
        return value;
    }

    private static long nonNegative(Properties properties, String key, long defaultValue) {
        long value = number(properties, key, defaultValue);
        if (value < 0) throw new IllegalArgumentException(key);
        return value;
    }

    private static long number(Properties properties, String key, long defaultValue) {
        String raw = properties.getProperty(key);
        // A missing or blank value falls back to the default. Non-numeric text throws
        // NumberFormatException, which disables the plugin through onEnable's catch.
        return raw == null || raw.trim().isEmpty() ? defaultValue : Long.parseLong(raw.trim());
    }
}
