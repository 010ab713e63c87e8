/*
 * Runs the plugin jar under ConsoleProxy in a child JVM, with the temporary folder as the proxy
 * directory, typing console commands into its input and reading its merged output. One case lets a
 * first run write the bundled config, then edits it so analytics stays off while a ping still
 * carries the token exactly once; the other points the config at a loopback receiver and waits up
 * to 20 seconds for a session_opened report.
 */
package ru.lorrolix.stubs.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The BungeeCord plugin jar, started by the console proxy as a user starts it. */
class BungeePluginTest {
    private static final String TOKEN = "MI2-" + "abcdefghijklmnopqrstuvwxyz0123456789_-ABCDE";
    private static final File PLUGIN = new File("target/plugin-under-test/lorrolix-analytics-bungee.jar");

    @Test
    void badConfigLeavesAnalyticsOffButPingsCarryTheProof(@TempDir Path proxy) throws Exception {
        finish(start(proxy), "");
        Path config = proxy.resolve("plugins/LorroLixAnalytics/config.properties");
        String bundled = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        Files.write(config, bundled.replace("ownership-proof-token=", "ownership-proof-token=" + TOKEN)
                .replace("outbox-max-mib=256", "outbox-max-mib=abc").getBytes(StandardCharsets.UTF_8));

        String output = finish(start(proxy), "ping A Minecraft Proxy\n");
        assertTrue(output.contains("LorroLix analytics disabled"), output);
        assertTrue(output.contains("IllegalArgumentException: endpoint"), output);
        assertTrue(output.contains("A Minecraft Proxy\nlorrolix-verification=" + TOKEN + "\n"), output);
        assertEquals(output.indexOf("lorrolix-verification="), output.lastIndexOf("lorrolix-verification="));
    }

    @Test
    void configuredPluginReportsAJoin(@TempDir Path proxy) throws Exception {
        final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                bodies.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                exchange.sendResponseHeaders(202, -1);
                exchange.close();
            }
        });
        receiver.start();
        try {
            Path folder = Files.createDirectories(proxy.resolve("plugins/LorroLixAnalytics"));
            Files.write(folder.resolve("config.properties"), ("endpoint=http://localhost:"
                    + receiver.getAddress().getPort() + "/ingest\nintegration-id=integration-1\n"
                    + "server-id=proxy\nkey-id=key-1\nsecret=secret-1\n").getBytes(StandardCharsets.UTF_8));
            Process process = start(proxy);
            process.getOutputStream().write("join 123e4567-e89b-12d3-a456-426614174000 Alex\n".getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
            String body = bodies.poll(20, TimeUnit.SECONDS);
            if (body == null) fail("no report arrived; the proxy printed:\n" + finish(process, ""));
            assertTrue(body.contains("\"type\":\"session_opened\"") && body.contains("\"nickname\":\"Alex\""), body);
            finish(process, "");
        } finally {
            receiver.stop(0);
        }
    }

    private static Process start(Path proxy) throws IOException {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ConsoleProxy.class.getName(),
                proxy.toString(), PLUGIN.getPath()).redirectErrorStream(true).start();
    }

    /** Types the lines and stop, then returns all that the proxy printed. */
    private static String finish(Process process, String lines) throws Exception {
        try (OutputStream input = process.getOutputStream()) {
            input.write((lines + "stop\n").getBytes(StandardCharsets.UTF_8));
        }
        String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return output;
    }
}
