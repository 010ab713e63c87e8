/*
 * Stand-in for a Bukkit server (Spigot, Paper), which no registry serves: a console host that
 * loads one plugin from its plugin.yml, enables it, and fires the events that typed lines name.
 */
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.yaml.snakeyaml.Yaml;

/**
 * Unlike a Bukkit server, which loads every plugin in its plugins folder, this host loads only the
 * one given file, with no onLoad step before onEnable.
 */
public final class ConsoleServer implements Server, PluginManager {
    private static final String USAGE = "commands: join <uuid> <name> | quit <uuid> | ping <motd> | stop";

    private final List<Listener> listeners = new ArrayList<>();
    private final Map<UUID, String> online = new HashMap<>();
    private final JavaPlugin plugin;

    /** Loads the plugin (a jar, or a folder laid out as one) and enables it. */
    public ConsoleServer(File serverFolder, File pluginFile) throws Exception {
        URLClassLoader loader = new URLClassLoader(
                new URL[] {pluginFile.toURI().toURL()}, ConsoleServer.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IllegalArgumentException("no plugin.yml in " + pluginFile);
        Map<?, ?> description;
        try (InputStream input = descriptor.openStream()) {
            description = new Yaml().load(input);
        }
        String name = String.valueOf(description.get("name"));
        plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(new File(serverFolder, "plugins"), name), Logger.getLogger(name), loader);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -jar bukkit-api-1.0.0.jar <server-folder> <plugin-jar>");
            System.exit(2);
        }
        ConsoleServer server = new ConsoleServer(new File(args[0]), new File(args[1]));
        System.out.println(USAGE);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !"stop".equals(line.trim())) {
            try {
                String reply = server.handle(line.trim());
                if (reply != null) System.out.println(reply);
            } catch (RuntimeException error) {
                System.out.println(USAGE);
            }
        }
        server.stop();
    }

    /** Runs one console line; returns the MOTD that a ping ends with, else null. */
    public String handle(String line) {
        String[] words = line.split(" ", 3);
        if ("join".equals(words[0])) {
            UUID uuid = UUID.fromString(words[1]);
            online.put(uuid, words[2]);
            fire(new PlayerJoinEvent(player(uuid, words[2])));
        } else if ("quit".equals(words[0])) {
            UUID uuid = UUID.fromString(words[1]);
            // A quit line for a UUID that never joined still fires the event, with a null name,
            // while a Bukkit server fires quit only for a player who was online.
            fire(new PlayerQuitEvent(player(uuid, online.remove(uuid))));
        } else if ("ping".equals(words[0])) {
            ServerListPingEvent event = new ServerListPingEvent(line.substring(4).trim());
            fire(event);
            return event.getMotd();
        } else if (!line.isEmpty()) {
            throw new IllegalArgumentException(line);
        }
        return null;
    }

    public void stop() {
        plugin.onDisable();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        listeners.add(listener);
    }

    /**
     * Handlers run in registration and method order, and the priority in EventHandler is ignored,
     * while Bukkit runs them by priority up to MONITOR.
     */
    private void fire(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException error) {
                        plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), error);
                    }
                }
            }
        }
    }

    private static Player player(final UUID uuid, final String name) {
        return new Player() {
            @Override
            public UUID getUniqueId() {
                return uuid;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }
}
