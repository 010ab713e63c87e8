package ru.lorrolix.analytics.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.java.ConsoleServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.lorrolix.analytics.Receiver;

/** The plugin as the stand-in Bukkit server loads it, from its plugin.yml. */
class LorroLixAnalyticsPluginTest {
    private static final String TOKEN = "MI2-" + "abcdefghijklmnopqrstuvwxyz0123456789_-ABCDE";

    @Test
    void bundledConfigLeavesAnalyticsOffButPingsCarryTheProof(@TempDir Path server) throws Exception {
        new ConsoleServer(server.toFile(), pluginFolder()).stop();
        Path config = server.resolve("plugins/LorroLixAnalytics/config.yml");
        String bundled = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        Files.write(config, bundled.replace("ownership-proof-token: \"\"", "ownership-proof-token: " + TOKEN)
                .getBytes(StandardCharsets.UTF_8));

        final List<LogRecord> severe = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) severe.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Held here, so the logger that the plugin gets by name is the one with the handler.
        Logger logger = Logger.getLogger("LorroLixAnalytics");
        logger.addHandler(handler);
        try {
            ConsoleServer console = new ConsoleServer(server.toFile(), pluginFolder());
            assertEquals("A Minecraft Server\nlorrolix-verification=" + TOKEN, console.handle("ping A Minecraft Server"));
            console.stop();
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(1, severe.size());
        assertTrue(severe.get(0).getMessage().contains("analytics disabled"));
        assertTrue(severe.get(0).getThrown() instanceof IllegalArgumentException);
    }

    @Test
    void configuredPluginReportsAJoin(@TempDir Path server) throws Exception {
        try (Receiver receiver = new Receiver()) {
            Path folder = Files.createDirectories(server.resolve("plugins/LorroLixAnalytics"));
            Files.write(folder.resolve("config.yml"), ("endpoint: " + receiver.endpoint() + "\n"
                    + "integration-id: integration-1\nserver-id: lobby\nkey-id: key-1\nsecret: secret-1\n")
                    .getBytes(StandardCharsets.UTF_8));
            ConsoleServer console = new ConsoleServer(server.toFile(), pluginFolder());
            console.handle("join 123e4567-e89b-12d3-a456-426614174000 Steve");
            String body = receiver.next().body;
            assertTrue(body.contains("\"type\":\"session_opened\"") && body.contains("\"nickname\":\"Steve\""), body);
            console.stop();
        }
    }

    private static File pluginFolder() throws Exception {
        return new File(LorroLixAnalyticsPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
