/*
 * Bukkit plugin that reads config.yml into an AnalyticsConfig, starts an AnalyticsRuntime on the
 * plugin data folder, and forwards player joins and quits to it. It also appends an ownership
 * proof to the server list description. If a setting is missing or invalid, or startup throws, the
 * error is logged and runtime stays null, so the join and quit handlers do nothing while the ping
 * handler keeps working.
 */
package ru.lorrolix.analytics.bukkit;

import java.net.URI;
import java.time.Instant;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.lorrolix.analytics.AnalyticsRuntime;
import ru.lorrolix.analytics.config.AnalyticsConfig;
import ru.lorrolix.analytics.ownership.OwnershipProof;

public final class LorroLixAnalyticsPlugin extends JavaPlugin implements Listener {
    private AnalyticsRuntime runtime;
    /**
     * Parsed from null up front so the ping handler has a value even if onEnable fails before
     * reading the token.
     */
    private OwnershipProof ownershipProof = OwnershipProof.parse(null);

    @Override
    public void onEnable() {
        saveDefaultConfig();
        try {
            FileConfiguration source = getConfig();
            // The token is read and the listener registered before validating the analytics
            // settings, so the ping handler works even when those settings are rejected.
            ownershipProof = OwnershipProof.parse(source.getString("ownership-proof-token", ""));
            getServer().getPluginManager().registerEvents(this, this);
            AnalyticsConfig config = new AnalyticsConfig(
                    URI.create(required(source, "endpoint")),
                    required(source, "integration-id"),
                    required(source, "server-id"),
                    required(source, "key-id"),
                    required(source, "secret"),
                    positive(source.getLong("outbox-max-mib", 256L), "outbox-max-mib") * 1024L * 1024L,
                    nonNegative(source.getLong("reconnect-grace-seconds", 300L), "reconnect-grace-seconds")
            );
            runtime = new AnalyticsRuntime(config, getDataFolder().toPath());
            runtime.start();
            getLogger().info("LorroLix player analytics enabled.");
        } catch (Exception error) {
            runtime = null;
            getLogger().log(Level.SEVERE,
                    "LorroLix analytics disabled: check endpoint and "
                            + "integration credentials in config.yml.",
                    error
            );
        }
    }

    @Override
    public void onDisable() {
        // runtime is cleared before close, so later join and quit events skip the runtime instead
        // of reaching one that is shutting down.
        AnalyticsRuntime value = runtime;
        runtime = null;
        if (value != null) value.close();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        AnalyticsRuntime value = runtime;
        if (value != null) {
            // playerJoined throws IllegalStateException when the runtime's queue is full or
            // shutdown was requested; nothing here catches it.
            value.playerJoined(event.getPlayer().getUniqueId(), event.getPlayer().getName(), Instant.now());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        AnalyticsRuntime value = runtime;
        if (value != null) value.playerQuit(event.getPlayer().getUniqueId(), Instant.now());
    }

    /** Appends the ownership proof to the server list status description. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerListPing(ServerListPingEvent event) {
        event.setMotd(ownershipProof.appendToStatusDescription(event.getMotd()));
    }

    /**
     * A missing key reads as an empty string. Empty values and the placeholder "replace-me" (in
     * any case) are rejected, and the key name becomes the exception message that onEnable logs.
     */
    private static String required(FileConfiguration config, String key) {
        String value = config.getString(key, "").trim();
        if (value.isEmpty() || "replace-me".equalsIgnoreCase(value)) {
            throw new IllegalArgumentException(key);
        }
        return value;
    }

    /**
     * Rejects zero and negative values, so the outbox always gets a positive limit.
     */
    private static long positive(long value, String key) {
        if (value <= 0L) throw new IllegalArgumentException(key);
        return value;
    }

    /**
     * Zero is allowed, e.g. a reconnect grace of 0 seconds.
     */
    private static long nonNegative(long value, String key) {
        if (value < 0L) throw new IllegalArgumentException(key);
        return value;
    }
}
