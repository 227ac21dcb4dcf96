package com.obvonia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.entity.Player;

// Starts the server stand-in with ObvoNia loaded from its plugin.yml, as a server loads the jar
final class TestServer {
    /**
     * Relative to the working directory, so tests must run from the project root.
     */
    static final Path CONFIG = Path.of("src/main/resources/config.yml");

    // Each pair of settings replaces a line of the default config.yml before the plugin enables
    static Server start(Path folder, String... replacements) throws Exception {
        String config = Files.readString(CONFIG);
        // An odd count of arguments overflows the array; replace changes every match, and text not
        // found changes nothing, without error.
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        // Written before loading, so the plugin enables with these settings.
        Files.createDirectories(folder.resolve("ObvoNia"));
        Files.writeString(folder.resolve("ObvoNia/config.yml"), config);
        Server server = new Server();
        server.getPluginManager().loadPlugin(TestServer.class.getClassLoader(), folder.toFile());
        return server;
    }

    // What a player has received, as plain text
    static List<String> said(Player player) {
        return player.getReceived().stream().map(Server::plain).toList();
    }

    // Waits up to five seconds for what another thread delivers
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
