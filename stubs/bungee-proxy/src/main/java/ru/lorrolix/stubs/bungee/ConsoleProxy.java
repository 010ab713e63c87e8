/*
 * Stand-in for a BungeeCord proxy, which no registry serves: a console host whose real
 * bungeecord-api PluginManager detects, loads and enables the plugins, and which fires the events
 * that typed lines name. Only what that PluginManager and the plugin call is implemented.
 */
package ru.lorrolix.stubs.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Most ProxyServer methods below throw UnsupportedOperationException where BungeeCord returns a
 * value or acts, so a plugin that calls getScheduler or getPlayers fails here.
 */
public final class ConsoleProxy extends ProxyServer {
    private static final String USAGE = "commands: join <uuid> <name> | quit <uuid> | ping <description> | stop";

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final File pluginsFolder;
    private final PluginManager pluginManager;
    private final Map<UUID, ProxiedPlayer> online = new HashMap<>();

    private ConsoleProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        ProxyServer.setInstance(this);
        this.pluginManager = new PluginManager(this);
    }

    /** Copies the plugin jar into the proxy's plugins folder, enables every plugin there, then reads commands. */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -jar bungee-proxy-1.0.0.jar <proxy-folder> <plugin-jar>");
            System.exit(2);
        }
        File plugins = new File(args[0], "plugins");
        File jar = new File(args[1]);
        Files.createDirectories(plugins.toPath());
        Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        ConsoleProxy proxy = new ConsoleProxy(plugins);
        proxy.pluginManager.detectPlugins(plugins);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        System.out.println(USAGE);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !"stop".equals(line.trim())) {
            try {
                String reply = proxy.handle(line.trim());
                if (reply != null) System.out.println(reply);
            } catch (RuntimeException error) {
                System.out.println(USAGE);
            }
        }
        // Plugins get only a direct onDisable call, and none of the proxy's own shutdown runs,
        // since stop below throws.
        for (Plugin plugin : proxy.pluginManager.getPlugins()) {
            plugin.onDisable();
        }
    }

    /** Runs one console line; returns the description that a ping ends with, else null. */
    private String handle(String line) {
        String[] words = line.split(" ", 3);
        if ("join".equals(words[0])) {
            ProxiedPlayer player = player(UUID.fromString(words[1]), words[2]);
            online.put(player.getUniqueId(), player);
            // With a null target and a callback that does nothing, the player goes to no server
            // after the event, as it would in BungeeCord.
            pluginManager.callEvent(new PostLoginEvent(player, null, ConsoleProxy.<PostLoginEvent>ignored()));
        } else if ("quit".equals(words[0])) {
            UUID uuid = UUID.fromString(words[1]);
            ProxiedPlayer player = online.remove(uuid);
            // A quit line for a UUID that never joined still fires the event, with a null name,
            // while BungeeCord fires it only for a connected player.
            pluginManager.callEvent(new PlayerDisconnectEvent(player == null ? player(uuid, null) : player));
        } else if ("ping".equals(words[0])) {
            ServerPing response = new ServerPing();
            response.setDescription(line.substring(4).trim());
            // The event gets a null connection where BungeeCord passes the pinging client's, and
            // colour codes are stripped only for the console reply.
            return ChatColor.stripColor(pluginManager.callEvent(new ProxyPingEvent(null, response,
                    ConsoleProxy.<ProxyPingEvent>ignored())).getResponse().getDescription());
        } else if (!line.isEmpty()) {
            throw new IllegalArgumentException(line);
        }
        return null;
    }

    private static <T> Callback<T> ignored() {
        return new Callback<T>() {
            @Override
            public void done(T result, Throwable error) {
            }
        };
    }

    /** A player with a UUID and a name; anything else it is asked throws. */
    private static ProxiedPlayer player(final UUID uuid, final String name) {
        return (ProxiedPlayer) java.lang.reflect.Proxy.newProxyInstance(ProxiedPlayer.class.getClassLoader(),
                new Class<?>[] {ProxiedPlayer.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object self, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "getUniqueId": return uuid;
                            case "getName": case "toString": return name;
                            case "hashCode": return uuid.hashCode();
                            case "equals": return self == args[0];
                            default: throw unsupported();
                        }
                    }
                });
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not part of the console proxy stand-in");
    }

    @Override public String getName() { throw unsupported(); }
    @Override public String getVersion() { throw unsupported(); }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public String getTranslation(String name, Object... args) { throw unsupported(); }
    @Override public Collection<ProxiedPlayer> getPlayers() { throw unsupported(); }
    @Override public ProxiedPlayer getPlayer(String name) { throw unsupported(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported(); }
    @Override public Map<String, ServerInfo> getServers() { throw unsupported(); }
    @Override public ServerInfo getServerInfo(String name) { throw unsupported(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
    @Override public ReconnectHandler getReconnectHandler() { throw unsupported(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
    @Override public void stop() { throw unsupported(); }
    @Override public void stop(String reason) { throw unsupported(); }
    @Override public void registerChannel(String channel) { throw unsupported(); }
    @Override public void unregisterChannel(String channel) { throw unsupported(); }
    @Override public Collection<String> getChannels() { throw unsupported(); }
    @Override public String getGameVersion() { throw unsupported(); }
    @Override public int getProtocolVersion() { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public CommandSender getConsole() { throw unsupported(); }
    @Override public TaskScheduler getScheduler() { throw unsupported(); }
    @Override public int getOnlineCount() { throw unsupported(); }
    @Override public void broadcast(String message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent... message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent message) { throw unsupported(); }
    @Override public Collection<String> getDisabledCommands() { throw unsupported(); }
    @Override public ProxyConfig getConfig() { throw unsupported(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw unsupported(); }
    @Override public Title createTitle() { throw unsupported(); }
    @Override public Unsafe unsafe() { throw unsupported(); }
}
