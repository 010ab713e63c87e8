/*
 * Stand-in for the Bukkit API, which no registry serves: only what the LorroLix Bukkit plugin
 * calls. ConsoleServer, the stand-in host, sets up each plugin through init.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private ClassLoader classLoader;

    final void init(Server server, File dataFolder, Logger logger, ClassLoader classLoader) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.classLoader = classLoader;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream input = classLoader.getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(input, file.toPath());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Reads the data folder's config.yml; a missing file reads as empty. */
    public FileConfiguration getConfig() {
        try (Reader reader = Files.newBufferedReader(
                new File(dataFolder, "config.yml").toPath(), StandardCharsets.UTF_8)) {
            return new FileConfiguration((Map<?, ?>) new Yaml().load(reader));
        } catch (NoSuchFileException error) {
            return new FileConfiguration(null);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
